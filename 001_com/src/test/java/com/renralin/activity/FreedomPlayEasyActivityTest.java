package com.renralin.activity;

import static com.renralin.AppHost.write;
import static com.renralin.AppHost.copy;
import static com.renralin.AppHost.texts;
import static com.renralin.AppHost.waitFor;
import static com.renralin.fragment.NetSongListFragment2Test.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.renralin.AppHost;
import com.renralin.music.R;
import com.renralin.server.BluetoothService;
import com.renralin.stubs.StandInDevice;
import com.renralin.util.SettingsStore;
import com.renralin.util.StoragePaths;
import com.renralin.view.SectionView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The play screen with the stand-in device and its first-time help. */
@RunWith(RobolectricTestRunner.class)
public class FreedomPlayEasyActivityTest {

    StandInDevice device;
    /**
     * Holds the screen last opened by open, for tearDown. A test that opens a second screen must
     * destroy the first one itself.
     */
    ActivityController<FreedomPlayEasyActivity> screen;

    @Before
    public void setUp() throws Exception {
        AppHost.grantPermissions();
        // What the init resources and a song download put on the phone; the bound pick is on and linked.
        copy("resources", StoragePaths.getRootDir());
        copy("songs", StoragePaths.getSongDir());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SettingsStore.getInstance().putString("DEVICE_ADDRESS", "C0:FF:EE:00:00:21");
        device = StandInDevice.install("RenraLin-01", "C0:FF:EE:00:00:21");
        BluetoothService.getInstance().autoConnect(true);
        waitFor("the link", () -> BluetoothService.getInstance().getState() == 2);
        device.clearReceived();
    }

    @After
    public void tearDown() {
        // A test may already have destroyed its screen, and destroying it twice is avoided.
        if (screen != null && !screen.get().isDestroyed()) {
            screen.pause().stop().destroy(); // its player's threads end
        }
        BluetoothService.getInstance().setAutoReconnect(false);
        BluetoothService.getInstance().disconnect();
    }

    @Test
    public void aDownloadedSongPlaysAlongWithTheDevice() throws Exception {
        FreedomPlayEasyActivity play = play("wanfeng-renralin.txt");
        // setUp cleared the log, so this command was sent when the screen opened.
        assertTrue(device.received().contains("00 00"));
        assertTrue(texts(play).containsAll(Arrays.asList("wanfeng", "renralin", "标准模式", "得分：0")));
        ViewGroup rows = play.findViewById(R.id.LinearLayout1);
        // This song gives four rows of sections.
        assertEquals(4, rows.getChildCount());
        SectionView first = (SectionView) rows.getChildAt(0);
        SectionView third = (SectionView) rows.getChildAt(2);

        // Standard mode waits at each note for its strum: a down strum plays the first note and moves on.
        pass(300);
        assertEquals(0, first.getSelectedPercent(), 0);
        device.strum(0, 0);
        run("the second note", () -> first.getSelectedPercent() >= 0.25f);

        // Scrolled to the third line, the play goes on from there.
        View scroll = play.findViewById(R.id.scrollView1);
        // The touch down and up surround the scroll so the screen sees it as the user's own
        // scroll.
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Scrolls to one and a half times the first row's height plus the third row's top margin.
        // For example, a height of 100 and a margin of 20 give 120 * 3 / 2 = 180, with integer
        // division.
        scroll.scrollTo(0, (first.getHeight() + ((ViewGroup.MarginLayoutParams) third.getLayoutParams()).topMargin) * 3 / 2);
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // The first row falling back to 0 shows that play moved to the third line instead of going
        // on where it was.
        strumUntil("the third line's up strum", () -> third.getSelectedPercent() >= 0.5f && first.getSelectedPercent() == 0);

        // The melody and drum toggles.
        Button melody = play.findViewById(R.id.melody_button);
        Button drum = play.findViewById(R.id.drum_button);
        assertEquals(R.drawable.freedom_play_easy2_rhythm1, icon(melody));
        melody.performClick();
        drum.performClick();
        assertEquals(R.drawable.freedom_play_easy2_rhythm0, icon(melody));
        assertEquals(R.drawable.freedom_play_easy2_drum0, icon(drum));

        // Pause and play; replay starts again at the first line.
        Button pause = play.findViewById(R.id.play_button);
        pause.performClick();
        // The button's background resource shows its state: the play image while paused, the pause
        // image while playing.
        assertEquals(R.drawable.freedom_play_easy2_play, shadowOf(pause.getBackground()).getCreatedFromResId());
        pause.performClick();
        assertEquals(R.drawable.freedom_play_easy2_pause, shadowOf(pause.getBackground()).getCreatedFromResId());
        click(play.getWindow().getDecorView(), "重播");
        strumUntil("the first line again", () -> first.getSelectedPercent() >= 0.25f && third.getSelectedPercent() == 0);

        // Leaving tells the device.
        click(play.getWindow().getDecorView(), "返回");
        assertTrue(play.isFinishing());
        // finish alone does not destroy the screen under Robolectric, so the lifecycle is run by
        // hand before checking the command sent on leaving.
        screen.pause().stop().destroy();
        assertTrue(device.received().contains("0C"));
    }

