/*
 * Registers codecs with Robolectric's shadow MediaCodecList and checks the JSON that
 * CodecInfoJson.encodersFromRequest builds for a request naming a MIME type. Each test adds the
 * codecs it needs and then reads the returned array. The array holds one entry per matching
 * encoder, with its name, capabilities, default format, colour formats and, for audio, sample-rate
 * data.
 */
package app.media2;

import static org.junit.Assert.assertEquals;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class CodecInfoJsonTest {

    @Test
    public void describesEachEncoderOfTheRequestedType() throws Exception {
        MediaFormat format = MediaFormat.createVideoFormat("video/hevc", 1920, 1080);
        // An HEVC encoder that advertises only the surface colour format.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("c2.test.hevc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
        // A decoder of the same type; it must not appear in the result, which is why exactly one
        // entry is expected.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("c2.test.hevc.decoder").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setColorFormats(new int[]{0x13}).build())
                .build());

        // The request is a JSON object whose mime field selects the codec type.
        JSONArray encoders = CodecInfoJson.instance.encodersFromRequest(new JSONObject().put("mime", "video/hevc"));

        assertEquals(1, encoders.length());
        JSONObject encoder = encoders.getJSONObject(0);
        assertEquals("c2.test.hevc.encoder", encoder.getString("name"));
        // The default format carries the MIME type the codec was registered with.
        JSONObject defaults = encoder.getJSONObject("capabilities").getJSONObject("defaultFormat");
        assertEquals("video/hevc", defaults.getString("mime"));
        // The colour formats array lists what the capabilities were built with, here the surface
        // format first.
        assertEquals(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface, encoder.getJSONArray("colorFormats").getInt(0));
    }

    @Test
    public void describesAnAudioEncoderWithSampleRateRangesOnly() throws Exception {
        // An audio encoder built from a 48000 Hz two-channel format, with no list of discrete
        // sample rates given.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("c2.test.flac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/flac", 48000, 2)).setIsEncoder(true).build())
                .build());

        JSONArray encoders = CodecInfoJson.instance.encodersFromRequest(new JSONObject().put("mime", "audio/flac"));

        assertEquals(1, encoders.length());
        JSONObject audio = encoders.getJSONObject(0).getJSONObject("audioCapabilities");
        // No discrete rates are reported, only a single range.
        assertEquals(0, audio.getJSONArray("supportedSampleRates").length());
        assertEquals(1, audio.getJSONArray("supportedSampleRateRanges").length());
    }
}
