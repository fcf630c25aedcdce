/*
 * Plays camera UI sounds through one shared SoundPool, loading each Type lazily on a background
 * executor and tracking a load state per sound. load() and play() hand their work to the executor.
 * The pool's load-complete listener finds the Sound by sample id and marks it LOADED, playing it
 * at that point if a play came in while it was still loading. release() schedules the pool
 * teardown four seconds later on the executor and shuts the executor down. Any play() after that
 * uses a throwaway SoundPool that plays once loaded and is released after the same delay.
 */
package com.velnenor.photopro.device;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.velnenor.photopro.R;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.util.ThreadUtil;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CameraActionSound {

    /**
     * At most three sounds from one pool play at the same time.
     */
    private static final int NUM_SOUND_STREAMS = 3;

    private static final String THREAD_NAME = "CAS#Main";

    private static final String THREAD_NAME_ONETIME = "CAS#Onetime";

    /**
     * 4000 ms, used both for the delayed release of the main pool and for releasing a throwaway
     * pool, giving a sound that was just started time to play.
     */
    private static final int RELEASE_MEDIA_ACTION_SOUND_DELAY_MILLIS = 4 * 1000;

    private static final int SOUND_POOL_LOAD_PRIORITY = 1;

    /**
     * Marks a Sound with no sample; loadSound results of 0 or below are treated as failure.
     */
    private static final int SOUND_POOL_INVALID_SAMPLE_ID = 0;

    /**
     * Marks a Type that has no raw resource to fall back on.
     */
    private static final int INVALID_RESOURCE_ID = -1;

    private final Context mApplicationContext;
    private SoundPool mSoundPool;
    private ScheduledExecutorService mSoundExecutor;

    /**
     * One Sound per Type, built by initializeMaps and cleared when the pool is released.
     */
    private final Map<Type, Sound> mSoundMap = new ConcurrentHashMap<>();

    /**
     * Read and written under synchronized(this) in load(), play() and release().
     */
    private boolean mIsReleased;
    private final Object mSoundMapLock = new Object();

    public CameraActionSound(Context context) {
        mApplicationContext = context;
        mIsReleased = false;
        mSoundPool = createSoundPool();
        mSoundPool.setOnLoadCompleteListener(new SoundPoolLoadCompleteListener());
        // The single executor runs load and play tasks one at a time, in submission order.
        mSoundExecutor = ThreadUtil.buildScheduledExecutor(THREAD_NAME, android.os.Process.THREAD_PRIORITY_BACKGROUND);
        initializeMaps();
    }

    private static SoundPool createSoundPool() {
        return new SoundPool.Builder()
                .setMaxStreams(NUM_SOUND_STREAMS)
                .setAudioAttributes(
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                                .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build())
                .build();
    }

    private void initializeMaps() {
        synchronized (mSoundMapLock) {
            mSoundMap.clear();
            for (Type type : Type.values()) {
                mSoundMap.put(type, new Sound(mApplicationContext, mSoundPool, type));
            }
        }
    }

    public void load(Type type) {
        synchronized (this) {
            if (CamLog.DEBUG) {
                CamLog.d("invoked isReleased:" + mIsReleased + " type:" + type);
            }
            // After release, load does nothing; play falls back to a throwaway pool instead.
            if (mIsReleased) {
                return;
            }
            final Sound soundState;
            synchronized (mSoundMapLock) {
                // The Sound is looked up now, so the task keeps it even if the map is cleared
                // before the task runs.
                soundState = mSoundMap.get(type);
            }
            mSoundExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    if (soundState != null) {
                        soundState.load();
                    }
                }
            });
        }
    }

    public void play(Type type, boolean playWait) {
        Future<?> future = null;
        synchronized (this) {
            if (CamLog.DEBUG) {
                CamLog.d("invoked isReleased:" + mIsReleased + " name:" + type + " sync:" + playWait);
            }

            if (mIsReleased) {
                // The throwaway pool plays on its own load callback, so no future is set and
                // playWait has no effect here.
                playSoundByTemporarySoundPool(mApplicationContext, type);
            } else {
                final Sound soundState;
                synchronized (mSoundMapLock) {
                    soundState = mSoundMap.get(type);
                }
                future = mSoundExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        if (soundState != null) {
                            soundState.play();
                        }
                    }
                });
            }
        }
        // Waiting covers only the task on the executor, which starts playback or a load; it does
        // not wait for the audio to finish.
        if (playWait && future != null) {
            try {
                future.get();
            } catch (InterruptedException | ExecutionException e) {
                CamLog.e("play(): Failed to wait for completion.", e);
            }
        }
    }

    private static void playSoundBySampleId(SoundPool pool, int sampleId) {
        // Full volume on both channels, priority 0, no looping, normal rate.
        pool.play(sampleId, 1f, 1f, 0, 0, 1f);
    }

    private static void playSoundByTemporarySoundPool(Context applicationContext, Type type) {
        final SoundPool tempSoundPool = createSoundPool();
        tempSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                // A status of 0 means the sample loaded successfully.
                if (status == 0) {
                    playSoundBySampleId(pool, sampleId);
                }
            }
        });
        if (loadSound(applicationContext, tempSoundPool, type) <= 0) {
            CamLog.e("Failed to load: " + type);
            tempSoundPool.release();
            return;
        }

        // Each fallback play creates its own one-time executor just to release this pool after the
        // delay.
        ScheduledExecutorService executor = ThreadUtil.buildScheduledExecutor(THREAD_NAME_ONETIME);
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                tempSoundPool.release();
            }
        }, RELEASE_MEDIA_ACTION_SOUND_DELAY_MILLIS, TimeUnit.MILLISECONDS);
    }

    public void release() {
        synchronized (this) {
            CamLog.d("invoked isReleased:" + mIsReleased);
            if (!mIsReleased) {
                mIsReleased = true;
                // Scheduled before shutdown, so a sound queued just before release still has time
                // to play before the pool is released.
                releaseDelay(mSoundExecutor);
                mSoundExecutor.shutdown();
                // load() and play() test mIsReleased under the same lock first, so they never
                // reach the nulled executor.
                mSoundExecutor = null;
            }
        }
    }

    private void releaseDelay(ScheduledExecutorService executor) {
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                if (mSoundPool != null) {
                    synchronized (mSoundMapLock) {
                        mSoundMap.clear();
                    }
                    mSoundPool.release();
                    mSoundPool = null;
                }
            }
        }, RELEASE_MEDIA_ACTION_SOUND_DELAY_MILLIS, TimeUnit.MILLISECONDS);
    }

    private static int loadSound(Context context, SoundPool soundPool, Type type) {
        // A device sound file is preferred over the bundled resource; a Type with neither, such as
        // START_VIDEO_RECORDING, returns -1 and is treated as a load failure.
        final String file = type.getSoundFile();
        if (file != null) {
            return soundPool.load(file, SOUND_POOL_LOAD_PRIORITY);
        } else if (type.resourceId != INVALID_RESOURCE_ID) {
            return soundPool.load(context, type.resourceId, SOUND_POOL_LOAD_PRIORITY);
        }
        return -1;
    }

    /**
     * Load state of one Type in the shared pool. A successful load call moves NOT_LOADED to
     * LOADING, and the pool callback moves LOADING to LOADED. A play during loading becomes
     * LOADING_PLAY_REQUESTED and is played on load success. Every method is synchronized on the
     * Sound, because the pool callback and the executor run on different threads.
     */
    private static class Sound {
        private final Context applicationContext;
        private final SoundPool soundPool;
        private final Type type;
        private int sampleId;
        private State state;

        private Sound(Context context, SoundPool pool, Type type) {
            applicationContext = context;
            this.soundPool = pool;
            this.type = type;
            initializeState();
        }

        synchronized private int getSampleId() {
            return sampleId;
        }

        synchronized private void load() {
            switch (state) {
            case NOT_LOADED:
                final int sampleId = loadSound(applicationContext, soundPool, type);
                // The state stays NOT_LOADED, so the next load or play tries again.
                if (sampleId <= 0) {
                    CamLog.e("Failed to load: " + type);
                    return;
                    // Look, no state change.
                }
                this.sampleId = sampleId;
                this.state = State.LOADING;
                break;

            default:
                CamLog.e("loadSound() called with unexpected state: " + state + " for: " + type);
                break;
            }
        }

        synchronized private void onLoadSuccess() {
            switch (state) {
            case LOADING:
                state = State.LOADED;
                break;
            case LOADING_PLAY_REQUESTED:
                state = State.LOADED;
                // play() runs with LOADED already set, so it plays the sample at once.
                play();
                break;
            default:
                CamLog.e("onLoaded() called in unexpected state:" + state);
                break;
            }
        }

        synchronized private void play() {
            // LOADING_PLAY_REQUESTED has no case, so repeated plays while loading still produce
            // one playback.
            switch (state) {
            case NOT_LOADED:
                load();
                // load() sets LOADING only on success; this then turns it into a pending play,
                // while a failed load leaves NOT_LOADED and sampleId invalid.
                if (sampleId <= 0) {
                    CamLog.e("Failed to load sound: " + type);
                } else {
                    state = State.LOADING_PLAY_REQUESTED;
                }
                break;
            case LOADING:
                state = State.LOADING_PLAY_REQUESTED;
                break;
            case LOADED:
                playSoundBySampleId(soundPool, sampleId);
                break;
            }
        }

        synchronized private void initializeState() {
            // Also called when the pool reports a failed load, so a later load or play starts
            // over.
            this.state = State.NOT_LOADED;
            this.sampleId = SOUND_POOL_INVALID_SAMPLE_ID;
        }

        private enum State {
            NOT_LOADED,
            LOADING,
            LOADING_PLAY_REQUESTED,
            LOADED,
        }
    }

    private class SoundPoolLoadCompleteListener implements SoundPool.OnLoadCompleteListener {
        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            // Scans every Type, matching by sample id, to find the Sound this load result belongs
            // to.
            for (final Type type : Type.values()) {
                final Sound sound;
                synchronized (mSoundMapLock) {
                    sound = mSoundMap.get(type);
                }
                if (sound == null) {
                    continue;
                }
                if (sound.getSampleId() != sampleId) {
                    continue;
                }
                if (status == 0) {
                    sound.onLoadSuccess();
                } else {
                    // A failed load resets the Sound to NOT_LOADED with no sample.
                    sound.initializeState();
                }
            }
        }
    }

    public enum Type {
        SHUTTER_CLICK("photopro_click.ogg", R.raw.photopro_click),
        START_VIDEO_RECORDING(null, INVALID_RESOURCE_ID),
        STOP_VIDEO_RECORDING(null, INVALID_RESOURCE_ID),
        SHUTTER_CLICK_FIRST_HALF("photopro_click_first_half.ogg", R.raw.photopro_click_first_half),
        SHUTTER_CLICK_SECOND_HALF("photopro_click_second_half.ogg", R.raw.photopro_click_second_half),
        FOCUS("photopro_focus_lock.ogg", R.raw.photopro_focus),
        ;

        /**
         * The product directory is checked before the system directory.
         */
        private final String[] SOUND_DIRS = { "/product/media/audio/ui/", "/system/media/audio/ui/" };

        private final String soundName;

        private final int resourceId;

        Type(String soundName, int resourceId) {
            this.soundName = soundName;
            this.resourceId = resourceId;
        }

        /**
         * Returns the first existing path for soundName, or null when there is no name or no file
         * exists.
         */
        private String getSoundFile() {
            if (soundName != null) {
                for (String dir : SOUND_DIRS) {
                    final String file = dir + soundName;
                    if (new File(file).exists()) {
                        return file;
                    }
                }
            }
            return null;
        }
    }
}
