package com.ai.osmos.internal

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class AdRequestManager(
    private val coroutineScope: CoroutineScope,
    config: AdsConfig,
    context: Context
) : TrackingHandler(context, config) {


    // Launches event handling on the IO dispatcher
    fun trackEvents(
        uclid: String,
        cliUbid: String,
        slotIds: Array<TpElement>
    ) {
        // Returns at once; the save runs on IO in coroutineScope and is cancelled along with it.
        coroutineScope.launch(Dispatchers.IO) {
            SaveEventsSuspend(uclid, cliUbid, slotIds)
        }
    }
}
