// Stand-in for RootEncoder (com.pedro, not served by any registry): the phone's playback sound,
// captured through a MediaProjection. No sound plays under the JVM: the stand-in encoder makes
// silent frames while it runs.
package com.pedro.library.util.sources.audio;

import android.media.projection.MediaProjection;

public class InternalAudioSource extends AudioSource {
    private final MediaProjection mediaProjection;

    public InternalAudioSource(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }
}
