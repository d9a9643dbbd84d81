/*
 * Drives play-along playback of a chord score on a clock thread. PlaybackThread turns elapsed
 * milliseconds into song ticks, waits at each guitar note until setStopType reports a matching
 * strum, then moves along the NoteTimeline built in setSongLoader. On each new tick it flags the
 * guitar chord (pending plus chordIndex2/noteIndex2) and up to three TrackPlayer tracks. Two
 * polling threads, started once by startThreads, play whatever is flagged and clear the flag.
 * setSongLoader, the sound players, the chord player and the listener must be set before
 * startPlayback, and seekTo and stopPlayback act on the running PlaybackThread.
 */
package com.renralin.player;

import android.util.Log;
import android.util.SparseIntArray;

import com.renralin.song.ChordScore;
import com.renralin.song.ChordScore.ChordStyle;
import com.renralin.song.Score;

import java.util.ArrayList;

public class AutoPlayer {

    /**
     * Snapshot of songLoader's chord score, taken in startPlayback; the clock and polling threads
     * read chord styles from it.
     */
    private ChordScore chordScore;
    private ChordPlayer chordPlayer;
    private Score songLoader;
    private SoundPoolPlayer firstSoundPoolPlayer, secondSoundPoolPlayer, thirdSoundPoolPlayer;
    private PlaybackListener listener;
    /**
     * Set by requestSeek; PlaybackThread.run polls it on every pass and calls handleSeek, which
     * clears it again.
     */
    private volatile boolean restart = false;

    private Thread soundPoolThread, chordPlayThread;
    public ScoreListener scoreListener;
    private Thread playbackThread;
    /**
     * Last strum direction reported by setStopType, or -1 when none is waiting; readers compare it
     * with a note's type and reset it to -1.
     */
    private volatile int stopType = -1;
    /**
     * noPause true makes advance hold the clock at each reached note until a matching strum
     * arrives; false lets notes pass on time.
     */
    private volatile boolean noPause = true, enableFirstTrack,
            enableSecondTrack, enableThirdTrack;
    /**
     * Modes 0, 2 and 3 walk the timeline note by note and mode 1 jumps by advanceToPhraseStart;
     * mode 2 also steps songTick straight to note ticks, and mode 3 queues the guitar only on
     * scored strums.
     */
    private int bossMode = 0;
    /**
     * Key is the start tick of every note in song order, value is chordIndex * 100 + noteIndex;
     * filled by setSongLoader.
     */
    private SparseIntArray noteMap = new SparseIntArray();

    private NoteTimeline timeline = new NoteTimeline();

