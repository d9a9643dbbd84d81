/*
 * Keeps one SoundPool and one single-thread scheduler per loaded song; prepare makes a fresh
 * scheduler, the first addKey makes the pool, and release drops both. Loading calls addKey for
 * each key, which counts queued against finished samples for the progress listener. Playback calls
 * playChord, which only schedules tasks, so stringStreams is read and written only on the
 * scheduler thread. Every task compares the pool it captured with the current one and does nothing
 * after a release or a new prepare.
 */
package com.renralin.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.renralin.song.ChordScore;
import com.renralin.song.ChordScore.ChordStyle;
import com.renralin.util.StoragePaths;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Plays the strums of the chord score (.fj). Each key (string * 100 + fret) has one sample,
 * &lt;root&gt;/sound/&lt;key&gt;.OGG for the guitar and &lt;root&gt;/sound&lt;n&gt;/&lt;key&gt;.OGG for sound type n
 * (2, 3, 4 = ukulele). Samples load in the background and the progress listener hears of each one
 * as it finishes. playChord returns at once: the strings of a strum are started one after another
 * on the player's own thread, and a string that sounds again first stops its previous sound.
 */
public class ChordPlayer {

    /**
     * Called while the player's lock is held; the array is new on each call, so the listener may
     * keep it.
     */
    public interface ChordProgressListener {
        // progress[0]: samples loaded, progress[1]: samples queued (more than 0)
        void onProgress(int[] progress);
    }

    // 扫弦时相邻两根弦的间隔（毫秒）
    private static final int STRUM_MS = 12;

    /**
     * Read only by muteDelay at strum time, so it can be set at any point; null gives the fixed
     * 120 ms mute delay.
     */
    public ChordScore songData;
    /**
     * Read only when the pool is made on the first addKey after prepare; setting it later does not
     * resize the pool.
     */
    private ArrayList<ChordStyle> chordData;
    /**
     * Read at each addKey to choose the sample folder.
     */
    private int soundType = 0;
    /**
     * volatile because playChord reads it without the lock and the scheduler tasks compare their
     * captured pool against it.
     */
    private volatile SoundPool soundPool;
    private volatile ScheduledExecutorService strummer;
    /**
     * Key to SoundPool sample id, written in addKey and read by playKey; a key never loaded reads
     * as 0, which playKey treats as having no sample.
     */
    private SparseIntArray soundIds = new SparseIntArray();
    // 每根弦正在响的声音，只在扫弦线程里读写
    private SparseIntArray stringStreams = new SparseIntArray();
    /**
     * loaded counts finished or failed samples and total counts queued ones; prepare resets both
     * and they are changed only under the lock.
     */
    private int loaded = 0;
    private int total = 0;
    private ChordProgressListener progressListener;

    /**
     * The pool check stops a late callback from a released pool from adding to the new song's
     * counts.
     */
    private final SoundPool.OnLoadCompleteListener loadListener = new SoundPool.OnLoadCompleteListener() {
        @Override
        public void onLoadComplete(SoundPool pool, int sampleId, int status) {
            // A failed sample still counts, so the progress reaches 100%.
            if (pool == soundPool) {
                sampleDone();
            }
        }
    };

    public ChordPlayer(Context context) {
    }