    @Test
    public void theMenusModesTellTheDeviceAndEasyAndAuditionPlayOnWithoutStrums() throws Exception {
        FreedomPlayEasyActivity play = play("chuntian-renralin.txt2");
        SectionView first = (SectionView) ((ViewGroup) play.findViewById(R.id.LinearLayout1)).getChildAt(0);

        mode(play, "简单模式");
        run("easy mode playing on", () -> first.getSelectedPercent() >= 0.5f);
        mode(play, "大神模式");
        // God mode clears this static flag, and the audition sets it again.
        assertFalse(SectionView.animationEnabled);
        assertEquals(0, first.getSelectedPercent(), 0); // waits for a strum
        mode(play, "试听");
        assertTrue(SectionView.animationEnabled);
        run("the audition", () -> first.getSelectedPercent() >= 0.5f);
        mode(play, "标准模式");
        // Easy and standard put the pick in play mode 1, god mode in 2; the audition tells it nothing.
        assertEquals(Arrays.asList("00 00", "0B 01", "0B 02", "0B 01"), device.received());
        assertTrue(texts(play).contains("标准模式"));
    }

    @Test
    public void withoutAMelodyItsToggleIsOffAndEasyModeScoresAStrumAtTheNextNotesWindow() throws Exception {
        // A bar's rest after each note: a strum after the first is held for the second's window, 4 ticks early: (5 - 4) * 100.
        write(new File(StoragePaths.getSongDir(), "rest-renralin.txt"), "1       5\n晚风吹过小河边\n");
        // The chord file shares the song's base name.
        write(new File(StoragePaths.getSongDir(), "rest-renralin.fj"),
                "bpm 80\ntype 44\nchord C 402 300 201 100\nbar 016:C 048\nbar 016:C 048\n");
        FreedomPlayEasyActivity play = play("rest-renralin.txt");
        // A song with no melody disables the melody toggle but leaves the drum toggle on.
        assertFalse(play.findViewById(R.id.melody_button).isEnabled());
        assertTrue(play.findViewById(R.id.drum_button).isEnabled());
        SectionView first = (SectionView) ((ViewGroup) play.findViewById(R.id.LinearLayout1)).getChildAt(0);

        mode(play, "简单模式");
        run("the first note passed", () -> first.getSelectedPercent() >= 0.125f);
        device.strum(0, 0);
        run("the score", () -> texts(play).contains("得分：100"));
    }

    @Test
    public void aSongThatFailsToLoadIsToldAndTheScreenClosesFiveSecondsLater() throws Exception {
        // The second line has no chords, so loading fails.
        write(new File(StoragePaths.getSongDir(), "nochords-renralin.txt"), "晚风\n晚风吹过小河边\n");
        FreedomPlayEasyActivity play = open("nochords-renralin.txt");
        run("the failure", () -> "歌曲加载失败：txt吉他谱不符合规范！".equals(ShadowToast.getTextOfLatestToast()));
        // Right after the failure toast, the screen is still open. It closes only once the clock
        // has run on.
        assertFalse(play.isFinishing());
        run("the screen closing", play::isFinishing);
    }

