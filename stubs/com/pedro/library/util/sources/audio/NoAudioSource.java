// Stand-in for RootEncoder (com.pedro, not served by any registry): a stream without sound.
package com.pedro.library.util.sources.audio;

public class NoAudioSource extends AudioSource {
}
