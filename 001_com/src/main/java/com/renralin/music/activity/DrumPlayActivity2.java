/*
 * Turns the screen into a nine-pad drum kit that sounds both from taps and from hits reported by
 * the connected device. onCreate wires up the pads, sends the device its setup command and loads
 * DrumEngine on a worker thread. Only after loading does it register drumCallback, so device hits
 * never reach a null engine. Taps and hits share one 0-based pad index that selects the button,
 * its animation and the engine note, and onDestroy sends a closing command and releases the
 * engine.
 */
package com.renralin.music.activity;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.renralin.music.R;
import com.renralin.music.audio.DrumEngine;
import com.renralin.music.display.ScreenController;
import com.renralin.music.server.DeviceConnection;
import com.renralin.music.util.AppUtil;
import com.renralin.music.util.CommandBuilder;
import com.renralin.music.util.DrumCallback;
import com.renralin.music.util.PlayReport;

public class DrumPlayActivity2 extends BaseActivity {

    /**
     * Pad order used everywhere: setupButtons makes array index i the button's view id, so index 0
     * is the button7 view and index 4 is the button1 view.
     */
    private final int[] buttonIds = {
            R.id.button7,
            R.id.button8,
            R.id.button9,

            R.id.button4,
            R.id.button1,
            R.id.button2,

            R.id.button3,
            R.id.button6,
            R.id.button5
    };
    private final int[] drumImages = {
            R.mipmap.drum_type1_2,
            R.mipmap.drum_type2_2,
            R.mipmap.drum_type3_2,

            R.mipmap.drum_type4_2,
            R.mipmap.drum_type5_2,
            R.mipmap.drum_type6_2,

            R.mipmap.drum_type7_2,
            R.mipmap.drum_type8_2,
            R.mipmap.drum_type9_2};
    private Button[] drumButtons = new Button[buttonIds.length];
    private DrumEngine drumEngine;
    private int[] noteMap = {5, 6, 7, 4, 9, 8, 1, 2, 3};

    boolean started = false;
    /**
     * One animation instance per pad, indexed the same way as drumButtons.
     */
    private Animation[] buttonAnimations = new Animation[drumButtons.length];
    ObjectAnimator[] animators = new ObjectAnimator[4];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenController.keepScreenOn(this, true);
        setContentView(R.layout.activity_drum_play2);
        setupButtons();
        DeviceConnection.getInstance().sendCommand(CommandBuilder.build(1, 0x0B, 0));
        AppUtil.showToast(this, getString(R.string.activity_drum_play_init));
        new Thread(new Runnable() {
            public void run() {
                drumEngine = new DrumEngine();
                // init runs off the UI thread, and the toast confirming readiness is posted back
                // once it returns.
                drumEngine.init();
                DeviceConnection.getInstance().sendCommand((byte) 0, (byte) 0x02);
                // Registered after init, so onHit can call drumEngine without a null check.
                DeviceConnection.getInstance().setCallback(drumCallback);
                runOnUiThread(new Runnable() {
                    public void run() {
                        AppUtil.showToast(DrumPlayActivity2.this, getString(R.string.activity_drum_play_init_ok));
                    }
                });
            }
        }).start();
        PlayReport.start(this);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if ((hasFocus) && (!this.started)) {
            this.started = true;
        }
    }

    private void setupButtons() {
        final View.OnClickListener buttonListener = new View.OnClickListener() {
            public void onClick(View v) {
                v.startAnimation(buttonAnimations[v.getId()]);
                // Taps made before the worker thread finishes loading only animate; no sound plays
                // until drumEngine is assigned.
                if (drumEngine != null) {
                    drumEngine.playNote(v.getId());
                }
            }
        };
        for (int i = 0; i < this.drumButtons.length; i++) {
            this.drumButtons[i] = ((Button) findViewById(this.buttonIds[i]));
            // The layout id is replaced by the index, so the shared listener can use getId()
            // directly as the pad and note number.
            this.drumButtons[i].setId(i);
            this.drumButtons[i].setOnClickListener(buttonListener);
            buttonAnimations[i] = AnimationUtils.loadAnimation(this, R.anim.drum_button_anim);
        }
    }

    public void finishClick(View v) {
        finish();
    }

    @Override
    protected void onDestroy() {
        DeviceConnection.getInstance().sendCommand(CommandBuilder.build(1, 0x00, 0x47));
        // Null if the activity closes before the worker thread assigns the engine.
        if (drumEngine != null) {
            drumEngine.release();
        }
        super.onDestroy();
    }

    DrumCallback drumCallback = new DrumCallback(this) {
        @Override
        public void onStart() {

        }

        @Override
        public void onProgress(int progress, int measure) {

        }

        @Override
        public void onHit(int note) {
            // Device notes are 1-based: note 1 plays pad 0 and animates the button7 view, and note
            // 9 plays pad 8.
            final int index = note - 1;
            drumEngine.playNote(index);
            // The sound plays on the callback's thread, and only the animation is moved to the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    drumButtons[index].startAnimation(buttonAnimations[index]);
                }
            });
        }

        @Override
        public void onAction(int type, int value, int ext) {

        }

        @Override
        public void onRelease(int measure) {

        }

        @Override
        public void onError(int errorId) {

        }
    };
}
