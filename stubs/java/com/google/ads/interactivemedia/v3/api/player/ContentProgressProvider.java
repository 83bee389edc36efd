// Stand-in for IMA's ContentProgressProvider, which no registry serves here: the project uses it only as a type.
package com.google.ads.interactivemedia.v3.api.player;

public interface ContentProgressProvider {
}
