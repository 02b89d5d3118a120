// Device stand-in (not part of the app): fake video and audio decoders for ExoPlayer under
// Robolectric, which has no codecs. Each is listed in ShadowMediaCodecList and backed by a
// ShadowMediaCodec that passes the samples through undecoded, so the player can prepare, reach
// ready and play (no real picture or sound). Installed by the start and by tests, never by the app.
package ai.garletro.tv.device

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

object VideoDecoderStandIn {
    private const val BUFFER_BYTES = 512 * 1024

    /** Registers one pass-through decoder per common mime type. */
    fun install() {
        ShadowMediaCodecList.reset()
        ShadowMediaCodec.clearCodecs()
        add("video/avc", level(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCLevel62),
            level(CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCLevel62),
            level(CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel62))
        add("video/hevc", level(CodecProfileLevel.HEVCProfileMain, CodecProfileLevel.HEVCMainTierLevel61))
        add("video/x-vnd.on2.vp9", level(CodecProfileLevel.VP9Profile0, CodecProfileLevel.VP9Level62))
        add("video/mp4v-es")
        add("audio/mp4a-latm", level(CodecProfileLevel.AACObjectLC, 0), level(CodecProfileLevel.AACObjectHE, 0))
        add("audio/mpeg")
        add("audio/opus")
        add("audio/vorbis")
    }

    private fun level(profile: Int, level: Int) =
        CodecProfileLevel().also { it.profile = profile; it.level = level }

    private fun add(mime: String, vararg profileLevels: CodecProfileLevel) {
        val name = "standin.decoder." + mime.replace('/', '.')
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
            .setIsEncoder(false)
        if (profileLevels.isNotEmpty()) caps.setProfileLevels(arrayOf(*profileLevels))
        if (mime.startsWith("video/")) caps.setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                .setCapabilities(caps.build()).build(),
        )
        ShadowMediaCodec.addDecoder(
            name,
            ShadowMediaCodec.CodecConfig(BUFFER_BYTES, BUFFER_BYTES) { input, output -> output.put(input) },
        )
    }
}
