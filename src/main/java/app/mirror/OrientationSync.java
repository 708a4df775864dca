/*
 * Contract for applying stream parameters to a stream base's video setup.
 */
package app.mirror;

import com.pedro.library.base.StreamBase;

import tv.huan.mobile.xiaoyou.cast.mirror.StreamParams;

public interface OrientationSync {
    void sync(StreamBase base, StreamParams params);
}
