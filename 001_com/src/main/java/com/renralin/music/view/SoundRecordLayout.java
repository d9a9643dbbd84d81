/*
 * Inflates the sound-record layout and adds it as the only child of this FrameLayout, whichever
 * constructor is used.
 */
package com.renralin.music.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.renralin.music.R;

/**
 * @desc 录音UI
 **/
public class SoundRecordLayout extends FrameLayout {

    private Context context;

    public SoundRecordLayout(@NonNull Context context) {
        super(context);
        inflateLayout(context);
    }

    public SoundRecordLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        this.context = context;
        // With a null parent, the root's layout_ attributes are not applied; addView then gives
        // the child default FrameLayout params.
        View view = LayoutInflater.from(this.context).inflate(R.layout.part_sound_record_layout, null);
        addView(view);
    }
}