    @Test
    public void theHelpShowsTheModeButtonOnceAndATapClosesIt() {
        FreedomPlayEasyActivity play = play("wanfeng-renralin.txt");
        View button = play.findViewById(R.id.model_switch);
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        Intent intent = AppHost.nextStarted("the help");
        // The help gets the mode button's box: x - 5, y, width + 20 and height.
        assertArrayEquals(new int[]{at[0] - 5, at[1], button.getWidth() + 20, button.getHeight()}, intent.getIntArrayExtra("view1"));
        ActivityController<FreedomPlayEasyHelpActivity2> help = Robolectric.buildActivity(FreedomPlayEasyHelpActivity2.class, intent).setup();
        // Window focus is given so the help screen lays out its highlight box.
        help.windowFocusChanged(true);
        assertTrue(texts(help.get()).containsAll(Arrays.asList("点击这里切换模式", "点击任意位置继续")));
        View box = help.get().findViewById(R.id.view1);
        assertEquals(button.getWidth() + 20, box.getLayoutParams().width);
        help.get().findViewById(R.id.layout).performClick();
        assertTrue(help.get().isFinishing());

        // The first screen is destroyed, and the second opening must start no help, because the
        // help shows only once.
        screen.pause().stop().destroy();
        play("wanfeng-renralin.txt");
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
    }

    /** The mode button's menu. */
    static void mode(FreedomPlayEasyActivity play, String mode) {
        // The button opens a popup, and the mode is clicked inside the latest popup's content.
        play.findViewById(R.id.model_switch).performClick();
        click(shadowOf(AppHost.app()).getLatestPopupWindow().getContentView(), mode);
        // Play starts again after a mode change, so 1200 ms pass before the caller checks.
        pass(1200); // the play starts again
    }

    private FreedomPlayEasyActivity open(String song) {
        // Toasts from a screen opened earlier in the same test would otherwise satisfy play's wait
        // for the load toast.
        ShadowToast.reset(); // a screen opened before in this test toasted too
        Intent intent = new Intent(AppHost.app(), FreedomPlayEasyActivity.class)
                .putExtra("songPath", StoragePaths.getSongDir() + "/" + song);
        screen = Robolectric.buildActivity(FreedomPlayEasyActivity.class, intent).setup();
        screen.windowFocusChanged(true);
        return screen.get();
    }

    private FreedomPlayEasyActivity play(String song) {
        FreedomPlayEasyActivity play = open(song);
        run("the song", () -> "歌曲加载完成".equals(ShadowToast.getTextOfLatestToast()));
        return play;
    }

    static int icon(Button button) {
        // Index 1 of the compound drawables is the top one, which holds the toggle's icon.
        return shadowOf(button.getCompoundDrawables()[1]).getCreatedFromResId();
    }

    /** The user strums down again and again until cond holds. */
    void strumUntil(String what, BooleanSupplier cond) {
        // The strum is sent inside the condition, so one strum goes with each 20 ms step until the
        // condition holds.
        run(what, () -> {
            device.strum(0, 0);
            return cond.getAsBoolean();
        });
    }

    static void pass(long ms) {
        // The deadline is in real time, and the looper is also stepped on each poll while it runs.
        long end = System.currentTimeMillis() + ms;
        run(ms + " ms", () -> System.currentTimeMillis() >= end);
    }

    /** Lets the clock run (the screen's delayed steps, the player's real-time ticks) until cond holds. */
    static void run(String what, BooleanSupplier cond) {
        // Each poll moves the looper clock 20 ms before it tests the condition, so delayed steps
        // on the main thread run while the player's own threads run in real time.
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return cond.getAsBoolean();
        });
    }

}
