// Stand-in for RootEncoder (com.pedro, not served by any registry): where the stream's sound comes from.
package com.pedro.library.util.sources.audio;

public abstract class AudioSource {
    protected boolean running;

    public boolean isRunning() { return running; }

    public void start() { running = true; }

    public void stop() { running = false; }

    public void release() { }
}
