/*
 * Acts as a coroutine context element that turns any uncaught coroutine failure into an
 * ApiErrorException with code UNKNOWN, tied to one BaseAdView. The view's error callback is read
 * only when a failure happens.
 */
package com.ai.osmos.internal;

import com.ai.osmos.ads.views.BaseAdView;
import com.ai.osmos.utils.error.ErrorCallback;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

public final class AdExceptionHandler extends AbstractCoroutineContextElement
   implements CoroutineExceptionHandler {
    public final BaseAdView adView;

    /**
     * The key is passed straight to the context element base class, which uses it to identify this
     * element.
     */
    public AdExceptionHandler(CoroutineExceptionHandler.Key key, BaseAdView adView) {
        super(key);
        this.adView = adView;
    }

    /**
     * Reports any uncaught coroutine failure as an UNKNOWN ApiErrorException through the view's callback. If
     * no callback is set, nothing further happens.
     */
    @Override
    public void handleException(CoroutineContext context, Throwable exception) {
        // If the throwable has no message, string concatenation gives "Coroutine exception: null".
        ApiErrorException error =
            new ApiErrorException(
                ErrorCode.UNKNOWN,
                "Coroutine exception: " + exception.getMessage()
            );
        // Because the callback is read at failure time, a callback set after construction still
        // receives the error.
        ErrorCallback callback = adView.errorCallback;
        if (callback != null) {
            callback.onError(error.errorCode, error.errorMessage, error);
        }
    }
}
