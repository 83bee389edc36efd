/*
 * Shows the button after delaySeconds seconds, three if null; 5 waits 5000 ms.
 */
package com.ai.osmos.internal

import android.view.View
import android.widget.ImageButton
import kotlinx.coroutines.delay

internal suspend fun showAfterDelay(delaySeconds: Int?, button: ImageButton) {
    delay((delaySeconds ?: 3) * 1000L)
    button.visibility = View.VISIBLE
}
