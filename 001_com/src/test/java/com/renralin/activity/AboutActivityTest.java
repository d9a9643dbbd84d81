/*
 * Calls the settings screen's about handler directly and follows the started AboutActivity. It
 * checks that the title text is visible, then that the finish handler closes the screen.
 */
package com.renralin.activity;

import static org.junit.Assert.assertTrue;

import com.renralin.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void aboutOpensFromSettingsAndBackCloses() {
        // Handlers are called with a null view since no click is simulated.
        Robolectric.buildActivity(SettingActivity.class).setup().get().aboutClick(null);
        AboutActivity about = AppHost.follow(AboutActivity.class);

        assertTrue(AppHost.texts(about).contains("关于"));
        about.finishClick(null);
        assertTrue(about.isFinishing());
    }
}
