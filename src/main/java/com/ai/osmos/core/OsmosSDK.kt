/*
 * Configures and creates the ad SDK entry point, which hands out fetchers, renderers, event
 * registrars and view managers that all share one AdsConfig. A Builder collects settings and turns
 * them into an AdsConfig. build() then returns a standalone instance, while buildGlobalInstance()
 * stores a process-wide singleton that globalInstance() returns. The singleton must be built
 * before globalInstance() is called, and it can be built only once until shutdown() clears it.
 * Creating any instance sets InitFlags.isInitialized from the config's debug setting.
 */
package com.ai.osmos.core

import com.ai.osmos.ads.fetcher.AdFetcherSDKInterface
import com.ai.osmos.ads.renderer.AdRendererInterface
import com.ai.osmos.ads.views.managers.BannerAdViewComposeManager
import com.ai.osmos.ads.views.managers.BannerAdViewManager
import com.ai.osmos.ads.views.managers.CarouselAdViewManager
import com.ai.osmos.ads.views.managers.InterstitialAdViewManager
import com.ai.osmos.ads.views.managers.MultiAdCarouselViewManager
import com.ai.osmos.ads.views.managers.NativeAdCarouselViewManager
import com.ai.osmos.ads.views.managers.NativeAdViewManager
import com.ai.osmos.ads.views.managers.PDAAdViewManager
import com.ai.osmos.ads.views.managers.PIPAdViewManager
import com.ai.osmos.ads.views.managers.SliderAdViewManager
import com.ai.osmos.internal.ApiErrorException
import com.ai.osmos.internal.AdFetcherImpl
import com.ai.osmos.internal.AdRendererImpl
import com.ai.osmos.internal.AdsConfig
import com.ai.osmos.internal.ErrorCode
import com.ai.osmos.internal.InitFlags
import com.ai.osmos.internal.TrackingEventRegistrar
import com.ai.osmos.tracking.events.RegisterEventInterface
import com.ai.osmos.utils.error.ErrorCallback
import java.lang.ref.WeakReference

