// Stand-in for the RootEncoder fork the app is written against (com.pedro, not served by any
// registry): hooks of an encoder's choice, configuration and fallback.
package com.pedro.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.util.List;

public interface EncoderCallback {
    /** Picks one of the encoders found, or null for the first. */
    MediaCodecInfo chooseEncoder(List<MediaCodecInfo> encoders);

    void beforeConfigure(MediaCodec codec, MediaFormat format);

    void onFallback(MediaCodecInfo encoder, Throwable error);
}
