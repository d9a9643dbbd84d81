/*
 * Starts home with Bluetooth enabled and a device address already stored, then installs a
 * StandInDevice with that address and checks what reaches home over the link. The tests cover the
 * battery level in the device bar, a firmware offer that downloads and hands off to the update
 * screen, the low-battery dialogs whose answers go back to the device, and the rescan the device
 * can ask for. Each test reads device.received() to see which commands home sent. The tear-down
 * turns automatic reconnection off before disconnecting, so the shared BluetoothService singleton
 * does not reconnect after the disconnect.
 */
package com.renralin.activity;

import static com.renralin.AppHost.texts;
import static com.renralin.AppHost.waitFor;
import static com.renralin.activity.BondDeviceActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.renralin.AppHost;
import com.renralin.music.R;
import com.renralin.server.BluetoothService;
import com.renralin.server.DownloadService;
import com.renralin.stubs.StandInDevice;
import com.renralin.util.SettingsStore;
import com.renralin.util.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The home screen with the bound device in reach: what the device's link brings there. */
@RunWith(RobolectricTestRunner.class)
public class SongListDeviceTest {

    @Rule
    public final AppHost.Servers host = new AppHost.Servers();
    SongListActivity home;
    StandInDevice device;

    @Before
    public void setUp() throws Exception {
        // Both the adapter state and the address are set before the activity is built, so home
        // starts with a bound device instead of the unbound bar seen in SongListActivityTest.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SettingsStore.getInstance().putString("DEVICE_ADDRESS", "C0:FF:EE:00:00:21");
        home = Robolectric.buildActivity(SongListActivity.class).setup().get();
        // The device is switched on once home has its update information, which the firmware check needs.
        waitFor("the update check", () -> ShadowToast.showedToast("已是最新版本"));
        device = StandInDevice.install("RenraLin-01", "C0:FF:EE:00:00:21");
    }

    @After
    public void tearDown() throws Exception {
        BluetoothService.getInstance().setAutoReconnect(false);
        BluetoothService.getInstance().disconnect();
    }

    @Test
    public void theDeviceBarShowsTheBatteryLevel() {
        // This field only changes what the device reports; the test then polls until home has
        // asked for the level and shown it.
        device.battery = 55;

        waitFor("the battery", () -> "55%".equals(((TextView) home.findViewById(R.id.text_bat_num)).getText().toString()));
        Drawable icon = ((TextView) home.findViewById(R.id.text_device_state)).getCompoundDrawables()[2];
        // A level of 55 is expected to select the 50 battery icon. Index 2 of getCompoundDrawables
        // is the right-hand drawable of the device state text.
        assertEquals(R.drawable.ic_battery_50_black_24dp, shadowOf(icon).getCreatedFromResId());
        // containsAll checks that both commands arrived, whatever their order and whatever other
        // traffic came with them.
        assertTrue(device.received().containsAll(java.util.Arrays.asList("CC", "CB")));
    }

    @Test
    public void anOlderFirmwareIsOfferedDownloadedAndTheDeviceRestartedForTheUpdate() {
        // A firmware level below the one home learned in its update check makes home offer the
        // update, and the message names v3.
        device.firmwareLevel = 2;

        waitFor("the firmware question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新固件：\n固件 v3：提升连接稳定性\n是否升级？", shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Yes only starts DownloadService. Robolectric records a started service without running
        // it, so the test takes the intent and runs create and startCommand itself.
        Intent download = shadowOf(AppHost.app()).getNextStartedService();
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);

        // started passes over any other screens launched in the meantime and waits until the
        // update screen's intent appears.
        Intent update = started(FirmwareUpdateActivity.class);
        assertEquals(device.address, update.getStringExtra("address"));
        assertEquals(StoragePaths.getFirmwarePath(), update.getStringExtra("mInitFilePath"));
        assertTrue(new File(StoragePaths.getFirmwarePath()).length() > 0);
        assertTrue(device.received().contains("DF"));
        assertTrue(device.inBootloader());
    }

    @Test
    public void theBatteryWarningAsksToSaveEnergyAndTellsTheDeviceTheAnswer() {
        // Battery warnings travel over an open link, so the test waits for the device to report it
        // is connected.
        waitFor("the link", device::connected);

        device.batteryWarning(20);
        // Robolectric only records the start of DialogActivity, so the test builds that activity
        // from the recorded intent in order to read and click it.
        DialogActivity low = Robolectric.buildActivity(DialogActivity.class, started(DialogActivity.class)).setup().get();
        assertTrue(texts(low).contains("AeroBand空气拨片电量低:20%\n是否关闭震动，进入省电模式？"));
        click(low, "是");
        device.batteryWarning(0);
        DialogActivity off = Robolectric.buildActivity(DialogActivity.class, started(DialogActivity.class)).setup().get();
        assertTrue(texts(off).contains("AeroBand空气拨片电量不足，已自动关机"));
        assertEquals(View.INVISIBLE, off.findViewById(R.id.button1).getVisibility());
        click(off, "否");

        // The test waits for one B0 answer and then expects the other, without tying either answer
        // to a particular dialog.
        waitFor("the answers", () -> device.received().contains("B0 00"));
        assertTrue(device.received().contains("B0 01"));
        // Both dialogs are expected to finish once they have been answered.
        assertTrue(low.isFinishing() && off.isFinishing());
    }

    @Test
    public void theDevicesRetryRequestMakesTheAppLookForItAgainAfterTwoSeconds() {
        waitFor("the link", device::connected);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        device.askRetry();
        // After 1900 ms no LE scan has started yet. Another 100 ms reaches the two-second mark,
        // and exactly one scan callback must then be registered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
    }

    /** The next start of this screen, passing over the other screens started meanwhile. */
    static Intent started(Class<?> screen) {
        // A one-element array lets the lambda store what it finds, because captured locals must be
        // effectively final.
        final Intent[] found = new Intent[1];
        waitFor(screen.getSimpleName(), () -> {
            // Each poll drains every recorded start, so intents that don't match are consumed. If
            // the screen was started more than once before a poll, the last match is kept.
            for (Intent next; (next = shadowOf(AppHost.app()).getNextStartedActivity()) != null; ) {
                if (screen.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            // Returning false makes waitFor poll again, so a start that comes later is still
            // caught.
            return found[0] != null;
        });
        return found[0];
    }
}
