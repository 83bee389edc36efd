package com.ai.osmos.video

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.media3.ui.PlayerView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.time.Duration

/** An H.264 decoder for Robolectric's MediaCodec, which copies each sample through, so ExoPlayer can play the clip. */
fun registerAvcDecoder() {
    val name = "test.decoder.avc"
    val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC) }
    val levels = listOf(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh)
        .map { p -> CodecProfileLevel().apply { profile = p; level = CodecProfileLevel.AVCLevel62 } }.toTypedArray()
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
            .setIsEncoder(false).setProfileLevels(levels)
            .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)).build())
        .build())
    ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(150_000, 150_000) { input, output -> output.put(input) })
}

/** Advances the clock in small steps (the player's threads follow it) until the condition holds. */
fun playUntil(seconds: Long = 30, stepMs: Long = 20, condition: () -> Boolean): Boolean {
    val end = System.nanoTime() + seconds * 1_000_000_000
    while (System.nanoTime() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        if (condition()) return true
        Thread.sleep(2)
    }
    return condition()
}

fun allViews(root: View): List<View> =
    listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allViews(g.getChildAt(it)) } } ?: emptyList())

fun playerViewIn(root: View): PlayerView? = allViews(root).filterIsInstance<PlayerView>().firstOrNull()

/** The JSON bodies of the tracking events the stand-in received with this event name. */
fun com.ai.osmos.StandIn.events(name: String): List<org.json.JSONObject> =
    server.received("/events").map { it.json() }.filter { it.optString("event_name") == name }

/** Counts the volume changes of a player. */
class VolumeLog : androidx.media3.common.Player.Listener {
    val volumes = mutableListOf<Float>()
    override fun onVolumeChanged(volume: Float) { volumes += volume }
}
