/*
 * Test screen that records the microphone to a WAV file and switches ear-back monitoring on and
 * off. One recorder is built in onCreate, and buttons drive its start, pause, resume and stop; the
 * recording flag tracks whether a stop is still owed when the screen is destroyed. Each pulled
 * audio chunk only logs a scaled peak amplitude.
 */
package com.renralin.music.ui;

import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.renralin.music.R;
import com.renralin.music.audio.player.EarBackMonitor;
import com.renralin.music.util.Logger;
import com.renralin.music.util.StorageUtils;

import java.io.File;
import java.io.IOException;

import omrecorder.AudioChunk;
import omrecorder.AudioRecordConfig;
import omrecorder.OmRecorder;
import omrecorder.PullTransport;
import omrecorder.PullableSource;
import omrecorder.Recorder;

public class TestRecordActivity extends BaseAppCompatActivity {

    private Recorder recorder;
    private EarBackMonitor earBackHelper;
    /**
     * Set by start and cleared by stop; pause does not clear it, so onDestroy still stops a paused
     * recording.
     */
    private boolean recording;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rest_record);

        earBackHelper = new EarBackMonitor();

        // The recorder pulls from the microphone source and writes to one fixed file path under
        // the record root directory, the same path every time this screen is created.
        recorder = OmRecorder.wav(
                new PullTransport.Default(createRecorderConfig(), new PullTransport.OnAudioChunkPulledListener() {
                    @Override
                    public void onAudioChunkPulled(AudioChunk audioChunk) {
                        // The peak is divided by 200.0, so a peak of 16000 logs 80.0.
                        Logger.log("输出"+(float)(audioChunk.maxAmplitude()/200.0));
                    }
                }), outputFile());

        findViewById(R.id.button_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recorder.startRecording();
                recording = true;
            }
        });
        findViewById(R.id.button_pause).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recorder.pauseRecording();
            }
        });
        findViewById(R.id.button_resume).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recorder.resumeRecording();
            }
        });
        findViewById(R.id.button_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recording = false;
                try {
                    recorder.stopRecording();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        findViewById(R.id.button_ear_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                earBackHelper.setEnabled(true);
            }
        });
        findViewById(R.id.button_ear_back_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                earBackHelper.release();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops only when start was pressed and stop was not, so a recorder that never started is
        // not stopped.
        if (recording) {
            try {
                recorder.stopRecording();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Release runs whether or not ear-back was ever enabled.
        earBackHelper.release();
    }

    /**
     * Mono 16-bit PCM at 44 100 Hz from the microphone, which is 88 200 bytes of audio per second.
     */
    private PullableSource createRecorderConfig() {
        return new PullableSource.Default(new AudioRecordConfig.Default(
                MediaRecorder.AudioSource.MIC, AudioFormat.ENCODING_PCM_16BIT,
                AudioFormat.CHANNEL_IN_MONO, 44100
        ));
    }

    @NonNull
    private File outputFile() {
        return new File(StorageUtils.getRecordRootDir(), "alexmorgan3.wav");
    }
}
