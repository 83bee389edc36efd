package com.ai.osmos.internal;

import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import kotlin.jvm.functions.Function2;

/**
 * A pre-draw listener that waits until the bound layout is visible on screen.
 *
 * <p>Once the layout is visible, the position is recorded as bound, the impression listener and
 * the load callback are notified for the ad at that position, and the owner stops listening
 * on the layout.
 *
 * <p>{@code layout} is the view bound to an ad, {@code owner} the adapter that bound it and
 * {@code position} the index of the bound item in the adapter.
 */

public final class PreDrawLoadListener implements ViewTreeObserver.OnPreDrawListener {

    public final FrameLayout layout;
    public final NativeAdAdapter owner;
    public final int position;

    public PreDrawLoadListener(FrameLayout layout, NativeAdAdapter owner,int position) {
        this.layout = layout;
        this.owner = owner;
        this.position = position;
    }

    @Override
    public boolean onPreDraw() {
        if (ViewVisibilityKt.isViewVisibleOnScreen(layout)) {
            // The position is recorded even when the ad carries no client id, so it counts as
            // bound without any notification.
            owner.getBoundPositions().add(position);
            //retrieve the ad content bound at this position and its client id
            NativeAd adContent = owner.getNativeAdList().get(position);
            String cliUbid = adContent.getCliUbid();
            if (cliUbid != null) {
                String uclid = adContent.getUclid();
                // The impression needs both ids, while the load callback below needs only the
                // client id.
                if (uclid != null) {
                    TrackImpressionAction impressionListener = owner.getImpressionListener();
                    if (impressionListener != null) {
                        //notify the impression listener
                        impressionListener.invoke(uclid,cliUbid);
                    }
                }
                Function2 loadNativeAdCallback = owner.getOnAdLoaded();
                if (loadNativeAdCallback != null) {
                    //notify callback of a loaded item
                    loadNativeAdCallback.invoke(AdMappers.INSTANCE.adItemToMap(adContent), cliUbid);
                }
            }

            // the layout is visible, stop listening on it
            owner.removePreDrawListener(layout);
        }
        // Returning true lets the frame draw either way; while the layout stays off screen the
        // listener stays attached and checks again on every pre-draw pass.
        return true;
    }
}
