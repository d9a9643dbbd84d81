/*
 * Loads nine drum samples from a fixed folder under the storage base path into one SoundPool and
 * plays them by index. loadSounds must run before playSound, and release frees the pool.
 */
package com.renralin.player;

import android.media.AudioManager;
import android.media.SoundPool;

import com.renralin.util.StoragePaths;

public class SoundPlayer {
    private SoundPool soundPool;
	private int[] soundIds;
	public void loadSounds()
	{
		if(soundPool != null){
			soundPool.release();
		}
		soundPool = null;
		soundPool = new SoundPool(9, AudioManager.STREAM_MUSIC, 0);
		soundIds = new int[9];
        for(int i = 0; i < soundIds.length; i++){
        	// Index i maps to file i+1, so index 0 plays 1.OGG.
        	soundIds[i] = soundPool.load(StoragePaths.getBasePath() + "/Drum/CLASSIC/" + (i + 1) + ".OGG", 1);
        }
	}

	public void playSound(int index)
	{
		// Only indexes 0 to 8 are valid.
		soundPool.play(soundIds[index], 1, 1, 1, 0, 1);
	}
    public void release()
    {
    	if(soundPool!=null)
    		soundPool.release();
    	
    	soundPool = null;
    }
}
