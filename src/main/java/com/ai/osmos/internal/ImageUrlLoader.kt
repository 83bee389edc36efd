package com.ai.osmos.internal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.os.Build
import android.widget.ImageView
import com.ai.osmos.ads.renderer.loaders.ImageLoader
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL
import java.nio.ByteBuffer

/**
 * Loads the image at imageUrl into imageView. SVG is rejected, GIF is decoded as a drawable
 * and anything else as a bitmap. Failures go to imageLoader.reportError instead of being thrown.
 * A cancelled load is not a failure.
 */
internal suspend fun fetchImageUrl(
    imageUrl: String,
    lowerUrl: String,
    imageLoader: ImageLoader,
    imageView: ImageView
) {
    try {
        if (imageUrl.isNotEmpty()) {
            // Only the suffix of lowerUrl decides the format, so the value must end with the
            // extension, such as ".svg".
            if (!lowerUrl.endsWith(".svg")) {
                if (lowerUrl.endsWith(".gif")) {
                    URL(imageUrl).openStream().use { inputStream ->
                        val bytes = inputStream.readBytes()
                        // Animated images can only be decoded from API 28 on
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            val source = ImageDecoder.createSource(ByteBuffer.wrap(bytes))
                            val drawable = ImageDecoder.decodeDrawable(source)
                            if (drawable is AnimatedImageDrawable) {
                                drawable.start()
                            }
                            // The stream is read on the caller's context, and only the view update
                            // is switched to the main thread.
                            withContext(Dispatchers.Main) {
                                imageView.setImageDrawable(drawable)
                            }
                        }
                    }
                } else {
                    URL(imageUrl).openStream().use { inputStream ->
                        val bitmap: Bitmap = BitmapFactory.decodeStream(inputStream)
                        withContext(Dispatchers.Main) {
                            imageView.setImageBitmap(bitmap)
                        }
                    }
                }
            } else {
                // This is thrown inside the try, so the catch below reports it with the same code.
                throw ApiErrorException(ErrorCode.UNSUPPORTED_IMAGE_FORMAT)
            }
        } else {
            // An empty URL is a silent no-op, and no error is reported.
            return
        }
    } catch (cancelled: CancellationException) {
        // A load cancelled with its view (detached or released) has not failed: nothing is reported.
        throw cancelled
    } catch (error: Exception) {
        imageLoader.reportError(
            "Native image load failed: ${error.message}",
            ErrorCode.UNSUPPORTED_IMAGE_FORMAT,
            error
        )
    }
}
