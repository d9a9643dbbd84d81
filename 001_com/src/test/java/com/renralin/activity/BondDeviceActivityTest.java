/*
 * Drives the bind screen under Robolectric, reached from settings and from the home bar, and
 * checks two other cases: a scan that finds no device, which opens a hint screen, and a phone
 * without Bluetooth LE. await polls a condition while stepping the main looper, with a real
 * 60-second deadline. next takes the next started activity intent from the application's shadow,
 * and follow builds that screen, so each step of navigation is checked by starting the next screen
 * by hand. click searches the decor view tree for the view showing a text and presses it. The
 * BluetoothService instance is shared by all tests, so tearDown drops its link after each one.
 */
package com.renralin.activity;

import static com.renralin.AppHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renralin.AppHost;
import com.renralin.music.R;
import com.renralin.server.BluetoothService;
import com.renralin.stubs.StandInDevice;
import com.renralin.stubs.StandInServer;
import com.renralin.util.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BondDeviceActivityTest {

    @Before
    public void setUp() {
        AppHost.grantPermissions();
        // Frames come as the clock moves, so the screen's endless arrow animation (an AnimationSet,
        // which Robolectric runs without end) leaves the looper between frames.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        // Auto reconnect is switched off before the link is dropped, and on the same shared
        // service instance.
        BluetoothService.getInstance().setAutoReconnect(false);
        BluetoothService.getInstance().disconnect();
    }

    @Test
    public void settingsBindsTheDeviceOnceItIsClicked() throws Exception {
        StandInDevice device = StandInDevice.install("RenraLin-01", "C0:FF:EE:00:00:21");
        SettingsStore.getInstance().putString("DEVICE_ADDRESS", "");
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();

        // Navigation from settings is seen through the started intent, not through a running
        // screen, so follow builds the bind screen from that intent.
        click(settings, "绑定空气拨片");
        BondDeviceActivity bond = follow(BondDeviceActivity.class);
        // The device is clicked only once the click prompt shows, so the press lands while the
        // screen is waiting for it.
        await("the click prompt", () -> texts(bond).toString().contains("单击拨片("));
        device.click();

        // The toast marks a finished bond. The screen must then be finishing, and both the name
        // and the address must be stored in settings.
        await("the bond", () -> "下次打开拨片将自动连接".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(bond.isFinishing());
        assertEquals(device.address, SettingsStore.getInstance().getString("DEVICE_ADDRESS", ""));
        assertEquals("RenraLin-01", SettingsStore.getInstance().getString("DEVICE_NAME", ""));
    }

    @Test
    public void theHomeBarAsksBeforeBindingAgain() throws Exception {
        // The home screen talks to a server, so one is started here and stopped at the end of the
        // test.
        StandInServer server = StandInServer.start();
        SettingsStore.getInstance().putString("DEVICE_ADDRESS", "C0:FF:EE:00:00:21");
        SongListActivity home = Robolectric.buildActivity(SongListActivity.class).setup().get();

        home.findViewById(R.id.text_device_state).performClick();
        // Stepping the looper 20 ms lets the posted dialog show, so getLatestAlertDialog finds it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the dialog's show
        ShadowAlertDialog question = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("已绑定空气拨片，是否重新绑定？", question.getMessage().toString());
        // The positive button has to open the bind screen, and follow fails if a different screen
        // starts first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        follow(BondDeviceActivity.class);
        server.stop();
    }

    @Test
    public void noDeviceWithinTheScanTimeOpensTheHintWhoseButtonsOpenSettingsOrSearchAgain() throws Exception {
        // No device is installed, so the enabled adapter scans until the screen's time runs out.
        // follow keeps stepping the clock until the hint screen starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BondDeviceActivity bond = Robolectric.buildActivity(BondDeviceActivity.class).setup().get();

        InfoActivity info = follow(InfoActivity.class);
        assertTrue(bond.isFinishing());
        click(info, "去设置");
        // Each next call takes one intent off the queue, so the two buttons' intents are checked
        // in the order they were started.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next("app settings").getAction());
        click(info, "重新搜索");
        assertEquals(BondDeviceActivity.class.getName(), next("bind").getComponent().getClassName());
        assertTrue(info.isFinishing());
    }

    @Test
    public void withoutBluetoothLeTheBindScreenSaysSoAndCloses() {
        // This static flag tells Robolectric the adapter has no Bluetooth support. The screen
        // reacts during setup, so no waiting is needed.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);

        BondDeviceActivity bond = Robolectric.buildActivity(BondDeviceActivity.class).setup().get();

        assertEquals("本机不支持蓝牙BLE", ShadowToast.getTextOfLatestToast());
        assertTrue(bond.isFinishing());
    }

    /** Runs the app while time passes, until cond holds. */
    static void await(String what, BooleanSupplier cond) throws InterruptedException {
        // Checks cond first, so a condition that already holds returns without idling. Otherwise
        // each round asserts the deadline has not passed, moves the looper clock 20 ms and sleeps
        // 20 ms of real time so that other threads can run.
        for (long end = System.currentTimeMillis() + 60000; !cond.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * A one-element array carries the result out of the lambda. getNextStartedActivity removes the
     * intent it returns, so each call sees the next started screen.
     */
    static Intent next(String what) throws InterruptedException {
        final Intent[] next = new Intent[1];
        await(what, () -> (next[0] = shadowOf(AppHost.app()).getNextStartedActivity()) != null);
        return next[0];
    }

    static <T extends Activity> T follow(Class<T> screen) throws InterruptedException {
        Intent intent = next(screen.getSimpleName());
        // If a different screen started first, its class name fails this check instead of being
        // skipped.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is built from the started intent so that it gets its extras.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Clicks the view that shows this text, as the user does. */
    static void click(Activity activity, String text) {
        // The text is the assertion message, so a failed search names what was missing.
        assertTrue(text, click(activity.getWindow().getDecorView(), text));
    }

    private static boolean click(View view, String text) {
        // contentEquals compares against any CharSequence, including styled text. The result is
        // performClick's, so a matching view with no click listener returns false and the search
        // moves on to its siblings.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        // The search is depth-first in child order, and the first view that accepts the click ends
        // it.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
