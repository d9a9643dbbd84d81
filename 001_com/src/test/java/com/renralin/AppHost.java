/*
 * Static helpers shared by the tests and AppStart. waitFor is the core: it runs the main looper
 * and polls a condition with a 60 s limit. nextStarted and follow build on it by popping
 * started-activity intents. Servers is a JUnit rule that starts a StandInServer and grants
 * permissions for each test. texts reads a screen back as strings, and write and copy put files
 * where the app expects them.
 */
package com.renralin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renralin.stubs.StandInServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** How the tests and the start command host the app: the user's side of the screen, under Robolectric. */
public final class AppHost {

    /**
     * Only static members; no instances.
     */
    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The stand-in servers for one test, with what the launcher asks for granted. */
    public static class Servers extends ExternalResource {
        /**
         * Public so tests can query and steer the server, as host.server.sql does.
         */
        public StandInServer server;

        @Override
        protected void before() throws Exception {
            server = StandInServer.start();
            grantPermissions();
        }

        @Override
        protected void after() {
            try {
                server.stop();
            } catch (Exception e) {
                // after cannot throw checked exceptions, so a failed stop is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    /** The user allows what the launcher asks for; the phone has an IMEI. */
    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
    }

    /** Runs the main looper, which the app's threads post to, until cond holds. */
    public static void waitFor(String what, BooleanSupplier cond) {
        // The deadline is wall-clock time, checked after each poll.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // Runs the work queued on the main looper before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The next activity the app starts, once it does. */
    public static Intent nextStarted(String what) {
        final Intent[] next = new Intent[1];
        // Each poll pops one intent from the queue; the array lets the lambda hand it back.
        waitFor(what, () -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The screen once the app starts it, brought up as the system would; other screens started meanwhile are passed over. */
    public static <T extends Activity> T follow(Class<T> screen) {
        final Intent[] next = new Intent[1];
        // Intents for other screens, and ones without a component, are popped and dropped until
        // one names screen.
        waitFor(screen.getSimpleName(), () -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null
                && next[0].getComponent() != null && screen.getName().equals(next[0].getComponent().getClassName()));
        // setup runs create, start and resume with the found intent and makes the window visible.
        return Robolectric.buildActivity(screen, next[0]).setup().get();
    }

    /** The texts a user sees on the screen, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden or gone view drops its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Depth first, with a view's own text before its children's. Buttons count as TextViews,
        // and empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Writes a song or data file as the app stores them (GBK). */
    public static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        // GBK gives two bytes for each Chinese character.
        Files.write(file.toPath(), text.getBytes(Charset.forName("GBK")));
    }

    /** Copies a folder of the stand-in server's files (in its jar or its classes folder), as the app's downloads would. */
    public static void copy(String from, String to) throws Exception {
        URI uri = AppHost.class.getResource("/server/files/" + from).toURI();
        try {
            // A jar: URI needs its zip file system open before Paths.get. The exception is ignored
            // for a plain folder or an already open jar.
            FileSystems.newFileSystem(uri, Collections.<String, Object>emptyMap());
        } catch (Exception openAlreadyOrNotInAJar) {
        }
        Path src = Paths.get(uri);
        try (Stream<Path> files = Files.walk(src)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // The root relativizes to an empty path, so it maps to the folder to itself;
                // src/a/b.txt maps to to/a/b.txt.
                File dst = new File(to, src.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    dst.mkdirs();
                } else {
                    Files.copy(p, dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
