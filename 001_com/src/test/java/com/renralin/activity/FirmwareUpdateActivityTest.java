/*
 * Tests the firmware update that five quick taps on the version entry in settings start. With the
 * device linked, the screen sends "DF" to the device and starts DfuService for the bootloader
 * address. The tests then play the library's part by sending progress and error broadcasts through
 * LocalBroadcastManager and stepping the looper. With no link, the screen scans for 5 s of looper
 * time, then shows that nothing was found and offers cancel. setUp stores the address and installs
 * the device for every test, but only tapFiveTimesWhileConnected brings up the link.
 */
package com.renralin.activity;

import static com.renralin.AppHost.follow;
import static com.renralin.AppHost.texts;
import static com.renralin.AppHost.waitFor;
import static com.renralin.activity.BondDeviceActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renralin.AppHost;
import com.renralin.music.R;
import com.renralin.server.BluetoothService;
import com.renralin.server.DfuService;
import com.renralin.stubs.StandInDevice;
import com.renralin.util.SettingsStore;
import com.renralin.util.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The update itself runs in the device's bootloader, which is not here: the app's side runs up to
 * the Nordic library's start, then takes the library's progress broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateActivityTest {

    /**
     * A fresh device is made for each test. Its dfuAddress is what the started service and every
     * broadcast must carry.
     */
    StandInDevice device;

    @Before
    public void setUp() throws Exception {
        AppHost.grantPermissions();
        AppHost.copy("resources", StoragePaths.getRootDir());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SettingsStore.getInstance().putString("DEVICE_ADDRESS", "C0:FF:EE:00:00:21");
        device = StandInDevice.install("RenraLin-01", "C0:FF:EE:00:00:21");
    }

    @After
    public void tearDown() {
        BluetoothService.getInstance().setAutoReconnect(false);
        BluetoothService.getInstance().disconnect();
    }

    @Test
    public void fiveQuickTapsInSettingsUpdateTheDeviceThroughItsBootloader() {
        FirmwareUpdateActivity update = tapFiveTimesWhileConnected();

        Intent dfu = dfuStarted();
        // The file path handed to the DFU service is the init file that setUp copied from
        // resources. The length check shows the copy really put it there.
        assertEquals(StoragePaths.getInitFilePath(), dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        assertTrue(new java.io.File(StoragePaths.getInitFilePath()).length() > 0);
        // A progress of 42 must show on the screen both as a status text and as "42%".
        dfuReports(new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DATA, 42));
        assertTrue(texts(update).containsAll(java.util.Arrays.asList("正在升级...", "42%")));
        // PROGRESS_COMPLETED ends the update: the screen shows a success toast and finishes.
        dfuReports(new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_COMPLETED));
        assertEquals("设备升级成功", ShadowToast.getTextOfLatestToast());
        assertTrue(update.isFinishing());
    }

    @Test
    public void anUpdateErrorScansOnceMoreThenOffersCancel() {
        FirmwareUpdateActivity update = tapFiveTimesWhileConnected();
        // One error intent is sent twice. The first error sets off a second scan and a second DFU
        // start. The second error shows the error text and the cancel button.
        Intent error = new Intent(DfuBaseService.BROADCAST_ERROR).putExtra(DfuBaseService.EXTRA_DATA, 133)
                .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_COMMUNICATION_STATE);

        dfuStarted();
        dfuReports(error);
        dfuStarted();
        dfuReports(error);

        // The first text on the screen starts with the error value 133 followed by further fields.
        assertTrue(texts(update).get(0).startsWith("设备升级错误：133:1:"));
        assertEquals(View.VISIBLE, update.findViewById(R.id.button).getVisibility());
        click(update, "取消");
        assertTrue(update.isFinishing());
    }

    @Test
    public void withTheDeviceNotConnectedTheUpdateFindsNoBootloaderAndOffersCancel() {
        FirmwareUpdateActivity update = tapFiveTimes();

        assertTrue(ShadowToast.showedToast("设备未连接"));
        assertTrue(texts(update).contains("正在扫描..."));
        // Five seconds of looper time, not real time, move the scan to its timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(texts(update).contains("扫描不到设备"));
        assertEquals(View.VISIBLE, update.findViewById(R.id.button).getVisibility());
    }

    private FirmwareUpdateActivity tapFiveTimesWhileConnected() {
        // The link is brought up before the taps, and state 2 is the condition waited for.
        BluetoothService.getInstance().autoConnect(true);
        waitFor("the link", () -> BluetoothService.getInstance().getState() == 2);
        FirmwareUpdateActivity update = tapFiveTimes();
        // A linked update shows this toast and sends "DF" to the device before the DFU service is
        // started.
        assertTrue(ShadowToast.showedToast("aeroClick"));
        assertTrue(device.received().contains("DF"));
        return update;
    }

    private static FirmwareUpdateActivity tapFiveTimes() {
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The five clicks happen with no clock advance between them, so they count as quick taps.
        for (int i = 0; i < 5; i++) {
            click(settings, "版本信息");
        }
        return follow(FirmwareUpdateActivity.class);
    }

    /** The library's DFU service, started for the bootloader: the device's address, last byte minus 1. */
    private Intent dfuStarted() {
        final Intent[] dfu = new Intent[1];
        // getNextStartedService removes what it returns, so the second start in the error test is
        // a new intent, not the first one again.
        waitFor("the DFU start", () -> (dfu[0] = shadowOf(AppHost.app()).getNextStartedService()) != null);
        assertEquals(DfuService.class.getName(), dfu[0].getComponent().getClassName());
        assertEquals(device.dfuAddress, dfu[0].getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        return dfu[0];
    }

    /** What the library's DFU service broadcasts while it works. */
    private void dfuReports(Intent report) {
        // Each report is stamped with the bootloader address, like the ones the service sends.
        report.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, device.dfuAddress);
        LocalBroadcastManager.getInstance(AppHost.app()).sendBroadcast(report);
        // Idling runs the screen's receiver on the main looper before the caller's assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
