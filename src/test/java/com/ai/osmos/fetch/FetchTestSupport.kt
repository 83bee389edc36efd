package com.ai.osmos.fetch

import adserver.StandInAdServer
import com.ai.osmos.StandIn
import com.ai.osmos.utils.error.ErrorCallback
import org.json.JSONObject
import java.util.Collections

/** Keeps the error codes an SDK call reports, in order. */
class Errors : ErrorCallback {
    val codes: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val messages: MutableList<String> = Collections.synchronizedList(mutableListOf())
    override fun onError(errorCode: String, errorMessage: String, throwable: Throwable?) {
        codes += errorCode
        messages += errorMessage
    }
}

/** The requests the stand-in received on exactly this path. */
fun StandIn.requests(path: String): List<StandInAdServer.Received> = server.received(path).filter { it.path == path }

/** The raw fetch result's HTTP code and the JSON body it holds. */
fun code(raw: Any?): Int = ((raw as Map<*, *>)["response"] as Map<*, *>)["code"] as Int
fun body(raw: Any?): JSONObject = JSONObject(((raw as Map<*, *>)["response"] as Map<*, *>)["data"] as String)

fun JSONObject.skuIds(): List<String> = getJSONArray("products").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("skuId") } }
