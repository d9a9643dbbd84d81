/*
 * One test walks the app from WelcomeActivity to SongListActivity and waits until home lists a
 * known song. It prints both screens and the next two started activities. It then draws the home
 * window into a bitmap and saves it as PNG. Native graphics mode makes that drawing produce real
 * pixels.
 */
package com.renralin;

import static com.renralin.AppHost.texts;
import static com.renralin.AppHost.waitFor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.renralin.activity.SongListActivity;
import com.renralin.activity.WelcomeActivity;
import com.renralin.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts 001_com under Robolectric with the stand-in servers, from its launcher to the home screen:
 * prints each screen reached with its visible texts and saves a screenshot of home in
 * 001_com/target/home.png. Run by the README's start command (-Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Started and stopped here by hand rather than through the Servers rule.
        StandInServer server = StandInServer.start();
        AppHost.grantPermissions();

        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        print(welcome);
        SongListActivity home = AppHost.follow(SongListActivity.class);
        waitFor("the song list", () -> texts(home).contains("晚风"));
        print(home);
        // The two pops run left to right, so the first name is the first screen started after
        // home.
        System.out.println("then started: " + AppHost.nextStarted("bind").getComponent().getShortClassName()
                + ", " + AppHost.nextStarted("guide").getComponent().getShortClassName());

        View screen = home.getWindow().getDecorView();
        // Sized from the decor view that setup has laid out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
        server.stop();
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + String.join(" | ", texts(screen)));
    }
}
