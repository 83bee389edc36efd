package com.ai.osmos.internal

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.ai.osmos.compose.loaders.VideoLoaderCompose

// Restarts the loader's render call with the captured arguments on recomposition.
private class ComposeLoaderLambda(
    private val loader: VideoLoaderCompose,
    private val context: Context,
    private val videoAd: VideoAd,
    private val title: String,
    private val modifier: Modifier,
    private val onError: (VideoErrorInfo) -> Unit,
    private val placeholder: @Composable () -> Unit,
    private val buttonContent: @Composable (VideoButtonPlacement, @Composable (VideoButtonInfo?) -> Unit) -> Unit,
    private val changed: Int
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, force: Int) {
        // The force argument is ignored. Bit 0 is set on the captured changed flags, which Compose
        // reads as a forced recomposition, and updateChangedFlags adjusts them before the
        // restarted call.
        loader.renderVideoAd(
            context,
            videoAd,
            title,
            modifier,
            onError,
            placeholder,
            buttonContent,
            composer,
            updateChangedFlags(changed or 1)
        )
    }

}
