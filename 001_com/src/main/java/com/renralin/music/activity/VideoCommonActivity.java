/*
 * Extends the texture player so that it loads its own stream from the intent's url extra. It
 * creates the shared static player, then prepares it on a background thread behind a loading
 * dialog that cannot be cancelled. On failure the dialog closes and the activity finishes. On
 * destroy, the player is released and an optional activity extra is opened next.
 */
package com.renralin.music.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;

public class VideoCommonActivity extends VideoActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setTitle("提示");
        dialog.setMessage("正在加载...");
        dialog.show();
        // Assigned before the worker starts, so the thread and the parent's surface callback use
        // the same player.
        player = new MediaPlayer();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    String uri = getIntent().getStringExtra("url");
                    player.reset();
                    player.setDataSource(uri);
                    // prepare() blocks, which is why it runs off the main thread. The dialog is
                    // closed through runOnUiThread because views belong to the main thread.
                    player.prepare();
                    Thread.sleep(500);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.cancel();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.cancel();
                        }
                    });
                    finish();
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        // Release must come before super.onDestroy(), because the parent's onDestroy sets the
        // static player to null.
        player.release();
        super.onDestroy();
        String activity = getIntent().getStringExtra("activity");
        if (activity != null) {
            try {
                Intent intent = new Intent(this, Class.forName(activity));
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
