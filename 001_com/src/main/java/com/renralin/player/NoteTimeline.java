/*
 * Builds, from a song's chord styles, the ordered list of playable notes (those with string data)
 * that AutoPlayer uses for strum waits and timing scores. Each note keeps its strum type, start
 * tick, position among all notes, source chord and note, and a scoring window around its tick.
 */
package com.renralin.player;

import android.util.Log;

import com.renralin.song.ChordScore.ChordStyle;

import java.util.ArrayList;

public class NoteTimeline {
    /**
     * type is upOrDown / 100; keyIndex counts every note, empty ones included, so it matches the
     * noteMap positions AutoPlayer builds with the same walk.
     */
    public static class Note {
        public int type;
        public int tick;
        public int keyIndex;
        public int[] window;//触发窗口
        public int sourceIndex[];// 0-chord,1-noteIndex
    }
    // 上拨下拨时间分布
    public ArrayList<Note> notes = new ArrayList<>();
    private ArrayList<ChordStyle> chordStyles;

    // 输出到logcat
    private void logNotes() {

            for (int i = 0; i < notes.size(); i++) {
                Note n = notes.get(i);
                Log.d("SoundDataCalculate", n.type + " " + n.tick + " " + n.keyIndex
                        + " [" + n.window[0] + "," + n.window[1] + "]");

            }
        }

    /**
     * 构建时间线
     */
    public void buildTimeline(ArrayList<ChordStyle> chordStyles) {
        notes.clear();
        this.chordStyles = chordStyles;
        int tick=0;
        int keyIndex=0;
        for(int i=0;i<chordStyles.size();i++){
            for(int j=0;j<chordStyles.get(i).upOrDown.size();j++){
                ChordStyle cs = chordStyles.get(i);
                char[] data = cs.stringData.get(j);
                if(data != null && data.length != 0 && data[0] != 0){
                    Note n=new Note();
                    n.type =  cs.upOrDown.get(j)/100;
                    n.tick=tick;
                    n.keyIndex=keyIndex;
                    n.sourceIndex=new int[]{i,j};
                    notes.add(n);
                }
                // Tick and keyIndex advance for empty notes too, so later notes keep their true
                // positions.
                tick+=cs.upOrDown.get(j) % 100;
                keyIndex++;
            }
        }
        // Each window reaches up to 4 ticks back and forward, but no further than the neighbouring
        // note; the first starts at 0 and the last runs 64 ticks on. Notes at 0, 8 and 10 get
        // [0,4], [4,10] and [8,74].
        for(int i=0;i<notes.size();i++){
            Note n=notes.get(i);
            n.window=new int[2];
            if(i>0){
                int diff=n.tick-notes.get(i-1).tick;
                if(diff > 4){
                    diff=4;
                }
                n.window[0]=n.tick-diff;
            }else{
                n.window[0]=0;
            }
            if(i<notes.size()-1){
                int diff=notes.get(i+1).tick-n.tick;
                if(diff > 4){
                    diff=4;
                }
                n.window[1]=n.tick+diff;
            }else{
                n.window[1]=n.tick+64;
            }
        }
        logNotes();
    }
}
