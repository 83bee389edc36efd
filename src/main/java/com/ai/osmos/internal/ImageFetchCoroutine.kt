package com.ai.osmos.internal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.os.Build
import android.widget.ImageView
import com.ai.osmos.ads.renderer.loaders.ImageLoader
import java.net.URL
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchImage(
    url: String?,
    lowerUrl: String?,
    loader: ImageLoader,
    safeImageView: ImageView,
    onSizeReady: PopupResizeCallback?,
    omidSession: AdSessionWrapper?,
    autoStart: Boolean?,
    imageAd: ImageAd,
    cliUbid: String,
    onClick: ((Map<String, Any>) -> Unit)?
) {
    // A null url returns without calling onClick or reporting an error.
    if (url == null) return
    try {
        // The extension check is case-sensitive. The throw lands in the catch below and is
        // reported there.
        if (lowerUrl != null && lowerUrl.endsWith(".svg")) {
            throw ApiErrorException(ErrorCode.UNSUPPORTED_IMAGE_FORMAT)
        } else if (lowerUrl != null && lowerUrl.endsWith(".gif")) {
            // The whole GIF is read into memory, because ImageDecoder decodes it from a
            // ByteBuffer.
            URL(url).openStream().use { input ->
                val bytes = input.readBytes()
                // Animated GIFs are only decoded where ImageDecoder is available
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val source = ImageDecoder.createSource(ByteBuffer.wrap(bytes))
                    val drawable = ImageDecoder.decodeDrawable(source)
                    if (drawable is AnimatedImageDrawable) {
                        drawable.start()
                    }
                    // The view is updated only on the main thread.
                    withContext(Dispatchers.Main) {
                        GifDrawableSetter(safeImageView,drawable,onSizeReady,omidSession,loader,autoStart,imageAd,cliUbid,onClick).execute()
                    }
                }
            }
        } else {
            URL(url).openStream().use { input ->
                val bitmap = BitmapFactory.decodeStream(input)
                withContext(Dispatchers.Main) {
                   ImageBitmapSetter(safeImageView,bitmap,onSizeReady,omidSession,loader,autoStart,imageAd,cliUbid,onClick
                    )()
                }
            }
        }
    } catch (e: Exception) {
        loader.reportError("Image load failed: ${e.message}", ErrorCode.UNSUPPORTED_IMAGE_FORMAT, e)
    }
}
