/*
 * Reads a song file into lines, then parses them in one pass into a fresh header ChordScore, a
 * chord-name table and optional info rows. Only after every check passes (required header values,
 * at least one bar, each bar's length against the time signature) does it swap in the new
 * chordScore, songInfo, keyMap and offset. Errors are built by error(), which prefixes the current
 * lineNo. setParseMode has to be called before load, since it changes which statements are
 * allowed.
 */
package com.renralin.song;

import android.util.SparseIntArray;

import com.renralin.song.ChordScore.ChordStyle;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Loads one song file: the chord score X.fj (default mode) or a track X.jp (piano), X.drum and
 * &lt;name&gt;.ffj (drums), X.egt (electric guitar) in PARSE_MODE.
 *
 * <pre>
 * Format: plain text (GBK, like the .txt/.txt2 beside it), one statement per line. Blank lines and
 * lines starting with '#' are skipped; words are separated by blanks.
 *
 *   bpm 90               beats per minute                                 (.fj: required)
 *   type 44              time signature, 10 * denominator + numerator:
 *                        44 = 4/4, 43 = 3/4, 86 = 6/8                    (.fj: required)
 *   drum 10              drum type: tens = StoragePaths.drumNames index,
 *                        ones = StoragePaths.DRUM_KITS index              (default 0)
 *   instrument 0         0 guitar, 2, 3, 4 ukulele                         (default 0)
 *   timemodel 0          0 arrows, 1 arrows with note lengths              (default 0)
 *   notewidth 8          display cells per whole note: 8, 16, 32 or 64     (default 8)
 *   offset 0             transpose added to the keys by the track player   (default 0)
 *   chord C 402 300 201 100   (.fj only) names a set of keys
 *   info 032 032        (tracks only) one row of getSongInfo(): one note per chord name of the
 *                        matching .txt2 row, giving its length; without info rows
 *                        getSongInfo() is getChordScore()
 *   bar 016:C 108:C 016  one section; its notes in order
 *
 * A note is upOrDown[:keys]. upOrDown = type * 100 + length: the length is in ticks, 64 to a whole
 * note (quarter 16, eighth 8), 1 to 99; the type is the strum: 0 down, 1 up, 2 either, 3 to 5 the
 * muted forms of 0 to 2. keys = key,key,... (at most 6), each hi * 100 + lo, 1 to 65535: guitar
 * string * 100 + fret, piano octave * 100 + semitone (0 = C), drum pad number; 700 stops all
 * sounds. In a .fj the keys may be a chord name instead. A note without keys is a rest. When the
 * type is known the lengths of each bar add up to 64 * numerator / denominator.
 * </pre>
 */
public class Score {
	/**
	 * Track mode: info rows are allowed, chord definitions are refused, keys must be numbers, and
	 * bpm and type are optional.
	 */
	public static final int PARSE_MODE = 1;

	/**
	 * Any value other than PARSE_MODE gives the chord score rules.
	 */
	private int parseMode = 0;
	private ChordScore chordScore;
	private ChordScore songInfo;
	private SparseIntArray keyMap = new SparseIntArray();
	private int offset = 0;

	// 解析中的临时数据
	private ChordScore header;
	/**
	 * Filled by chord lines and read by later bar lines in the same pass, so a chord has to be
	 * defined above the bars that use it.
	 */
	private HashMap<String, char[]> chords = new HashMap<>();
	/**
	 * 1-based line for error messages; set to 0 for whole-file errors after the loop, then to a
	 * bar's line when that bar has the wrong length.
	 */
	private int lineNo;

	public Score() {
	}

	public void setParseMode(int mode) {
		parseMode = mode;
	}

	public void load(String path) throws Exception {
		load(new FileInputStream(path));
	}

