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
    fileName: String?,
    loader: ImageLoader,
    safeImageView: ImageView,
    loadListener: ResizeLambda?,
    options: AdSessionWrapper?,
    resizeBasedOnImage: Boolean?,
    currentSlot: ImageAd,
    fileName1: String,
    onResult: ((Map<String, Any>) -> Unit)?
) {
    // A null url returns without calling onResult or reporting an error.
    if (url == null) return
    try {
        // The extension check is case-sensitive. The throw lands in the catch below and is
        // reported there.
        if (fileName != null && fileName.endsWith(".svg")) {
            throw ApiErrorException(ErrorCode.UNSUPPORTED_IMAGE_FORMAT)
        } else if (fileName != null && fileName.endsWith(".gif")) {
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
                        ImageLoadCoroutine(safeImageView,drawable,loadListener,options,loader,resizeBasedOnImage,currentSlot,fileName1,onResult).execute()
                    }
                }
            }
        } else {
            URL(url).openStream().use { input ->
                val bitmap = BitmapFactory.decodeStream(input)
                withContext(Dispatchers.Main) {
                   ImageBitmapSetter(safeImageView,bitmap,loadListener,options,loader,resizeBasedOnImage,currentSlot,fileName1,onResult
                    )()
                }
            }
        }
    } catch (e: Exception) {
        loader.reportError("Image load failed: ${e.message}", ErrorCode.UNSUPPORTED_IMAGE_FORMAT, e)
    }
}
