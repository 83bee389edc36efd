// Stand-in for the OM SDK (Open Measurement), which no registry serves: only what the project calls.
package com.iab.omid.library.osmosai.adsession;

import java.net.URL;

/**
 * Holds its arguments in public fields that a test can read, which the OM SDK keeps private.
 */
public final class VerificationScriptResource {
    public final String vendorKey;
    public final URL resourceUrl;
    public final String verificationParameters;

    private VerificationScriptResource(String vendorKey, URL resourceUrl, String verificationParameters) {
        this.vendorKey = vendorKey;
        this.resourceUrl = resourceUrl;
        this.verificationParameters = verificationParameters;
    }

    public static VerificationScriptResource createVerificationScriptResourceWithParameters(String vendorKey, URL resourceUrl,
            String verificationParameters) {
        if (vendorKey == null || vendorKey.isEmpty() || resourceUrl == null) {
            throw new IllegalArgumentException("Vendor key and resource URL are required");
        }
        return new VerificationScriptResource(vendorKey, resourceUrl, verificationParameters);
    }
}