	/**
	 * Reads the whole stream and closes it. On an error the previously loaded song is kept and the
	 * message names the line.
	 */
	public void load(InputStream is) throws Exception {
		ArrayList<String> lines = new ArrayList<>();
		try {
			// All lines are read first, so the stream is already closed when parsing starts.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "GBK"));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} finally {
			is.close();
		}

		// Reset here because a previous failed load may have left them partly filled.
		header = new ChordScore();
		chords.clear();
		ArrayList<ChordStyle> infoRows = new ArrayList<>();
		ArrayList<Integer> barLines = new ArrayList<>();
		int newOffset = 0;
		for (lineNo = 1; lineNo <= lines.size(); lineNo++) {
			String line = lines.get(lineNo - 1).trim();
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			// The line is trimmed, so words[0] is the statement name and never an empty string.
			String[] words = line.split("\\s+");
			String word = words[0];
			if (word.equals("bar")) {
				header.chordStyles2.add(parseNotes(words));
				barLines.add(lineNo);
			} else if (word.equals("info")) {
				if (parseMode != PARSE_MODE) {
					throw error("info 只用于音轨文件");
				}
				infoRows.add(parseNotes(words));
			} else if (word.equals("chord")) {
				if (parseMode == PARSE_MODE) {
					throw error("音轨文件不能定义和弦");
				}
				if (words.length < 3 || isNumber(words[1])) {
					throw error("和弦定义应为 chord 名称 按键...");
				}
				if (chords.containsKey(words[1])) {
					throw error("和弦 " + words[1] + " 重复定义");
				}
				StringBuilder keys = new StringBuilder();
				for (int i = 2; i < words.length; i++) {
					keys.append(i > 2 ? "," : "").append(words[i]);
				}
				chords.put(words[1], parseKeys(keys.toString()));
			} else if (!" bpm type drum instrument timemodel notewidth offset ".contains(" " + word + " ")) {
				throw error("无法识别：" + line);
			} else if (words.length != 2 || !isNumber(words[1].startsWith("-") ? words[1].substring(1) : words[1])
					|| words[1].length() > 9) {
				throw error(word + " 后应为一个整数");
			} else {
				int value = Integer.parseInt(words[1]);
				// A value outside its range falls through to the last else and is reported as
				// invalid, for example bpm 0 or notewidth 12.
				if (word.equals("bpm") && value > 0 && value < 1000) {
					header.bpm = value;
				} else if (word.equals("type") && isTimeSignature(value)) {
					header.type = value;
				} else if (word.equals("drum") && value >= 0 && value < 100) {
					header.drumType = value;
				} else if (word.equals("instrument") && value >= 0) {
					header.instrumentType = value;
				} else if (word.equals("timemodel") && value >= 0) {
					header.timeModel = value;
				} else if (word.equals("notewidth") && (value == 8 || value == 16 || value == 32 || value == 64)) {
					header.noteWidth = value;
				} else if (word.equals("offset")) {
					// Any integer, negative included, is taken; a repeated header line overwrites
					// the earlier one, as with the other words.
					newOffset = value;
				} else {
					throw error(word + " " + value + " 无效");
				}
			}
		}

		lineNo = 0;
		// Tracks may leave out bpm and type; a chord score may not.
		if (parseMode != PARSE_MODE && header.bpm == 0) {
			throw error("缺少 bpm");
		}
		if (parseMode != PARSE_MODE && header.type == 0) {
			throw error("缺少 type（拍号）");
		}
		if (header.chordStyles2.size() == 0) {
			throw error("没有小节");
		}
		if (header.type != 0) {
			// 每小节的长度：4/4 为 64，3/4 为 48
			int ticksPerBar = 64 * (header.type % 10) / (header.type / 10);
			for (int i = 0; i < header.chordStyles2.size(); i++) {
				int length = 0;
				for (int v : header.chordStyles2.get(i).upOrDown) {
					// v % 100 strips the strum type and leaves the length: 108 adds 8.
					length += v % 100;
				}
				if (length != ticksPerBar) {
					// Points the error at the bar's own line, which was recorded when the bar was
					// parsed.
					lineNo = barLines.get(i);
					throw error("小节长度 " + length + "，拍号 " + header.type + " 应为 " + ticksPerBar);
				}
			}
		}

		// Counts key uses over the bars only; info rows are not counted.
		SparseIntArray keys = new SparseIntArray();
		for (ChordStyle style : header.chordStyles2) {
			for (char[] note : style.stringData) {
				for (char k : note) {
					// 700 只是停止命令，没有音源
					if (k != 700) {
						// get returns 0 for an unseen key, so each count starts at 1.
						keys.put(k, keys.get(k) + 1);
					}
				}
			}
		}

		chordScore = header;
		// songInfo copies the header values but not the bars; without info rows it is the same
		// object as chordScore.
		if (infoRows.size() > 0) {
			songInfo = new ChordScore();
			songInfo.bpm = header.bpm;
			songInfo.type = header.type;
			songInfo.drumType = header.drumType;
			songInfo.instrumentType = header.instrumentType;
			songInfo.timeModel = header.timeModel;
			songInfo.noteWidth = header.noteWidth;
			songInfo.chordStyles2 = infoRows;
		} else {
			songInfo = header;
		}
		keyMap = keys;
		offset = newOffset;
		// After a failure header keeps its partial data until the next load resets it.
		header = null;
		chords.clear();
	}

