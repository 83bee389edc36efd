package com.ai.osmos.internal

import android.content.Context

/**
 * Factory class for creating and accessing the shared [MultiClientEventStorage] instance.
 * Ensures thread-safe singleton creation using double-checked locking.
 */
internal class EventStorageProvider {
  
  fun getInstance(context: Context, config: AdsConfig?): MultiClientEventStorage {
    // Rechecked under the lock so threads that both saw null create only one instance.
    return MultiClientEventStorage.instance ?: synchronized(this) {
      // Later calls get this instance; their config is ignored.
      MultiClientEventStorage.instance ?: MultiClientEventStorage(context.applicationContext, config).also {
        MultiClientEventStorage.instance = it
      }
    }
  }
}
