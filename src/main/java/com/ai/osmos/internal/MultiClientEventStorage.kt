/*
 * Keeps queued analytics events on disk in one file encrypted with AES-GCM, holding a JSON object
 * with a "client_ids" array and one batch object per client, keyed by the client id as a string.
 * Each public method follows the same pattern: it loads and decrypts the whole file, changes the
 * JSON in memory, then encrypts and writes the whole file back. addEvents appends and trims
 * events, getEvents rebuilds QueuedEvent objects from them, removeEvents drops the oldest ones,
 * and getTotalBatchSize sums the counts kept in "batch_size". Each method catches its own
 * exceptions, so callers get an empty or zero result, or nothing is saved, instead of an error.
 */
package com.ai.osmos.internal

import android.content.Context
import android.security.keystore.KeyProperties
import android.util.Log
import com.ai.osmos.BuildConfig
import com.ai.osmos.models.events.TrackingParams
import java.io.File
import java.io.FileOutputStream
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists encrypted event batches, grouped per client.
 */
internal class MultiClientEventStorage(
    context: Context,
    private val config: AdsConfig?
) {
    /**
     * Holds one shared storage object, so every caller works on the same file and the same key.
     */
    companion object {
        /**
         * Volatile so a thread that skips the lock in getInstance sees an instance that is fully
         * built.
         */
        @Volatile
        internal var instance: MultiClientEventStorage? = null

        /** Stored fields that are not event params: the batch request writes these itself. */
        private val BATCH_OWN_KEYS = setOf("event_id", "event_name", "event_time", "cli_ubid", "network", "os_version", "os_name")

        /** Stored fields that getEvents reads back with their own types. */
        private val REBUILT_KEYS = setOf("position", "video_view_sec", "video_duration_sec", "action_type", "sku_id", "product_prices")
        
        /**
         * Double-checked locking builds the instance once; the context and config of later calls
         * are ignored after that.
         */
        fun getInstance(context: Context, config: AdsConfig?): MultiClientEventStorage {
            return instance ?: synchronized(this) {
                instance ?: MultiClientEventStorage(context, config).also { instance = it }
            }
        }
        
        // Bidirectional mapping for event names between client and funnel format
        private fun toFunnelEventName(clientEventName: String): String {
            // Event names are stored in funnel form; toClientEventName reverses each mapping, so
            // "add_to_cart" is stored as "funnel_add2cart" and read back as "add_to_cart".
            return when (clientEventName) {
                "ad_click" -> "funnel_click"
                "video_action" -> "funnel_video_action"
                "impression" -> "funnel_impression"
                "add_to_cart" -> "funnel_add2cart"
                "sale_complete" -> "funnel_salecomplete"
                "view_product" -> "viewproduct"
                "video_progress" -> "funnel_video_progress"
                else -> clientEventName // Unknown event, use as-is
            }
        }
        
        /**
         * Unknown names pass through unchanged in both directions, so any name survives a round
         * trip.
         */
        private fun toClientEventName(funnelEventName: String): String {
            return when (funnelEventName) {
                "funnel_click" -> "ad_click"
                "funnel_video_action" -> "video_action"
                "funnel_impression" -> "impression"
                "funnel_add2cart" -> "add_to_cart"
                "funnel_salecomplete" -> "sale_complete"
                "viewproduct" -> "view_product"
                "funnel_video_progress" -> "video_progress"
                else -> funnelEventName // Unknown event, use as-is
            }
        }
    }

    /**
     * One file holds the batches of all clients, so every write replaces the data of every client.
     */
    private val batchFile = File(context.filesDir, "osmos_events_batch.json.enc")
    /**
     * Loads the AES key stored under the alias in the Android Keystore, or creates it on first
     * use; the same key must be returned on every run, or loadBatch cannot decrypt the file.
     */
    private val secretKey: SecretKey = run {
        // Use Android Keystore
        val keyAlias = "MULTI_CLIENT_EVENT_STORAGE_KEY"
        try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            
            // Try to get existing key
            val existingKey = keyStore.getKey(keyAlias, null) as? SecretKey
            if (existingKey != null) {
                return@run existingKey
            }
            
            // Generate new key in Keystore
            val keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, 
                "AndroidKeyStore"
            )
            
            // A 256-bit key limited to GCM with no padding, matching the "AES/GCM/NoPadding"
            // cipher used by loadBatch and saveBatch.
            val parameterSpec = android.security.keystore.KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or 
                KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
            
            keyGenerator.init(parameterSpec)
            // The generated key is stored in the Keystore under the alias, so the next run finds
            // it through getKey.
            keyGenerator.generateKey()
        } catch (e: Exception) {
            // Fall back to a derived key when the Keystore cannot be used
            if (BuildConfig.DEBUG) Log.d("MultiClientEventStorage", "Failed to use Android Keystore, falling back to derived key: ${e.message}")
            // Derive key from a consistent source
            val keyBytes = "MULTI_CLIENT_STORAGE_KEY".toByteArray()
            val derivedKey = keyBytes.copyOf(32) // 256-bit key
            SecretKeySpec(derivedKey, "AES")
        }
    }

    /**
     * Add events for a specific client to the batch
     */
    fun addEvents(clientId: String, baseUrl: String, events: List<QueuedEvent>) {
        // Any exception is only logged in debug builds, and the file is not written, so the whole
        // call has no effect.
        try {
            val batch = loadBatch()
            val clientIds = batch.optJSONArray("client_ids") ?: JSONArray()

            // Client ids must be integers to be stored
            val clientIdInt = clientId.toIntOrNull()
            if (clientIdInt == null) {
                return
            }

            // Linear search keeps client_ids free of duplicates when a known client adds more
            // events.
            var found = false
            for (i in 0 until clientIds.length()) {
                if (clientIds.getInt(i) == clientIdInt) {
                    found = true
                    break
                }
            }
            if (!found) {
                clientIds.put(clientIdInt)
            }
            batch.put("client_ids", clientIds)

            // Get or create client batch
            val clientBatch = if (batch.has(clientId)) {
                batch.getJSONObject(clientId).also { clientBatchObj ->
                    // Ensure retry_count exists for existing batches
                    clientBatchObj.put("retry_count", clientBatchObj.optInt("retry_count", 0))
                    // Ensure batch_initialized_time exists
                    if (!clientBatchObj.has("batch_initialized_time")) {
                        clientBatchObj.put("batch_initialized_time", System.currentTimeMillis())
                    }
                }
            } else {
                JSONObject().apply {
                    put("client_id", clientIdInt)
                    put("base_url", baseUrl)
                    put("retry_count", 0)
                    put("batch_size", 0)
                    put("batch_initialized_time", System.currentTimeMillis())
                    put("events", JSONArray())
                }
            }
            
            val eventsArray = clientBatch.getJSONArray("events")
            
            // If the client batch is already at its maximum, make room for the new events
            val maxEvents = config?.maxEventsPerBatch ?: 20
            // With 20 stored, a limit of 20 and 3 new events, indices 3 to 19 are kept and 3 are
            // appended, giving 20. If more events arrive than are stored, the loop keeps none.
            if (eventsArray.length() >= maxEvents && events.isNotEmpty()) {
                // Drop as many of the oldest events as are being added
                val newEventsArray = JSONArray()
                for (i in events.size until eventsArray.length()) {
                    newEventsArray.put(eventsArray.get(i))
                }
                clientBatch.put("events", newEventsArray)
            }
            
            // Add new events
            val finalEventsArray = clientBatch.getJSONArray("events")
            events.forEach { event ->
                val eventObj = JSONObject().apply {
                    // The id joins the current time with the array length at the moment of the
                    // put, so events added in one call get ids 0, 1, 2 and so on after the time.
                    put("event_id", "evt_${System.currentTimeMillis()}_${finalEventsArray.length()}")
                    put("event_name", toFunnelEventName(event.eventType))
                    put("event_time", event.timestamp)
                    put("uclid", event.uclid)
                    put("cli_ubid", event.cliUbid)
                    put("network", "osmos")
                    put("os_version", android.os.Build.VERSION.SDK_INT.toString())
                    put("os_name", "android")
                    
                    // Store all TrackingParams in batch format
                    event.trackingParams?.toMap()?.forEach { (key, value) ->
                        when (key) {
                            "video_view_sec" -> put("video_view_sec", value)
                            "video_duration_sec" -> put("video_duration_sec", value)
                            "action_type" -> put("action_type", value)
                            "position" -> put("position", value)
                            "sku_id" -> put("sku_id", value)
                            "product_prices" -> put("product_prices", value)
                            else -> put(key, value)
                        }
                    }
                }

                finalEventsArray.put(eventObj)
            }
            
            // Enforce max events per batch - drop oldest if exceeds 500
            if (finalEventsArray.length() > 500) {
                val trimmedEvents = JSONArray()
                val startIndex = finalEventsArray.length() - 500
                for (i in startIndex until finalEventsArray.length()) {
                    trimmedEvents.put(finalEventsArray.get(i))
                }
                clientBatch.put("events", trimmedEvents)
            }

            // batch_size always matches the final array length, and getTotalBatchSize reads it
            // without loading the events.
            clientBatch.put("batch_size", clientBatch.getJSONArray("events").length())
            batch.put(clientId, clientBatch)

            saveBatch(batch)

            if (BuildConfig.DEBUG) Log.d("MultiClientEventStorage", "Added ${events.size} events for client $clientId (client batch size: ${clientBatch.getInt("batch_size")})")
        } catch (e: Exception) {
            if (BuildConfig.DEBUG) Log.d("MultiClientEventStorage", "Failed to add events for client $clientId: ${e.message}")
        }
    }

    /**
     * Get all events for a specific client
     */
    fun getEvents(clientId: String): List<QueuedEvent> {
        // One bad event, such as a missing "uclid" or a non-numeric "position", makes the whole
        // client return an empty list, not just that event.
        return try {
            val batch = loadBatch()
            if (!batch.has(clientId)) return emptyList()
            
            val clientBatch = batch.getJSONObject(clientId)
            val eventsArray = clientBatch.getJSONArray("events")
            
            (0 until eventsArray.length()).map { i ->
                val eventObj = eventsArray.getJSONObject(i)
                
                // Convert funnel event name to client format
                val funnelEventName = eventObj.getString("event_name")
                // Turns the stored funnel name back into the client name that addEvents received.
                val clientEventName = toClientEventName(funnelEventName)
                
                QueuedEvent(
                    cliUbid = eventObj.getString("cli_ubid"),
                    uclid = eventObj.getString("uclid"),
                    trackingParams = TrackingParams.builder().apply {
                        // Only add parameters that actually exist in the JSONObject
                        if (eventObj.has("position")) position(eventObj.getInt("position"))
                        // JSON numbers are read as double and narrowed to float to match the
                        // builder.
                        if (eventObj.has("video_view_sec")) videoViewSec(eventObj.getDouble("video_view_sec").toFloat())
                        if (eventObj.has("video_duration_sec")) videoDurationSec(eventObj.getDouble("video_duration_sec").toFloat())
                        if (eventObj.has("action_type")) add("action_type", eventObj.getString("action_type"))
                        if (eventObj.has("sku_id")) skuId(eventObj.getString("sku_id"))
                        if (eventObj.has("product_prices")) productPrices(eventObj.getString("product_prices"))
                        // Every other stored field (uclid, quantities, seller, sales, custom params)
                        // goes back into the batch too; the batch sets its own id, name, time and os.
                        eventObj.keys().forEach { key ->
                            if (key !in BATCH_OWN_KEYS && key !in REBUILT_KEYS) {
                                add(key, eventObj.get(key))
                            }
                        }
                    }.build(),
                    timestamp = eventObj.getLong("event_time"),
                    eventType = clientEventName
                )
            }
        } catch (e: Exception) {
            if (BuildConfig.DEBUG) Log.d("MultiClientEventStorage", "Failed to get events for client $clientId: ${e.message}")
            emptyList()
        }
    }

    /**
     * Remove events for a specific client up to a certain count
     */
    fun removeEvents(clientId: String, count: Int) {
        try {
            val batch = loadBatch()
            if (!batch.has(clientId)) return
            
            val clientBatch = batch.getJSONObject(clientId)
            val eventsArray = clientBatch.getJSONArray("events")
            
            // Remove first 'count' events
            val remainingEvents = JSONArray()
            // Removes the oldest events, which getEvents returned first: 5 stored with count 2
            // keeps 3, and a count at or above the size keeps none.
            for (i in count until eventsArray.length()) {
                remainingEvents.put(eventsArray.get(i))
            }
            
            // A client with no events left loses both its batch object and its entry in
            // client_ids.
            if (remainingEvents.length() == 0) {
                // Remove entire client batch
                batch.remove(clientId)
                // Also remove from client_ids
                val clientIds = batch.optJSONArray("client_ids")
                if (clientIds != null) {
                    val newClientIds = JSONArray()
                    for (i in 0 until clientIds.length()) {
                        // Ids are stored as integers but passed as strings, so each is turned into
                        // text before the comparison.
                        if (clientIds.getInt(i).toString() != clientId) {
                            newClientIds.put(clientIds.getInt(i))
                        }
                    }
                    batch.put("client_ids", newClientIds)
                }
            } else {
                clientBatch.put("events", remainingEvents)
                batch.put(clientId, clientBatch)
            }
            
            // Update client batch_size
            if (remainingEvents.length() > 0) {
                // clientBatch is the same object that was put into batch, so this change is still
                // included in the save below.
                clientBatch.put("batch_size", remainingEvents.length())
            }
            
            saveBatch(batch)
        } catch (e: Exception) {
            if (BuildConfig.DEBUG) Log.d("MultiClientEventStorage", "Failed to remove events for client $clientId: ${e.message}")
        }
    }

    /**
     * Get total size across all clients
     */
    fun getTotalBatchSize(): Int {
        // Counts only ids listed in client_ids that still have a batch object; any failure gives
        // 0.
        return try {
            val batch = loadBatch()
            val clientIds = batch.optJSONArray("client_ids")
            if (clientIds == null) return 0
            
            var total = 0
            for (i in 0 until clientIds.length()) {
                val clientId = clientIds.getInt(i).toString()
                if (batch.has(clientId)) {
                    val clientBatch = batch.getJSONObject(clientId)
                    total += clientBatch.optInt("batch_size", 0)
                }
            }
            total
        } catch (e: Exception) {
            0
        }
    }
    
    /**
     * Update retry count for a specific client
     */
    fun updateRetryCount(clientId: String, retryCount: Int) {
        try {
            val batch = loadBatch()
            // Nothing is written for an unknown client.
            if (batch.has(clientId)) {
                val clientBatch = batch.getJSONObject(clientId)
                clientBatch.put("retry_count", retryCount)
                batch.put(clientId, clientBatch)
                saveBatch(batch)
            }
        } catch (e: Exception) {
            if (BuildConfig.DEBUG) Log.d("MultiClientEventStorage", "Failed to update retry count for client $clientId: ${e.message}")
        }
    }

    /**
     * Returns a new batch with an empty client_ids array when the file is missing or cannot be
     * read or decrypted, so the next save replaces the unreadable file.
     */
    internal fun loadBatch(): JSONObject {
        return try {
            if (!batchFile.exists()) {
                return JSONObject().apply {
                    put("client_ids", JSONArray())
                }
            }
            
            // File layout: 12-byte IV followed by the AES-GCM ciphertext
            val encryptedData = batchFile.readBytes()
            
            // The first 12 bytes are the IV written by saveBatch; a file shorter than that throws
            // and falls back to an empty batch.
            val iv = encryptedData.sliceArray(0..11)
            val encrypted = encryptedData.sliceArray(12 until encryptedData.size)
            
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // A 128-bit authentication tag; doFinal throws if the data was changed or the key
            // differs, which also leads to the empty batch.
            val spec = GCMParameterSpec(128, iv)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)
            
            val decrypted = cipher.doFinal(encrypted)
            JSONObject(String(decrypted, Charsets.UTF_8))
        } catch (e: Exception) {
            JSONObject().apply {
                put("client_ids", JSONArray())
            }
        }
    }

    /**
     * Encrypts the whole batch with a new cipher each time; a failure is only logged, so the
     * change made in memory is lost.
     */
    private fun saveBatch(batch: JSONObject) {
        try {
            val jsonString = batch.toString()
            val plainData = jsonString.toByteArray(Charsets.UTF_8)
            
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // Without a spec the provider chooses a new IV for each save; it is read back from
            // cipher.iv and written first, where loadBatch expects 12 bytes.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            val iv = cipher.iv
            val encryptedData = cipher.doFinal(plainData)
            val toWrite = iv + encryptedData
            
            // Opening the stream truncates the file, so each save replaces the old contents.
            FileOutputStream(batchFile).use { out ->
                out.write(toWrite)
            }
        } catch (e: Exception) {
            if (BuildConfig.DEBUG) Log.d("MultiClientEventStorage", "Failed to save data: ${e.message}")
        }
    }
}