	private ChordStyle parseNotes(String[] words) throws Exception {
		ChordStyle style = new ChordStyle();
		// words[0] is "bar" or "info", so 2 to 100 words means 1 to 99 notes.
		if (words.length < 2 || words.length > 100) {
			throw error("每小节应有 1 到 99 个音符");
		}
		for (int i = 1; i < words.length; i++) {
			String note = words[i];
			int colon = note.indexOf(':');
			String value = colon < 0 ? note : note.substring(0, colon);
			// At most 3 digits keeps upOrDown within 0 to 999 before the range check.
			if (!isNumber(value) || value.length() > 3) {
				throw error("音符 " + note + " 无效");
			}
			int upOrDown = Integer.parseInt(value);
			// Lengths of 0 and types above 5 are refused, such as 100 and 612; 016 is a down note
			// of 16 ticks.
			if (upOrDown % 100 == 0 || upOrDown / 100 > 5) {
				throw error("音符 " + note + " 无效：应为 类型*100+长度，长度 1-99，类型 0-5");
			}
			char[] keys = new char[0];
			if (colon >= 0) {
				String name = note.substring(colon + 1);
				// A defined chord name wins even when it looks like a number, and its stored array
				// is shared by every note that uses the name.
				if (chords.containsKey(name)) {
					keys = chords.get(name);
				} else if (parseMode != PARSE_MODE && !isNumber(name.replace(",", ""))) {
					throw error("和弦 " + name + " 未定义");
				} else {
					keys = parseKeys(name);
				}
			}
			style.upOrDown.add(upOrDown);
			style.stringData.add(keys);
		}
		return style;
	}

	private char[] parseKeys(String text) throws Exception {
		// Limit -1 keeps empty parts, so "1,,2" or a trailing comma fails the number check instead
		// of being dropped.
		String[] parts = text.split(",", -1);
		if (parts.length > 6) {
			throw error("一个音符最多 6 个按键：" + text);
		}
		char[] keys = new char[parts.length];
		for (int i = 0; i < parts.length; i++) {
			// The length check runs before parseInt so a long digit string cannot overflow; 65535
			// is the largest value a char holds.
			if (!isNumber(parts[i]) || parts[i].length() > 5 || Integer.parseInt(parts[i]) == 0
					|| Integer.parseInt(parts[i]) > 65535) {
				throw error("按键 " + text + " 无效");
			}
			keys[i] = (char) Integer.parseInt(parts[i]);
		}
		return keys;
	}

	/**
	 * Digits only: an empty string, a sign or a space gives false.
	 */
	private static boolean isNumber(String s) {
		if (s.length() == 0) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) < '0' || s.charAt(i) > '9') {
				return false;
			}
		}
		return true;
	}

	// 分母须能整除 64：1、2、4、8、16；分子 1 到 9
	private static boolean isTimeSignature(int type) {
		// 44 and 45 pass, 34 fails because 3 is not an allowed denominator, and 40 fails for its
		// zero numerator.
		int denominator = type / 10;
		int numerator = type % 10;
		return numerator > 0 && (denominator == 1 || denominator == 2 || denominator == 4
				|| denominator == 8 || denominator == 16);
	}

	// lineNo 为 0 时是整个文件的错误
	private Exception error(String message) {
		return new Exception((lineNo > 0 ? "曲谱第 " + lineNo + " 行有误：" : "曲谱有误：") + message);
	}

	public int getOffset() {
		return offset;
	}

	public ChordScore getChordScore() {
		return chordScore;
	}

	/**
	 * The header of the file, with its info rows as sections when it has any.
	 */
	public ChordScore getSongInfo() {
		return songInfo;
	}

	/**
	 * For ChordPlayer.songData: the song, whose tempo times the strums.
	 */
	public ChordScore getSongData() {
		return chordScore;
	}

	/**
	 * For ChordPlayer.setChordData: the sections, whose largest note sizes the sound pool.
	 */
	public ArrayList<ChordStyle> getChordData() {
		// Needs a successful load first; until then chordScore is null.
		return chordScore.chordStyles2;
	}

	/**
	 * Every key the song sounds (700 excluded), mapped to the number of notes that use it.
	 */
	public SparseIntArray getKeyMap() {
		return keyMap;
	}
}
