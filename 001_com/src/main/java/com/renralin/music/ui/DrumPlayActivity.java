/*
 * Shows a set of drum pads that play a sound when tapped or when the connected device reports a
 * hit, and animates the matching pad either way. onCreate sends a start command, creates and inits
 * the DrumPlayer, sets the device mode and installs eventListener. onDestroy sends a closing
 * command and releases the player, so the player lives exactly as long as this screen. Each pad
 * view has its id replaced by its array index, and both the tap path and the device path use that
 * index to pick the sound and the animation.
 */
package com.renralin.music.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.renralin.music.R;
import com.renralin.music.audio.drum.DrumPlayer;
import com.renralin.music.device.DeviceManager;
import com.renralin.music.util.CommandBuilder;
import com.renralin.music.util.DeviceListener;
import com.renralin.music.util.PlayRecorder;

public class DrumPlayActivity extends BaseAppCompatActivity {

    /**
     * Array position i is the pad index passed to play(i). A device musicId maps to position
     * musicId - 1, so musicId 1 selects drum_play_0 and musicId 3 selects drum_play_8.
     */
    private final int[] buttonIds = { //鼓点按钮 id, 顺序与 musicId 相对应
        R.id.drum_play_0, R.id.drum_play_1, R.id.drum_play_8, R.id.drum_play_5, R.id.drum_play_2,
        R.id.drum_play_3, R.id.drum_play_4, R.id.drum_play_6, R.id.drum_play_7,
    };

    private ImageView[] buttonViews = new ImageView[buttonIds.length];
    private Animation[] buttonAnimations = new Animation[buttonViews.length];
    private DrumPlayer player;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drum_play);

        // Views and animations are filled before the listener is installed below, because
        // onDrumHit indexes buttonViews directly.
        setupViews();

        // 进入鼓点演奏界面, 初始化设备
        DeviceManager.getInstance().write(CommandBuilder.build(1, 0x0B, 0));
        // The player is created and initialised before setListener, so a device hit never reaches
        // a null player.
        player = new DrumPlayer();
        player.init();
        DeviceManager.getInstance().setMode((byte) 0, (byte) 2);
        DeviceManager.getInstance().setListener(eventListener);

        PlayRecorder.attach(this);
    }

    private void setupViews() {
        // init button animation
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getId() returns the index set in setupViews, not the layout id, so the same
                // value serves as the array index and the sound index.
                v.startAnimation(buttonAnimations[v.getId()]);
                player.play(v.getId());
            }
        };

        for (int i = 0; i < buttonViews.length; i++) {
            buttonViews[i] = findViewById(buttonIds[i]);
            // After this the view no longer carries its layout id; the click listener relies on
            // the new value being the position in buttonIds.
            buttonViews[i].setId(i);
            buttonViews[i].setOnClickListener(clickListener);
            // Each pad loads its own Animation instance, so several pads can animate at the same
            // time.
            buttonAnimations[i] = AnimationUtils.loadAnimation(this, R.anim.drum_button_anim);
        }

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrumPlayActivity.this.finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // 退出之前结束设备
        DeviceManager.getInstance().write(CommandBuilder.build(1, 0, 0x47));
        player.release();
        super.onDestroy();
    }

    DeviceListener eventListener = new DeviceListener(this) {
        @Override
        public void onDrumHit(int musicId) {
            // Device ids start at 1, so musicId 1 gives index 0. The sound plays on the calling
            // thread, while the animation is posted to the UI thread because view animations must
            // start there.
            final int index = musicId - 1;
            player.play(index);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    buttonViews[index].startAnimation(buttonAnimations[index]);
                }
            });
        }

        @Override
        public void onIdle() {

        }

        @Override
        public void onKeyEvent(int first, int second) {

        }

        @Override
        public void onMotionEvent(int first, int second, int third) {

        }

        @Override
        public void onStatusChanged(int value) {

        }

        @Override
        public void onModeChanged(int value) {

        }
    };
}
