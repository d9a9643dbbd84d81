/*
 * Tests the device parameter screen against a simulated device that is already linked before each
 * test. setUp grants permissions, enables the adapter, stores the device's address and starts
 * auto-connect, then waits for service state 2 before opening settings. open reaches the screen
 * through settings, lets its initial load run for 100 ms and then clears the device's log. Each
 * test can then compare the exact, ordered commands that its own actions sent. tearDown turns
 * auto-reconnect off before disconnecting, so the service does not link again after the test.
 */
package com.renralin.activity;

import static com.renralin.AppHost.follow;
import static com.renralin.AppHost.waitFor;
import static com.renralin.activity.BondDeviceActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renralin.AppHost;
import com.renralin.music.R;
import com.renralin.server.BluetoothService;
import com.renralin.stubs.StandInDevice;
import com.renralin.util.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingDeviceActivityTest {

    /**
     * Records every command the screen sends, in order; open clears it.
     */
    StandInDevice device;
    Activity settings;

    @Before
    public void setUp() {
        AppHost.grantPermissions();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SettingsStore.getInstance().putString("DEVICE_ADDRESS", "C0:FF:EE:00:00:21");
        device = StandInDevice.install("RenraLin-01", "C0:FF:EE:00:00:21");
        BluetoothService.getInstance().autoConnect(true);
        // Connecting is asynchronous, so settings opens only once the service reports state 2.
        waitFor("the link", () -> BluetoothService.getInstance().getState() == 2);
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        BluetoothService.getInstance().setAutoReconnect(false);
        BluetoothService.getInstance().disconnect();
    }

    @Test
    public void theSwitchTheSlidersAndTheTestButtonsTuneTheDevice() {
        SettingDeviceActivity tuning = open();

        tuning.findViewById(R.id.switch1).performClick();
        // setProgress alone does not end a drag; release also fires onStopTrackingTouch, as a
        // finished drag does.
        release(tuning, R.id.seekBar, 8);
        click(tuning, "测试吉他");
        assertEquals("请测试吉他灵敏度是否合适", ShadowToast.getTextOfLatestToast());
        click(tuning, "测试鼓");
        // This is the whole log since open cleared it, in the order that the switch, the released
        // slider and the two test buttons sent it.
        assertEquals(Arrays.asList("B0 01", "00 00 00 08", "00 00 01 05",
                "B0 01", "00 00 00 08", "00 00 01 05",
                "B0 01", "00 02 01 05", "00 02 02 05", "00 02 04 05", "00 02 08 05"), device.received());
        // While the screen is open, each hit on the device is felt.
        device.pad(1);
        // The hit reaches the screen asynchronously, so this polls for the 200 ms vibration.
        waitFor("the vibration", () -> ((ShadowVibrator) shadowOf(tuning.getSystemService(android.os.Vibrator.class))).getMilliseconds() == 200);
        // Each slider's number follows it.
        ((SeekBar) tuning.findViewById(R.id.seekBar6)).setProgress(3);
        assertEquals("3", ((TextView) tuning.findViewById(R.id.textView6)).getText().toString());
    }

    @Test
    public void leavingWithChangesAsksToSaveThemAndWithoutPushesTheStoredOnes() {
        SettingDeviceActivity tuning = open();
        ((SeekBar) tuning.findViewById(R.id.seekBar)).setProgress(8);

        // The slider was moved with setProgress only, yet Back still sees the change and asks
        // whether to save it.
        tuning.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("设置已更改,是否保存？", ((TextView) question.findViewById(android.R.id.message)).getText().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saving runs after the dialog click is handled, so the main looper is drained before the
        // log is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> saved = Arrays.asList("B0 00", "00 00 00 08", "00 00 01 05",
                "00 02 01 05", "00 02 02 05", "00 02 04 05", "00 02 08 05");
        assertEquals(saved, device.received());
        assertTrue(tuning.isFinishing());

        SettingDeviceActivity again = open();
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // open cleared the log again, so this same list means that Back without changes pushed the
        // stored values, which now hold the saved ones.
        assertEquals(saved, device.received());
        assertTrue(again.isFinishing());
    }

    /** Settings' "设备参数设置" opens the screen, which loads the stored values. */
    private SettingDeviceActivity open() {
        click(settings, "设备参数设置");
        SettingDeviceActivity tuning = follow(SettingDeviceActivity.class);
        // Lets the screen's load on opening finish before the log is cleared, so its commands are
        // not counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        device.clearReceived();
        return tuning;
    }

    /** The user drags the slider to this value and lets go. */
    private static void release(Activity screen, int id, int value) {
        SeekBar slider = screen.findViewById(id);
        slider.setProgress(value);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
    }
}