    /**
     * Frees the previous song's samples before a new one is loaded. songData is kept.
     */
    public synchronized void prepare() {
        // release shuts down the old scheduler and pool first, so stale tasks and load callbacks
        // see a different pool and return.
        release();
        soundIds = new SparseIntArray();
        stringStreams = new SparseIntArray();
        loaded = 0;
        total = 0;
        // A daemon thread, so a scheduler that is left running never keeps the process alive.
        strummer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "扫弦线程");
                t.setDaemon(true);
                return t;
            }
        });
    }

    public void setChordData(ArrayList<ChordStyle> chordData) {
        this.chordData = chordData;
    }

    public void setSoundType(int soundType) {
        this.soundType = soundType;
    }

    public int getSoundType() {
        return soundType;
    }

    /**
     * Queues one sample. Call prepare, setChordData and setSoundType first: the pool is made on
     * the first key, with one stream for each string the song uses.
     */
    public void addKey(int key) {
        int soundId;
        synchronized (this) {
            // 700 是停止命令，没有音源
            if (key == 700 || key <= 0 || soundIds.indexOfKey(key) >= 0) {
                return;
            }
            if (soundPool == null) {
                // One stream per string is enough because playKey keeps at most one sounding
                // stream on each string.
                soundPool = new SoundPool(countStrings(), AudioManager.STREAM_MUSIC, 0);
                soundPool.setOnLoadCompleteListener(loadListener);
            }
            // With soundType 0, key 503 loads <root>/sound/503.OGG; with soundType 4 it loads
            // <root>/sound4/503.OGG.
            String folder = soundType == 0 ? "/sound/" : "/sound" + soundType + "/";
            soundId = soundPool.load(StoragePaths.getRootDir() + folder + key + ".OGG", 1);
            soundIds.put(key, soundId);
            total++;
        }
        // A file that can't be opened gives 0 and no load callback.
        if (soundId == 0) {
            sampleDone();
        }
    }

    /**
     * Counts distinct string numbers (key / 100) over every note of every section: keys 503, 402,
     * 300 and 700 give 3. With no chord data it assumes 6, and the result is at least 1.
     */
    private int countStrings() {
        if (chordData == null) {
            return 6;
        }
        SparseBooleanArray strings = new SparseBooleanArray();
        for (ChordStyle style : chordData) {
            for (char[] keys : style.stringData) {
                for (char k : keys) {
                    if (k != 700) {
                        strings.put(k / 100, true);
                    }
                }
            }
        }
        return Math.max(1, strings.size());
    }

    // Reports under the lock, so the listener hears the counts in order.
    private synchronized void sampleDone() {
        loaded++;
        report();
    }

    /**
     * Silent until a key is queued, so the listener never sees a zero total; both callers hold the
     * lock.
     */
    private void report() {
        if (progressListener != null && total > 0) {
            progressListener.onProgress(new int[]{loaded, total});
        }
    }

    /**
     * Samples that finished before the listener was set are reported to it at once.
     */
    public synchronized void setProgressListener(ChordProgressListener listener) {
        progressListener = listener;
        // When nothing has finished yet, the first report comes from sampleDone instead.
        if (loaded > 0) {
            report();
        }
    }

    /**
     * Strum type (upOrDown / 100): 0 down, from the lowest string (the highest key) up; 1 up, the
     * other way; 2 either, all strings at once; 3 to 5 the same, muted after four ticks. Key 700
     * stops every string.
     */
    public void playChord(char[] keys, int type) {
        // Read once into locals so every task of this strum works on the same pool and scheduler
        // even if release runs meanwhile.
        final SoundPool pool = soundPool;
        ScheduledExecutorService s = strummer;
        if (pool == null || s == null || keys == null) {
            return;
        }
        boolean stop = false;
        int count = 0;
        char[] sorted = new char[keys.length];
        // A 700 anywhere in the chord becomes one stop-all, and 0 entries are dropped; the rest
        // are then sorted ascending, which orders them by string and then by fret.
        for (char k : keys) {
            if (k == 700) {
                stop = true;
            } else if (k != 0) {
                sorted[count++] = k;
            }
        }
        Arrays.sort(sorted, 0, count);
        final int[] order = new int[count];
        for (int i = 0; i < count; i++) {
            // Types 1 and 4 play the lowest key first; 0, 2, 3 and 5 play the highest first. Keys
            // 100, 402, 300 with type 0 give the order 402, 300, 100.
            order[i] = (type % 3 == 1) ? sorted[i] : sorted[count - 1 - i];
        }
        // Filled by the play tasks and read by the mute task, which runs later on the same single
        // thread, so it sees every stream id.
        final int[] streams = new int[count];
        try {
            if (stop) {
                // Queued first, so it runs before the strings of this note.
                s.schedule(new Runnable() {
                    @Override
                    public void run() {
                        stopAll(pool);
                    }
                }, 0, TimeUnit.MILLISECONDS);
            }
            // Types 2 and 5 start every string at 0 ms; the others step by STRUM_MS, so the string
            // at index 3 starts at 36 ms.
            for (int i = 0; i < count; i++) {
                final int index = i;
                s.schedule(new Runnable() {
                    @Override
                    public void run() {
                        streams[index] = playKey(pool, order[index]);
                    }
                }, type % 3 == 2 ? 0 : i * STRUM_MS, TimeUnit.MILLISECONDS);
            }
            // The mute waits until the last string has started: six keys at 90 bpm in 4/4 wait 72
            // + 166 = 238 ms.
            if (type >= 3 && count > 0) {
                s.schedule(new Runnable() {
                    @Override
                    public void run() {
                        mute(pool, order, streams);
                    }
                }, count * STRUM_MS + muteDelay(), TimeUnit.MILLISECONDS);
            }
        } catch (RejectedExecutionException e) {
            // released while a strum was being queued
        }
    }

    /**
     * Clearing stringStreams also means a pending mute of an earlier strum finds no match and
     * leaves the new strum alone.
     */
    private void stopAll(SoundPool pool) {
        if (pool != soundPool) {
            return;
        }
        for (int i = 0; i < stringStreams.size(); i++) {
            pool.stop(stringStreams.valueAt(i));
        }
        stringStreams.clear();
    }

    /**
     * Returns the new stream id, or 0 when the pool is stale or the key has no sample. The
     * string's previous stream is stopped before the sample check, so a key without a sample still
     * cuts the string.
     */
    private int playKey(SoundPool pool, int key) {
        if (pool != soundPool) {
            return 0;
        }
        int string = key / 100;
        int old = stringStreams.get(string);
        if (old != 0) {
            pool.stop(old);
            stringStreams.delete(string);
        }
        int soundId = soundIds.get(key);
        if (soundId == 0) {
            return 0;
        }
        int stream = pool.play(soundId, 1f, 1f, 1, 0, 1f);
        stringStreams.put(string, stream);
        return stream;
    }

    /**
     * keys and streams share their indexes with the strum's order array.
     */
    private void mute(SoundPool pool, int[] keys, int[] streams) {
        if (pool != soundPool) {
            return;
        }
        for (int i = 0; i < keys.length; i++) {
            // Only strings that no later strum has taken over.
            if (streams[i] != 0 && stringStreams.get(keys[i] / 100) == streams[i]) {
                pool.stop(streams[i]);
                stringStreams.delete(keys[i] / 100);
            }
        }
    }

    // 四个 tick（十六分音符）的毫秒数
    private long muteDelay() {
        // One beat is 60000 / bpm ms and holds 64 / denominator ticks, so four ticks at bpm 120 in
        // 4/4 are 4 * 500 / 16 = 125 ms, and at bpm 60 in 6/8 they are 4 * 1000 / 8 = 500 ms. A
        // missing song, bpm or denominator gives 120 ms.
        ChordScore song = songData;
        if (song == null || song.getBpm() <= 0 || song.getType() / 10 == 0) {
            return 120;
        }
        return (long) (4 * 60000f / song.getBpm() / (64f / (song.getType() / 10)));
    }

    /**
     * shutdownNow drops strums still waiting; a task that starts afterwards finds soundPool
     * different from its captured pool and returns.
     */
    public synchronized void release() {
        if (strummer != null) {
            strummer.shutdownNow();
            strummer = null;
        }
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }
}
