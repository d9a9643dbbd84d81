/*
 * Course screen that routes taps: back closes it, the advice row opens AdviceActivity, and each of
 * the three difficulty rows starts the full-screen landscape player with its own fixed video
 * address and title.
 */
package com.renralin.music.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.renralin.music.R;

/**
 * The activity itself is the one click listener for all five views, so onClick tells them apart by
 * view id.
 */
public class UserCourseActivity extends BaseAppCompatActivity implements View.OnClickListener{

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_use_course);
        bindClickListeners();
    }

    private void bindClickListeners() {
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.linear_advice).setOnClickListener(this);
        findViewById(R.id.relative_course_easy).setOnClickListener(this);
        findViewById(R.id.relative_course_middle).setOnClickListener(this);
        findViewById(R.id.relative_course_difficult).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.back:
                finish();
                break;
            case R.id.linear_advice:
                startActivity(new Intent(this, AdviceActivity.class));
                break;
            case R.id.relative_course_easy:
                VideoPlayHorizontalActivity.startHorizontalVideoPlay(this, "http://media.example/4ad153c9-4f63-4c52-a0b3-4c42dcdb3fdc-萌新难度教学视频.mp4", "萌新教学");
                break;
            case R.id.relative_course_middle :
                VideoPlayHorizontalActivity.startHorizontalVideoPlay(this, "http://media.example/fe5a4749-eb91-407a-8895-ac2e94ca9bff-小成难度教学视频.mp4", "小成教学");
                break;
            case R.id.relative_course_difficult :
                VideoPlayHorizontalActivity.startHorizontalVideoPlay(this, "http://media.example/920b4783-cf35-4030-8502-42ae3b76e40b-大佬难度教学视频.mp4", "大佬教学");
                break;
            // A view id not bound in bindClickListeners lands here and does nothing.
            default:
                break;
        }
    }
}
