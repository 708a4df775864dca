/*
 * Returns a new default PlaybackParams on each call, built with the no-argument constructor.
 */
package media.params;

import android.media.PlaybackParams;

/**
 * 创建默认的 PlaybackParams。
 */
public abstract class PlaybackParamsFactory {

    public static PlaybackParams newPlaybackParams() {
        return new PlaybackParams();
    }
}
