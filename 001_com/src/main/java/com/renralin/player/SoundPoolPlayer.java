/*
 * Plays one track's chords through an Android SoundPool. loadSong parses a score, gathers each
 * distinct key in its string data, and loads one sample per key from a folder chosen by soundType;
 * playChord then starts one stream per key. Each reload pauses, waits for a running playChord to
 * finish, releases the pool and builds a new one, so setSoundType and setDrumIndex must come
 * before loadSong to take effect.
 */
package com.renralin.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.renralin.song.ChordScore;
import com.renralin.song.ChordScore.ChordStyle;
import com.renralin.song.Score;
import com.renralin.util.MusicNotes;
import com.renralin.util.StoragePaths;

import java.io.FileInputStream;
import java.util.ArrayList;

public class SoundPoolPlayer {
	private final Context context;
	private final Score songLoader;
	private SoundPool soundPool;
	private SparseIntArray soundIds;
	/**
	 * Added to each key when building sample file names, taken from the loaded score.
	 */
	private int offset = 0;
	private SparseBooleanArray activeKeys = new SparseBooleanArray();
	/**
	 * Slot i holds the stream of note i of the latest chord, for up to six notes.
	 */
	private int[] playingStreams = new int[6];
	private float volume = 1f;
	private boolean paused = false;
	private ArrayList<ChordStyle> styles;
	private int soundType = 1;
	private int drumIndex = 0;
	/**
	 * True while playChord is inside its loop; stopPlayback spins until it drops.
	 */
	private volatile boolean busy = false;

	public SoundPoolPlayer(Context context) {
		super();
		this.context = context;
		soundIds = new SparseIntArray();
		songLoader = new Score();

	}

	public void loadSong(String path) throws Exception {
		getSongLoader().setParseMode(Score.PARSE_MODE);
		FileInputStream fis = new FileInputStream(path);
		getSongLoader().load(fis);
		offset = this.songLoader.getOffset();
		collectKeys();
	}

	// 循环复制已有的和弦样式，直到数量达到 targetLen
	public void loadSongPadded(String path, int targetLen) throws Exception {
		loadSong(path);
		ChordScore score = songLoader.getChordScore();
		int currentLen = score.chordStyles2.size();
		int additional = targetLen - currentLen;
		int index = 0;
		// With 3 styles and targetLen 7, styles 0, 1, 2 and 0 are appended as the same objects, so
		// the keys already collected still cover them; a targetLen at or below the size adds
		// nothing.
		for (int i = 0; i < additional; i++) {
			ChordStyle s = score.chordStyles2.get(index);
			score.chordStyles2.add(s);
			index++;
			index %= currentLen;
		}
	}

	private void collectKeys() {
		stopPlayback();
		this.styles = this.getSongLoader().getChordScore().chordStyles2;
		for (int i = 0; i < this.styles.size(); i++) {
			ChordStyle cs = this.styles.get(i);
			for (int j = 0; j < cs.stringData.size(); j++) {
				char[] n = cs.stringData.get(j);
				for (int k = 0; k < n.length; k++) {
					addKey(n[k]);
				}
			}
		}
		startPlayback();
	}

	private void addKey(int k) {
		if (this.activeKeys.indexOfKey(k) >= 0) {
			return;
		}
		activeKeys.put(k, true);
	}

	private void loadSounds() {

		if (soundType == 2) {
			// 鼓点只要5个音轨
			soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		} else {
			// The drum branch gets 5 streams and every other sound type gets 6.
			soundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
		}

		for (int i = 0; i < activeKeys.size(); i++) {
			int k = activeKeys.keyAt(i);
			int soundId = 0;

			// Type 0 names files by offset + key; types 1 and 2 split the key into hundreds and
			// remainder and add offset to the remainder; any other type uses electric guitar
			// names.
			if (soundType == 0) {
				soundId = soundPool.load(
						StoragePaths.getRootDir() + "/sound/"
								+ (offset + k) + ".OGG", 1);
			} else if (soundType == 1) {
				soundId = soundPool.load(
						StoragePaths.getRootDir() + "/PianoSound/"
								+ MusicNotes.pianoFileName(k / 100, (k % 100) + offset) + ".ogg",
						1);
			} else if (soundType == 2) {
				// 鼓点
				soundId = soundPool.load(StoragePaths.getRootDir() +
						"/Drum/" + StoragePaths.DRUM_KITS[drumIndex] +
						"/"
						+ MusicNotes.drumFileName(k / 100, (k % 100) + offset)
						+ ".OGG", 1);
			} else {
				// 电吉他
				soundId = soundPool.load(StoragePaths.getRootDir() +
						"/ElectricGuitarSound/"
						+ MusicNotes.guitarFileName(offset + k), 1);
			}

			this.soundIds.put(k, soundId);
		}
	}

	private void releaseResources() {
		if (this.soundIds != null) {
			this.soundIds.clear();
		}

		if (this.activeKeys != null) {
			this.activeKeys.clear();
		}

		if (this.playingStreams != null) {
			for (int i = 0; i < playingStreams.length; i++) {
				playingStreams[i] = 0;
			}
		}

		if (soundPool != null) {
			soundPool.release();
		}

		this.paused = false;
		this.styles = null;
		System.gc();
	}

	/**
	 * Sets paused so new playChord calls return, sleeps 100 ms, then spins until a playChord
	 * already in its loop clears busy, and only then releases the pool.
	 */
	public void stopPlayback() {
		paused = true;
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		while (busy) {
			// 等待忙碌完毕
		}
		releaseResources();
	}

	public void startPlayback() {
		loadSounds();
		this.paused = false;
	}

	public void playChord(char[] notes) {
		if (paused) {
			return;
		}
		busy = true;
		for (int i = 0; i < notes.length; i++) {
			int key = notes[i];
			playingStreams[i] = playKey(key);
		}
		busy = false;
	}

	public void stopStreams(int[] streams) {
		for (int i : streams) {
			soundPool.stop(i);
		}
	}

	/**
	 * Returns the stream id, or 0 for a key without a loaded sample.
	 */
	private int playKey(int key) {
		// 按键 700 暂停所有声音，其余按键恢复
		if (key == 700) {
			this.soundPool.autoPause();
		} else {
			this.soundPool.autoResume();
		}

		int soundId = this.soundIds.get(key);
		if (soundId != 0) {
			return this.soundPool.play(soundId, volume, volume, 1, 0, 1f);
		}
		return 0;
	}

	public void dispose() {
		releaseResources();
		soundIds = null;
		activeKeys = null;
		playingStreams = null;
	}

	public void setVolume(int volume) {
		// Scales 0 to 100 into 0 to 1; 50 gives 0.5 on both channels.
		this.volume = volume / 100f;
	}

	public void setSoundType(int type) {
		soundType = type;
	}

	public Score getSongLoader() {
		return songLoader;
	}

	public void setDrumIndex(int i) {
		drumIndex = i;
	}

	public int[] getPlayingStreams() {
		return this.playingStreams;
	}
}