    private final TrackPlayer firstTrackPlayer = new TrackPlayer() {
        @Override
        public void playStrings(char[] strings) {
            firstSoundPoolPlayer.playChord(strings);
        }
    };
    private final TrackPlayer secondTrackPlayer = new TrackPlayer() {
        @Override
        public void playStrings(char[] strings) {
            secondSoundPoolPlayer.playChord(strings);
        }
    };
    /**
     * Stream ids of the third track's previous chord, which are stopped once the next chord has
     * started.
     */
    int[] previousStreams = new int[6];
    private final TrackPlayer thirdTrackPlayer = new TrackPlayer() {
        @Override
        public void playStrings(char[] strings) {
            thirdSoundPoolPlayer.playChord(strings);
            try {
                // Sleep first so the new chord has started before the previous chord's streams,
                // saved in previousStreams, are stopped. The current streams are then saved for
                // the next call. The copy assumes six entries.
                Thread.sleep(18);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thirdSoundPoolPlayer.stopStreams(previousStreams);
            int[] streams = thirdSoundPoolPlayer.getPlayingStreams();
            System.arraycopy(streams, 0, previousStreams, 0, 6);
        }
    };
    /**
     * Guitar chord to play next, written by checkNotes or checkTriggers only while pending is
     * false, and read by chordPlayRunnable.
     */
    int chordIndex2 = 0, noteIndex2 = 0;
    /**
     * Handshake flag: producers set it after writing the indexes and chordPlayRunnable clears it
     * after playing, so only one guitar chord is queued at a time.
     */
    volatile boolean pending = false;
    private final Runnable chordPlayRunnable = new Runnable() {

        @Override
        public void run() {
            ChordStyle style = chordScore.chordStyles2.get(chordIndex2);
            // The hundreds part of an upOrDown value is the strum type given to the chord player;
            // the remainder is the note length in ticks.
            int type = style.upOrDown.get(noteIndex2) / 100;

            char[] chord = style.stringData.get(noteIndex2);
            if (chord != null) {
                chordPlayer.playChord(chord, type);
            }
            // Cleared even when the chord was null, so the next tick can queue a new chord.
            pending = false;
        }
    };

    /**
     * Slots 0 to 2 hold the track players once their sound player is set; the polling thread skips
     * empty slots.
     */
    private TrackPlayer[] trackArr = new TrackPlayer[3];

    public AutoPlayer() {

    }

    /**
     * onStateChanged gets 0 when a PlaybackThread is built and 1 when its loop ends; onTick gets
     * the chord index, the note index (-2 after a chord change or seek) and the position within
     * the bar.
     */
    public interface PlaybackListener {
        void onStateChanged(int state);

        void onTick(int position, int note, int index);

    }

    public interface ScoreListener {
        void onScore(int score);
    }

    /**
     * Both polling threads loop while this is true, and this class never clears it.
     */
    public volatile boolean running = true;

    /**
     * Threads are created once per AutoPlayer, so later startPlayback calls add none. Both spin on
     * pending flags without sleeping, so a flag is picked up as soon as it is set.
     */
    private void startThreads() {
        if (soundPoolThread != null && chordPlayThread != null) {
            return;
        }
        soundPoolThread = new Thread(new Runnable() {

            @Override
            public void run() {

                while (running) {
                    if (pending) {
                        chordPlayRunnable.run();
                    }
                }
            }
        });

        chordPlayThread = new Thread(new Runnable() {

            @Override
            public void run() {
                while (running) {
                    // Tracks are polled in slot order, and each run clears its own pending flag.
                    for (int i = 0; i < trackArr.length; i++) {
                        if (trackArr[i] == null)
                            continue;
                        if (trackArr[i].pending) {
                            trackArr[i].run();
                        }
                    }
                }
            }
        });
        soundPoolThread.setName("吉他播放线程");
        chordPlayThread.setName("其他音频播放线程");
        soundPoolThread.start();
        chordPlayThread.start();
    }

    /**
     * Clears strum and trigger state and points timelineIndex at the first note with string data;
     * startPlayback calls it before building a new PlaybackThread.
     */
    private void resetPlayback() {
        stopType = -1;
        firstTrackPlayer.reset();
        secondTrackPlayer.reset();
        thirdTrackPlayer.reset();
        timelineIndex = 0;
        trigger1Index = 0;
        lastHitIndex = -1;
        trigger1 = false;
        this.findPlayableIndex(timelineIndex);
    }

    /**
     * startIndex is a position in noteMap, not a tick. The method loads currentType and
     * currentTick for that note and moves forward past notes without string data; with lengths 8
     * and 4 and an empty first note, startIndex 0 ends at 1 with currentTick 8.
     */
    private boolean findPlayableIndex(int startIndex) {
        try {
            if (startIndex >= noteMap.size()) {
                return false;
            }
            int chordIndex, noteIndex;
            chordIndex = noteMap.valueAt(startIndex) / 100;
            noteIndex = noteMap.valueAt(startIndex) % 100;
            ChordStyle style = chordScore.chordStyles2.get(chordIndex);
            char[] chord = style.stringData.get(noteIndex);
            // 取出下拨或上拨属性并记录
            currentType = style.upOrDown.get(noteIndex) / 100;
            // 记录当前的拍点
            currentTick = noteMap.keyAt(startIndex);

            // 跳过没有弦数据的音符
            while (chord == null || chord.length == 0 || chord[0] == '\0') {
                startIndex++;
                chordIndex = noteMap.valueAt(startIndex) / 100;
                noteIndex = noteMap.valueAt(startIndex) % 100;
                style = chordScore.chordStyles2.get(chordIndex);
                chord = style.stringData.get(noteIndex);
                currentType = style.upOrDown.get(noteIndex) / 100;
                currentTick = noteMap.keyAt(startIndex);
            }
            this.timelineIndex = startIndex;
            return true;
        } catch (Exception ex) {
        }
        // Any exception in the lookups, such as running past the last note while skipping, lands
        // here with false; timelineIndex is unchanged but currentType and currentTick may already
        // have moved.
        return false;
    }

    /**
     * Used by boss mode 1. lastEnd starts as the length of the note before startIndex, and each
     * step adds the length of the note just passed. The loop stops on a note with string data once
     * at least 16 ticks have gathered, so lengths 8, 4, 4 reach 16 on the third step. At the last
     * note it gives false with timelineIndex unchanged, like findPlayableIndex.
     */
    private boolean advanceToPhraseStart(int startIndex) {
        int chordIndex, noteIndex;
        int lastEnd = 0;
        if (startIndex < noteMap.size()) {
            chordIndex = noteMap.valueAt(startIndex) / 100;
            noteIndex = noteMap.valueAt(startIndex) % 100;
            ArrayList<ChordStyle> styles = this.songLoader.getChordScore().chordStyles2;
            if (startIndex > 0) {
                lastEnd = styles.get(noteMap.valueAt(startIndex - 1) / 100).upOrDown
                        .get(noteMap.valueAt(startIndex - 1) % 100)
                        % 100;
            }
            ChordStyle style = chordScore.chordStyles2.get(chordIndex);
            char[] chord = style.stringData.get(noteIndex);
            currentType = style.upOrDown.get(noteIndex) / 100;
            currentTick = noteMap.keyAt(startIndex);

            // 跳过空音符，直到累计时长至少 16 拍
            while ((chord == null || chord.length == 0 || chord[0] == '\0')
                    || lastEnd < 16) {
                if (startIndex + 1 >= noteMap.size()) {
                    return false;
                }
                startIndex++;
                chordIndex = noteMap.valueAt(startIndex) / 100;
                noteIndex = noteMap.valueAt(startIndex) % 100;
                style = chordScore.chordStyles2.get(chordIndex);
                chord = style.stringData.get(noteIndex);
                currentType = style.upOrDown.get(noteIndex) / 100;
                currentTick = noteMap.keyAt(startIndex);
                lastEnd += styles.get(noteMap.valueAt(startIndex - 1) / 100).upOrDown
                        .get(noteMap.valueAt(startIndex - 1) % 100) % 100;
            }

            this.timelineIndex = startIndex;
            return true;
        }
        return false;
    }

    /**
     * Strum type of the note the clock is waiting at; advance compares it with stopType.
     */
    int currentType;
    /**
     * Start tick of that note; advance returns at once until songTick reaches it.
     */
    int currentTick = 0;
    /**
     * noteMap position of the current note.
     */
    int timelineIndex = 0;
    /**
     * Index into timeline.notes of the note being scored in mode 3.
     */
    private int trigger1Index = 0;
    /**
     * Last scored note that a checked tick came within 3 ticks of.
     */
    private int lastHitIndex = -1;
    private boolean trigger1 = false;

    /**
     * A match needs a waiting strum and a note type of 2, equal to stopType, or stopType plus 3;
     * for note type 4, stopType 1 matches. Every call consumes a waiting strum, matched or not.
     */
    private boolean consumeTypeMatch(int type) {
        if (this.stopType != -1 && (type == 2 || this.stopType == type
                || this.stopType == type - 3)) {
            this.stopType = -1;
            return true;
        }

        if (this.stopType != -1) {
            this.stopType = -1;
        }
        return false;
    }

    /**
     * Mode 3 scoring, called once per new songTick. While the tick is inside the current note's
     * window a matching strum queues that note's chord and scores it; once the tick reaches the
     * window end the note is skipped unscored.
     */
    private void checkTriggers(int tick) {
        if (this.bossMode != 3) {
            return;
        }

        if (this.trigger1Index >= timeline.notes.size()) {
            return;

        }
        NoteTimeline.Note lastNote = timeline.notes.get(trigger1Index);
        int winStart = lastNote.window[0];
        int winEnd = lastNote.window[1];

        if (winStart <= tick && tick < winEnd) {
            // Phase 1: 在[winStart, winEnd)的时间范围内
            if (lastHitIndex != trigger1Index) {
                //现在的tick是否接近当前音符
                if (Math.abs(tick - lastNote.tick) < 4) {
                    lastHitIndex = trigger1Index;
                }
            }
            trigger1 = false;
            // Without a waiting strum this returns false and the note stays current until its
            // window ends.
            if (consumeTypeMatch(lastNote.type)) {
                // If the previous chord is still pending, the strum still scores but no chord is
                // queued.
                if (!pending && (chordPlayer != null)) {
                    chordIndex2 = lastNote.sourceIndex[0];
                    noteIndex2 = lastNote.sourceIndex[1];
                    pending = true;

                }
                // 若监听到Note就步进
                trigger1Index++;
                trigger1 = true;
                if (scoreListener != null) {
                    // The score drops by 100 per tick of distance: an exact hit gives 500, and 2
                    // ticks early or late gives 300.
                    scoreListener.onScore((5 - Math.abs(tick - lastNote.tick)) * 100);
                }
                Log.d("trigger-1", "ok");
            }
        } else if (tick >= winEnd) {
            // Phase 2: 错过判定时机，跳到下一个音符
            trigger1 = false;
            trigger1Index++;
            Log.d("trigger-1", "failed");

        }
    }

    /**
     * Returns false while a PlaybackThread is alive. Otherwise takes a fresh chordScore first,
     * because resetPlayback and the thread constructor both read it.
     */
    public boolean startPlayback() {
        if (playbackThread != null && playbackThread.isAlive()) {
            return false;
        }
        restart = false;
        startThreads();
        chordScore = songLoader.getChordScore();
        resetPlayback();
        playbackThread = new PlaybackThread();
        playbackThread.setPriority(Thread.MAX_PRIORITY);
        playbackThread.setName("自由弹唱线程");
        playbackThread.start();
        return true;
    }

    /**
     * Needs a PlaybackThread from startPlayback; ignored while seeking so the request from
     * requestSeek stays set until handleSeek runs.
     */
    public void setRestartRequested(boolean enabled) {
        if (!((PlaybackThread) this.playbackThread).seeking) {
            this.restart = enabled;
        }
    }

    /**
     * The loop in run ends on its next pass, or inside advance's wait, and the listener then gets
     * state 1.
     */
    public void stopPlayback() {
        ((PlaybackThread) this.playbackThread).playing = false;
    }

    /**
     * Walks every note of every style in order, storing its start tick with chord * 100 + note and
     * adding the note length; lengths 8, 8 in style 0 then style 1 give 0 to 0, 8 to 1, 16 to 100.
     * The split by 100 only works while a style has fewer than 100 notes.
     */
    public void setSongLoader(Score songLoader) {
        this.songLoader = songLoader;
        noteMap.clear();
        ArrayList<ChordStyle> styles = songLoader.getChordScore().chordStyles2;
        int tick = 0;
        for (int i = 0; i < styles.size(); i++) {
            for (int j = 0; j < styles.get(i).upOrDown.size(); j++) {
                noteMap.put(tick, i * 100 + j);
                tick += styles.get(i).upOrDown.get(j) % 100;
            }
        }
        timeline.buildTimeline(styles);
    }

    /**
     * A non-null player fills trackArr and enables the track, using ticks from that player's own
     * score; null only disables the track and leaves its old slot in trackArr.
     */
    public void setFirstPlayer(SoundPoolPlayer player) {
        this.firstSoundPoolPlayer = player;
        if (player != null) {
            firstTrackPlayer.setSongData(player.getSongLoader().getChordScore());
            enableFirstTrack = true;
            trackArr[0] = firstTrackPlayer;
        } else {
            enableFirstTrack = false;
        }
    }

    public void setSecondPlayer(SoundPoolPlayer player) {
        this.secondSoundPoolPlayer = player;
        if (player != null) {
            secondTrackPlayer.setSongData(player.getSongLoader().getChordScore());
            enableSecondTrack = true;
            trackArr[1] = secondTrackPlayer;
        } else {
            enableSecondTrack = false;
        }
    }

    public void setThirdPlayer(SoundPoolPlayer player) {
        this.thirdSoundPoolPlayer = player;
        if (player != null) {
            thirdTrackPlayer.setSongData(player.getSongLoader().getChordScore());
            enableThirdTrack = true;
            trackArr[2] = thirdTrackPlayer;
        } else {
            enableThirdTrack = false;
        }
    }

    /**
     * bar is a bar number; handleSeek restarts at tick bar * ticksPerBar. Needs a PlaybackThread
     * from startPlayback.
     */
    public void seekTo(int bar) {
        ((PlaybackThread) playbackThread).requestSeek(bar);
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public void setChordPlayer(ChordPlayer chordPlayer) {
        this.chordPlayer = chordPlayer;
    }

    /**
     * Reports a strum; the value stays until advance or consumeTypeMatch reads it.
     */
    public void setStopType(int stopType) {
        this.stopType = stopType;
    }

    public void setNoPause(boolean noPause) {
        this.noPause = noPause;
    }

    public boolean isFirstTrackEnabled() {
        return enableFirstTrack;
    }

    /**
     * Throws when no first sound player is set, whatever the value of enabled.
     */
    public void setFirstTrackEnabled(boolean enabled) throws Exception {
        if (firstSoundPoolPlayer == null) {
            throw new Exception("此歌曲不存在旋律");
        }
        this.enableFirstTrack = enabled;
    }

    public boolean isSecondTrackEnabled() {
        return enableSecondTrack;
    }

    public void setSecondTrackEnabled(boolean enabled) throws Exception {
        if (secondSoundPoolPlayer == null) {
            throw new Exception("此歌曲不存在旋鼓机");
        }
        this.enableSecondTrack = enabled;
    }

    public void setBossMode(int bossMode) {
        this.bossMode = bossMode;
    }

    /**
     * Clock of one playback session: the constructor resets every counter, and seeks are handled
     * inside run.
     */
    private class PlaybackThread extends Thread {

        int bpm;
        int timeSig;
        float beatMs;
        int ticksPerBar;
        // 播放开始的时间
        private long currentTPart;
        // 已播放的毫秒数
        long lastTick = 0L;
        /**
         * Current song position in ticks, rounded from lastTick.
         */
        int songTick = 0;
        /**
         * Lets run act once per new tick, even though it polls far more often.
         */
        int lastSongTick = -1;
        /**
         * Position within the bar, sent to onTick.
         */
        int currentBar = -1;
        /**
         * Next noteMap position that mode 2 steps to.
         */
        int tickIndexMapping = 0;
        int repeatWay = 16;
        int currentChord = 0;
        /**
         * Chord and note of the latest noteMap hit found in checkNotes.
         */
        int nextChord = -1;
        int nextNote = 0;
        /**
         * Set after each onTick report; in mode 0, advance's wait uses it once to move on to the
         * next chord when stuck on a chord's last note.
         */
        boolean pendingRepeat = false;
        int lastNoteIndex = -1;
        /**
         * Index in timeline.notes of the note advance waits at.
         */
        int timelineCursor = 0;
        int chordCount = 0;
        private int seekTargetBar = 0;
        private volatile boolean seeking = false;
        private volatile boolean playing = false;

        public PlaybackThread() {
            this.initVars();
        }

        private void initVars() {
            lastTick = 0;
            bpm = chordScore.getBpm();
            timeSig = chordScore.getType();
            // With bpm 120 and timeSig 44, beatMs is 60000 / 120 / (64 / 4) = 31.25 ms per tick,
            // and ticksPerBar below is 64 * 4 / 4 = 64.
            beatMs = 60000 / (float) bpm / (64 / (timeSig / 10));// 一个拍子多少毫秒
            songTick = 0;
            lastSongTick = -1;
            currentBar = -1;
            tickIndexMapping = 0;
            ticksPerBar = 64 * (timeSig % 10) / (timeSig / 10);// 一个乐句多少拍子
            repeatWay = 16;
            currentChord = 0;
            nextChord = -1;
            nextNote = 0;

            if (listener != null) {
                listener.onStateChanged(0);
            }

            // 播放开始的时间
            currentTPart = System.currentTimeMillis() - lastTick;
            pendingRepeat = false;
            lastNoteIndex = -1;
            timelineCursor = 0;
            chordCount = chordScore.chordStyles2.size();

        }

        /**
         * Returns 1 when playback stopped during the wait, 2 when a seek started, else 0. Before
         * currentTick it returns at once. At the note, with noPause it spins until stopType
         * matches currentType, then moves to the next note by bossMode.
         */
        private int advance() {
            if (currentChord == -1) {
                currentChord = 0;
            }
            if (songTick < currentTick) {
                return 0;
            }
            // 等待拨弦方向与当前音符匹配
            while (noPause) {
                // Reports the bar position only when it changes, so the spinning loop does not
                // flood the listener.
                if (currentBar != songTick % ticksPerBar) {
                    currentBar = songTick % ticksPerBar;
                    if (bossMode == 3) {
                        listener.onTick(nextChord, noteIndex2, currentBar);
                    } else {
                        listener.onTick(nextChord, nextNote, currentBar);
                    }
                }
                if (bossMode == 0 && pendingRepeat) {
                    pendingRepeat = false;
                    ArrayList<ChordStyle> styles = songLoader.getChordScore().chordStyles2;
                    // Only when the last note shown was the chord's last note does it step to the
                    // next chord and reset the bar; -2 tells the listener the chord changed.
                    if ((currentChord < styles.size())
                            && (nextNote + 1 >= styles.get(currentChord).stringData
                            .size())) {
                        if (nextChord < styles.size()) {
                            currentChord = ++nextChord;
                            currentBar = 0;
                            noteIndex2 = 0;
                            listener.onTick(nextChord, -2, currentBar);
                        }
                    }
                }
                if ((stopType != -1) && ((currentType == 2)
                        || (stopType == currentType) ||
                        (stopType == currentType - 3))) {
                    stopType = -1;
                    break;
                }
                // Pins the clock: run computes lastTick as now minus currentTPart, and that stays
                // fixed while this loop spins.
                currentTPart = System.currentTimeMillis() - lastTick;
                if (!playing) {
                    return 1;
                }
                if (seeking) {
                    return 2;
                }
            }
            switch (bossMode) {
                case 0:
                case 2:
                case 3:
                    timelineCursor++;
                    // When no notes remain it returns 0 and leaves currentTick where it was.
                    if (timelineCursor >= timeline.notes.size()) {
                        return 0;
                    }
                    NoteTimeline.Note n = timeline.notes.get(timelineCursor);
                    currentTick = n.tick;
                    currentType = n.type;
                    timelineIndex = n.keyIndex;
                    break;
                case 1:
                    // Jumps to the next note that starts after at least 16 ticks; on a false
                    // result the old note stays current.
                    advanceToPhraseStart(timelineIndex + 1);
                    break;

            }
            return 0;
        }

        /**
         * Negative bars clamp to 0. While the thread runs, startPlayback returns false and run
         * sees restart on its next pass and calls handleSeek.
         */
        public void requestSeek(int bar) {
            if (bar < 0) {
                bar = 0;
            }
            restart = true;
            this.seeking = true;
            this.seekTargetBar = bar;
            startPlayback();
        }

        /**
         * Moves the clock to bar seekTargetBar: with ticksPerBar 64 and beatMs 31.25, bar 3 gives
         * songTick 192 and lastTick 6000. currentTPart is reset last so the clock resumes from
         * lastTick.
         */
        private void handleSeek() {
            if (seeking) {
                currentBar = 0;
                //清除停顿标志
                stopType = -1;
                // 还原触发
                trigger1Index = 0;
                lastHitIndex = -1;
                trigger1 = false;
                // 重置
                currentChord = seekTargetBar;
                songTick = ticksPerBar * currentChord;
                lastTick = (long) (songTick * beatMs + 0.5f);
                pendingRepeat = false;
                // 更新advance游标
                timelineCursor = timeline.notes.size() - 1;
                trigger1Index = timelineCursor;
                noteIndex2 = 0;
                NoteTimeline.Note ln = timeline.notes.get(timelineCursor);
                currentTick = ln.tick;
                currentType = ln.type;
                timelineIndex = ln.keyIndex;
                for (int i = 0; i < timeline.notes.size(); i++) {
                    NoteTimeline.Note n = timeline.notes.get(i);
                    if (n.tick < songTick) {
                        continue;
                    }
                    timelineCursor = i;
                    trigger1Index = timelineCursor;
                    currentTick = n.tick;
                    currentType = n.type;
                    timelineIndex = n.keyIndex;
                    break;
                }
                tickIndexMapping = 0;
                tickIndexMapping = 0;
                // Stops at the first noteMap key not before songTick, for mode 2 stepping.
                while ((tickIndexMapping < noteMap.size())
                        && (noteMap.keyAt(tickIndexMapping) < songTick)) {
                    tickIndexMapping++;
                }

                if (bossMode == 3) {
                    listener.onTick(currentChord, -2, currentBar);
                } else {
                    listener.onTick(currentChord, -2, currentBar);
                }
                // Clearing both flags ends the seek; run would otherwise call handleSeek again.
                seeking = false;
                restart = false;
                currentTPart = System.currentTimeMillis() - lastTick;
                return;
            }
        }

        /**
         * Queues every voice with a note starting exactly on songTick: second track, guitar, first
         * track, third track. A voice that is still pending misses this tick rather than queueing
         * twice. In mode 3 the guitar is left to checkTriggers, but nextChord and nextNote still
         * update for display.
         */
        private void checkNotes() {
            if (enableSecondTrack && !secondTrackPlayer.pending
                    && secondSoundPoolPlayer != null) {
                if (secondTrackPlayer.checkTick(songTick)) {
                    secondTrackPlayer.pending = true;
                }
            }
            if (noteMap.indexOfKey(songTick) >= 0) {

                nextChord = noteMap.get(songTick) / 100;
                nextNote = noteMap.get(songTick) % 100;
                if (!pending && chordPlayer != null) {
                    if (bossMode != 3) {
                        chordIndex2 = nextChord;
                        noteIndex2 = nextNote;
                        pending = true;
                    }
                }
            }
            if (enableFirstTrack && !firstTrackPlayer.pending
                    && firstSoundPoolPlayer != null) {
                if (firstTrackPlayer.checkTick(songTick)) {
                    firstTrackPlayer.pending = true;
                }
            }
            if (enableThirdTrack && !thirdTrackPlayer.pending
                    && thirdSoundPoolPlayer != null) {
                if (thirdTrackPlayer.checkTick(songTick)) {
                    thirdTrackPlayer.pending = true;
                }
            }

        }

        /**
         * Each pass recomputes elapsed time, and work happens only on a new songTick: scoring, the
         * strum wait, voice triggers, the bar update and a listener report, in that order.
         */
        @Override
        public void run() {
            playing = true;
            NoteTimeline.Note n = timeline.notes.get(timelineCursor);
            currentTick = n.tick;
            currentType = n.type;

            timelineIndex = n.keyIndex;

            while (playing) {

                if (restart) {
                    currentTPart = System.currentTimeMillis() - lastTick;
                    this.handleSeek();
                    continue;
                }
                if (this.lastNoteIndex != this.nextNote) {
                    lastNoteIndex = nextNote;
                    Log.d("SongAutoPlay", "next type:" + currentType);

                }

                // Elapsed milliseconds since the clock start, capped at 600000.
                lastTick = System.currentTimeMillis() - currentTPart;
                if (lastTick > 600000L) {
                    lastTick = 600000L;
                }
                // 模式2，按照节奏点引导
                if (bossMode == 2) {
                    if (noPause) {
                        // 按音符时间点逐个推进
                        if (tickIndexMapping < noteMap.size()) {
                            // Mode 2 with noPause jumps songTick to the next note start on each
                            // pass and rewrites currentTPart to match, so ticks between notes are
                            // skipped; after the last key songTick stays at lastSongTick and
                            // nothing new fires.
                            songTick = noteMap.keyAt(tickIndexMapping++);
                            currentTPart = (long) (System
                                    .currentTimeMillis() - songTick * beatMs + 0.5f);
                        } else {
                            songTick = lastSongTick;
                        }

                    } else {
                        songTick = (int) (lastTick / beatMs + 0.5f);
                    }
                } else {
                    // Rounds to the nearest tick: 100 ms at 31.25 ms per tick gives 3.2 + 0.5,
                    // which truncates to 3.
                    songTick = (int) (lastTick / beatMs + 0.5f);
                }
                if (lastSongTick != songTick) {
                    lastSongTick = songTick;
                    checkTriggers(songTick);
                    int adv = advance();
                    if (adv == 1) {
                        break;
                    } else if (adv == 2) {
                        // Skips the rest so the next pass handles restart first.
                        continue;
                    }
                    this.checkNotes();

                    // A new chord from checkNotes resets the bar position and the guitar note
                    // index.
                    if (currentChord != nextChord) {

                        currentChord = nextChord;
                        currentBar = 0;
                        noteIndex2 = 0;
                    } else {
                        // On the last chord, the bar position stops updating once it reaches 63.
                        if ((currentChord >= chordCount - 1)
                                && (currentBar >= 63)) {
                            // 最后一个和弦的末尾保持不动
                        } else {
                            currentBar = songTick % ticksPerBar;
                        }
                    }
                    if (listener != null) {
                        // 添加标志
                        pendingRepeat = true;
                        if (bossMode == 3) {

                            listener.onTick(nextChord, noteIndex2, currentBar);
                        } else {

                            listener.onTick(nextChord, nextNote, currentBar);
                        }
                    }
                }
            }
            if (listener != null) {
                listener.onStateChanged(1);
            }
        }
    }
}
