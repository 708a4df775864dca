package app.video.color;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.List;

/**
 * Encoder selection rules.
 */
public final class EncoderPolicy {

    /**
     * Every encoder of the device that takes the MIME type, in MediaCodecList order.
     */
    public static List<MediaCodecInfo> getAllEncoders(String mime) {
        List<MediaCodecInfo> encoders = new ArrayList<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    encoders.add(info);
                    break;
                }
            }
        }
        return encoders;
    }
}
