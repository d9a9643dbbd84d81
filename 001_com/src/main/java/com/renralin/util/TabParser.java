/*
 * Parses a GBK-encoded text guitar tab and marks which lines hold chords. A line counts as a chord
 * line when it has only digits and whitespace and at least one digit; its digit runs become
 * tokens, stored with the display columns where they start, and each distinct token is also kept
 * once. Results live in public parallel lists: chordLineIndexes, tokenRows and offsetRows share
 * one index per chord line, while lineFlags has one entry per element of lines.
 */
package com.renralin.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class TabParser {
    private final Context context;
    public ArrayList<String> lines = new ArrayList<>();// 所有行存入[]
    // 和弦索引
    public ArrayList<Integer> chordLineIndexes = new ArrayList<>();// 和弦行索引[]
    /**
     * Each array here pairs element by element with the array at the same index in offsetRows.
     */
    public ArrayList<String[]> tokenRows = new ArrayList<>();// 和弦数据表[][]
    public ArrayList<Integer[]> offsetRows = new ArrayList<>();// 和弦偏移量[][]
    public ArrayList<String> uniqueTokens = new ArrayList<>();// 唯一和弦列表[]
    // 和弦行标志
    public boolean[] lineFlags;// 各行是否含有和弦
    // 工具
    StringBuffer tokenBuffer = new StringBuffer();
    /**
     * tokens and tokenOffsets are scratch output of isChordLine, refilled on every call, so an
     * instance can run only one parse at a time.
     */
    ArrayList<String> tokens = new ArrayList<>();
    ArrayList<Integer> tokenOffsets = new ArrayList<>();

    public TabParser(Context context) {
        this.context = context;
    }

    public void parse(InputStream is) throws Exception {
        // Results of any previous parse are cleared first, so one instance can be reused for
        // several files.
        reset();
        // 1 获取txt物理行数
        // 字符流 -> 字符流缓冲区 -> 按行读取字符串
        InputStreamReader inputStreamReader = new InputStreamReader(is, "GBK");
        BufferedReader reader = new BufferedReader(inputStreamReader);
        String line;
        while ((line = reader.readLine()) != null) {
            lines.add(line);
        }
        reader.close();
        inputStreamReader.close();
        // The caller's stream is closed here, after every line has been read into lines.
        is.close();

        // 2 逐行切割 分别得到得到和弦token
        lineFlags = new boolean[lines.size()];
        for (int row = 0; row < lines.size(); row++) {
            // 各行切分 isChordLine取得tokens
            if (isChordLine(lines.get(row))) {// 若本行为和弦行
                chordLineIndexes.add(row);
                // 装入和弦列表
                // 装入和弦列表时：将#移到字母后面，方便之后显示和弦图
                String[] _tokens = tokens.toArray(new String[tokens.size()]);
                for (int index = 0; index < _tokens.length; index++) {
                    if (_tokens[index].startsWith("#")) {// #C -> C#    # B -> B
                        if (_tokens[index].length() > 2) {
                            _tokens[index] = "" + _tokens[index].charAt(1) + _tokens[index].charAt(0) + _tokens[index].substring(2);
                        } else
                            _tokens[index] = "" + _tokens[index].charAt(1) + _tokens[index].charAt(0);
                    }
                    // Distinct tokens are collected in the order they first appear.
                    addUniqueToken(_tokens[index]);
                }
                tokenRows.add(_tokens);
                // offset
                Integer[] offsets = tokenOffsets.toArray(new Integer[tokenOffsets.size()]);
                offsetRows.add(offsets);
                // flag
                lineFlags[row] = true;
            } else lineFlags[row] = false;
        }
        // 3 未找到和弦行则报错
        if (tokenRows.size() == 0)
            throw new Exception("txt吉他谱不符合规范！");
    }

    /**
     * String分离成数字-->字母 | 空格 输出
     */
    private boolean isChordLine(String str) {
        // Splits str into runs of digits separated by spaces, ideographic spaces (U+3000) or tabs,
        // and returns false at the first other character. Offsets count display columns: a space
        // or a digit adds 1, an ideographic space 2 and a tab 8. For "1  23\t4" the tokens are 1,
        // 23 and 4 at offsets 0, 3 and 13. An empty or whitespace-only line returns false.
        tokenBuffer.delete(0, tokenBuffer.length());
        tokens.clear();
        tokenOffsets.clear();
        int offset = 0;
        boolean isNumberFound = false;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == ' ' || str.charAt(i) == '\u3000' || str.charAt(i) == '\t') {// 若是空格
                // 进行token提取
                if (tokenBuffer.length() != 0) {
                    String token = tokenBuffer.toString();
                    tokens.add(token);
                    // offset has already moved past the token, so subtracting its length gives the
                    // column where it starts.
                    tokenOffsets.add(offset - token.length());
                    tokenBuffer.delete(0, tokenBuffer.length());
                }
                if (str.charAt(i) == '\u3000')
                    offset += 2;
                else if (str.charAt(i) == '\t')
                    offset += 8;
                else
                    offset++;
                continue;
            }
            if ('0' <= str.charAt(i) && str.charAt(i) <= '9') {// 若是数字
                tokenBuffer.append(str.charAt(i));
                offset++;
                isNumberFound = true;
                continue;
            } else// 若既不是空格也不是数字
                return false;
        }
        // 进行最后一次token提取
        if (isNumberFound && tokenBuffer.length() != 0) {
            // A line ending in digits leaves its last token in the buffer, so it is flushed here.
            String token = tokenBuffer.toString();
            //若数字未被提取，则加入tokens[]
            tokens.add(token);
            //将数字开头的索引的集合加入tokenOffsets[]
            tokenOffsets.add(offset - token.length());
        }
        // True only when some digit was seen, which also means at least one token was added.
        return isNumberFound;
    }

    /**
     * 若token不在列表中 则添加
     */
    private void addUniqueToken(String token) {
        // Linear comparison keeps insertion order; its cost grows with the number of distinct
        // tokens.
        for (int i = 0; i < uniqueTokens.size(); i++) {
            if (uniqueTokens.get(i).equals(token)) {// 和列表uniqueTokens中所有字符串比对
                // 相同 不加入
                return;
            }
        }
        uniqueTokens.add(token);
    }

    private void reset() {
        lines.clear();
        chordLineIndexes.clear();
        tokenRows.clear();
        offsetRows.clear();
        uniqueTokens.clear();
        // lineFlags stays null until parse allocates it for the new line count.
        lineFlags = null;
    }
}