// Main SDK initialization class
    class OsmosSDK internal constructor(
        private val config: AdsConfig
    ) {
        companion object {
            /**
             * Volatile so that a singleton written inside the synchronized block is seen by
             * globalInstance() on other threads without locking.
             */
            @Volatile
            private var instance: OsmosSDK? = null

            private fun initialize(
                config: AdsConfig,
                errorCallback: WeakReference<ErrorCallback>? = null
            ) {
                // Double-checked: the unlocked check rejects a repeat initialization cheaply, and
                // the recheck inside the lock makes the second of two racing callers throw
                // ALREADY_INITIALIZED instead of replacing the first instance.
                if (instance == null) {
                    synchronized(this) {
                        if (instance != null) {
                            throw ApiErrorException(ErrorCode.ALREADY_INITIALIZED)
                        }
                        // The error callback is merged in with copy here because
                        // buildGlobalInstance builds its AdsConfig without it.
                        instance = OsmosSDK(config.copy(errorCallback = errorCallback))
                    }
                } else {
                    throw ApiErrorException(ErrorCode.ALREADY_INITIALIZED)
                }
            }

            fun globalInstance(): OsmosSDK {
                // Throws NOT_INITIALIZED until buildGlobalInstance has run, and again after
                // shutdown; instances made with build() are never returned here.
                return instance ?: throw ApiErrorException(ErrorCode.NOT_INITIALIZED)
            }

            // Clears the instance so the SDK can be initialized again
            fun shutdown() {
                // Only the stored reference is dropped, without locking; callers that still hold
                // the old instance keep using it.
                instance = null
            }

            /**
             * Starts a Builder with the client id already set, so
             * clientId(...).buildGlobalInstance() is the shortest setup.
             */
            fun clientId(clientId: String): Builder {
                return Builder().apply { clientId(clientId) }

            }

            // Builder pattern for SDK configuration
            class Builder {

                /**
                 * The only required setting; if it is left null, both build paths throw
                 * MISSING_CLIENT_ID before any config or instance is created.
                 */
                private var builderClientId: String? = null
                private var builderDebug: Boolean = false
                private var builderShareAdvertisingId: Boolean = true
                private var builderProductAdsHost: String = "product-ads.adserver.example"
                private var builderDisplayAdsHost: String = "display-ads.adserver.example"
                private var builderEventTrackingHost: String = "events.adserver.example"
                private var builderErrorCallback: WeakReference<ErrorCallback>? = null
                private var builderEnableBatchProcessing: Boolean? = false
                private var builderMaxEventsPerBatch: Int? = 20
                /**
                 * The default is 5 * 60 * 1000 = 300000 ms, which is five minutes.
                 */
                private var builderMaxTimeInterval: Long? = 5 * 60 * 1000L // In milliseconds
                private var builderMaxRetryCount: Int? = 3

                fun clientId(clientId: String) = apply { this.builderClientId = clientId }
                fun productAdsHost(host: String) =
                    apply { this.builderProductAdsHost = host }

                fun displayAdsHost(host: String) =
                    apply { this.builderDisplayAdsHost = host }

                fun eventTrackingHost(host: String) =
                    apply { this.builderEventTrackingHost = host }

                fun debug(debug: Boolean = true) = apply { this.builderDebug = debug }
                fun shareAdvertisingId(shareAdvertisingId: Boolean = true) =
                    apply { this.builderShareAdvertisingId = shareAdvertisingId }

                fun errorCallback(callback: WeakReference<ErrorCallback>) =
                    apply { this.builderErrorCallback = callback }

                fun enableBatchProcessing(enable: Boolean) =
                    apply { this.builderEnableBatchProcessing = enable }

                fun maxEventsPerBatch(maxEvents: Int) =
                    apply { this.builderMaxEventsPerBatch = maxEvents }

                /**
                 * Takes seconds but stores milliseconds, matching the unit of the default:
                 * maxTimeInterval(30) stores 30000.
                 */
                fun maxTimeInterval(intervalSeconds: Long) = apply {
                    this.builderMaxTimeInterval = intervalSeconds * 1000
                }
                fun maxRetryCount(retryCount: Int) =
                    apply { this.builderMaxRetryCount = retryCount }

                /**
                 * Returns nothing; the result is read back through globalInstance(). Throws
                 * ALREADY_INITIALIZED if a singleton already exists.
                 */
                fun buildGlobalInstance() {
                    val config = AdsConfig(
                        clientId = builderClientId ?: throw ApiErrorException(ErrorCode.MISSING_CLIENT_ID),
                        debug = builderDebug,
                        shareAdvertisingId = builderShareAdvertisingId,
                        displayAdsHost = "https://${builderDisplayAdsHost}",
                        productAdsHost = "https://${builderProductAdsHost}",
                        eventTrackingHost = "https://${builderEventTrackingHost}",
                        enableBatchProcessing = builderEnableBatchProcessing,
                        maxEventsPerBatch = builderMaxEventsPerBatch,
                        maxTimeInterval = builderMaxTimeInterval,
                        maxRetryCount = builderMaxRetryCount
                    )
                    initialize(config, builderErrorCallback)
                }

                /**
                 * Creates an independent instance that is not stored, so it can coexist with the
                 * singleton and with other built instances; the error callback goes straight into
                 * the config.
                 */
                fun build(): OsmosSDK {
                    val config = AdsConfig(
                        clientId = builderClientId ?: throw ApiErrorException(ErrorCode.MISSING_CLIENT_ID),
                        debug = builderDebug,
                        shareAdvertisingId = builderShareAdvertisingId,
                        displayAdsHost = "https://${builderDisplayAdsHost}",
                        productAdsHost = "https://${builderProductAdsHost}",
                        eventTrackingHost = "https://${builderEventTrackingHost}",
                        enableBatchProcessing = builderEnableBatchProcessing,
                        maxEventsPerBatch = builderMaxEventsPerBatch,
                        maxTimeInterval = builderMaxTimeInterval,
                        maxRetryCount = builderMaxRetryCount,
                        errorCallback = builderErrorCallback
                    )
                    return OsmosSDK(config)
                }
            }
        }

        init {
            // Every construction, including build(), overwrites this shared flag with its debug
            // setting, so the most recently created instance decides the value.
            InitFlags.isInitialized = config.debug
        }

        /**
         * Each collaborator is created on first access and reused for the life of this instance,
         * and Kotlin's default lazy is synchronized, so concurrent first calls still create only
         * one. The registrar reads SdkInitProvider.appContext at that first access, so the context
         * must be available by then.
         */
        private val registerEventLazy: Lazy<TrackingEventRegistrar> =
            lazy {
                TrackingEventRegistrar(SdkInitProvider.appContext, config)
            }
        private val adFetcherLazy: Lazy<AdFetcherImpl> = lazy { AdFetcherImpl(config) }
        private val adRendererLazy: Lazy<AdRendererImpl> = lazy { AdRendererImpl(config) }

        fun registerEvent(): RegisterEventInterface = registerEventLazy.value // Initialize only when needed
        fun adFetcherSDK(): AdFetcherSDKInterface = adFetcherLazy.value
        fun adRenderer(): AdRendererInterface = adRendererLazy.value
        /**
         * Unlike the lazy collaborators above, each view manager call returns a new manager, and
         * all of them share this instance's config.
         */
        fun bannerAdView(): BannerAdViewManager {
            return BannerAdViewManager(config)
        }
        fun bannerAdViewCompose(): BannerAdViewComposeManager {
            return BannerAdViewComposeManager(config)
        }
        fun interstitialAdView(): InterstitialAdViewManager {
            return InterstitialAdViewManager(config)
        }
        fun carouselAdView(): CarouselAdViewManager {
            return CarouselAdViewManager(config)
        }
        fun multiAdCarouselView(): MultiAdCarouselViewManager {
            return MultiAdCarouselViewManager(config)
        }
        fun pipAdView(): PIPAdViewManager {
            return PIPAdViewManager(config)
        }
        fun sliderAdView(): SliderAdViewManager {
            return SliderAdViewManager(config)
        }
        fun nativeAdVerticalView():NativeAdViewManager {
            return NativeAdViewManager(config)
        }
        fun nativeAdCarouselView(): NativeAdCarouselViewManager {
            return NativeAdCarouselViewManager(config)
        }
        /**
         * nativeAdVerticalView, nativeAdHorizontalView and nativeAdView each return a new
         * NativeAdViewManager with the same config; nothing here tells the layouts apart.
         */
        fun nativeAdHorizontalView():NativeAdViewManager {
            return NativeAdViewManager(config)
        }

        fun nativeAdView():NativeAdViewManager {
            return NativeAdViewManager(config)
        }

        fun pdaAdView(): PDAAdViewManager {
            return PDAAdViewManager(config)
        }
    }
