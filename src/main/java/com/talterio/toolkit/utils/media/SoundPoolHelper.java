/*
 * Plays short sound files through one shared SoundPool reached via get(), loading each file path
 * on its first request and playing it once loading finishes. initSoundPool creates the pool lazily
 * and is called from both the constructor and playSound, so a pool comes back after release(). The
 * soundIds map ties each path to its sample id. A path's first call only loads the file and the
 * load-complete listener plays it, while later calls play the stored id directly.
 */
package com.talterio.toolkit.utils.media;

import android.media.AudioAttributes;
import android.media.SoundPool;

import com.talterio.toolkit.utils.log.SLog;

import java.util.HashMap;
import java.util.Map;

public class SoundPoolHelper {
    public SoundPool soundPool;
    /**
     * Keys are file path strings and values are the positive sample ids returned by
     * SoundPool.load.
     */
    public final Map soundIds = new HashMap();

    public static SoundPoolHelper get() {
        return SoundPoolCtlHolder.getInstance();
    }

    /**
     * Does nothing when a pool already exists; otherwise at most four streams can play at once,
     * all tagged as sonification sound.
     */
    public final void initSoundPool() {
        if (soundPool == null) {
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(4)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .build();
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                    // A status of 0 means the sample loaded; a failed load is not played and gives
                    // no other signal.
                    if (status == 0) {
                        // Full volume on both channels, priority 0, no looping and normal rate
                        // 1.0.
                        pool.play(sampleId, 1, 1, 0, 0, 1.0f);
                    }
                }
            });
        }
    }

    /** @param file 文件绝对路径 */
    public void playSound(String file) {
        if (SLog.DEBUG) SLog.logD("playSound: " + file);
        initSoundPool();
        Object loaded = soundIds.get(file);
        // 尚未加载过的文件先加载
        if (loaded == null || (int) loaded <= 0) {
            int sound = soundPool.load(file, 0);

            // A non-positive id counts as failure and nothing is stored, so the next call for this
            // path tries loading again.
            if (sound <= 0) {
                SLog.logWF("load sound failure " + file);
                return;
            } else {
                soundIds.put(file, sound);
                // Playback starts from the load-complete listener once the sample is ready.
                return;
            }
        }
        soundPool.play((int) soundIds.get(file), 1, 1, 0, 0, 1.0f);
    }

    /** 释放资源 */
    public void release() {
        // On a helper with no pool this only clears the map.
        if (soundPool != null) {
            for (Object id : soundIds.values()) {
                soundPool.unload((int) id);
            }
            soundPool.release();
            // Setting the field to null lets initSoundPool build a fresh pool on the next
            // playSound.
            soundPool = null;
        }

        soundIds.clear();
    }

    private SoundPoolHelper() {
        initSoundPool();
    }

    /**
     * INSTANCE is built when this holder class is first initialized, which happens on the first
     * get().
     */
    public static final class SoundPoolCtlHolder {
        public static final SoundPoolHelper INSTANCE = new SoundPoolHelper();

        public static SoundPoolHelper getInstance() {
            return INSTANCE;
        }
    }
}
