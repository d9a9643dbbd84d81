/*
 * Both tests add an app release row to the server so that home's update check finds it. The first
 * test accepts and runs the DownloadService that Robolectric only records. It checks the installer
 * intent, the saved apk bytes, the 100% progress notification and the self-stop. The second
 * declines, then brings up a bound device whose firmware level makes the same dialog ask about
 * firmware. Accepting starts a firmware download.
 */
package com.renralin.activity;

import static com.renralin.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.TextView;

import com.renralin.AppHost;
import com.renralin.music.R;
import com.renralin.server.BluetoothService;
import com.renralin.server.DownloadService;
import com.renralin.stubs.StandInDevice;
import com.renralin.stubs.StandInServer;
import com.renralin.util.SettingsStore;
import com.renralin.util.StoragePaths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    @Rule
    public final AppHost.Servers host = new AppHost.Servers();

    @Test
    public void homeOffersTheNewerApkDownloadsItWithProgressAndInstallsIt() throws Exception {
        host.server.sql("INSERT INTO ae_apk (id, type, version, comment, url) VALUES (4, 1, '2', '修复若干问题', '"
                + StandInServer.FILES + "apk/renralin.apk')");
        SongListActivity home = Robolectric.buildActivity(SongListActivity.class).setup().get();

        // The dialog appears only after the check, so it is polled for.
        waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本：\n修复若干问题\n是否更新？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("正在后台下载…", ShadowToast.getTextOfLatestToast());
        // Robolectric records the start without running the service, so this intent is used to
        // build it below.
        Intent start = shadowOf(home).getNextStartedService();
        assertEquals(StandInServer.FILES + "apk/renralin.apk", start.getStringExtra("downloadUrl"));

        // Cleared so the installer is the next started activity, not one that home started
        // earlier.
        shadowOf(AppHost.app()).clearNextStartedActivities();
        // Runs create, then one start with flags 0 and start id 1.
        DownloadService service = Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1).get();
        Intent install = AppHost.nextStarted("the installer");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The apk reaches the installer through the app's FileProvider, not as a file path.
        assertEquals("content://com.renralin.music.fileProvider/external/RenraLin/download/RenraLin.apk", install.getData().toString());
        try (InputStream served = StandInServer.class.getResourceAsStream("/server/files/apk/renralin.apk")) {
            // The saved file must match the served apk exactly.
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(Paths.get(StoragePaths.getApkPath())));
        }
        Notification progress = shadowOf(service).getLastForegroundNotification();
        // The percent label is read by applying the last foreground notification's view.
        TextView percent = (TextView) progress.contentView.apply(home, null).findViewById(R.id.textView1);
        assertEquals("100%", percent.getText().toString());
        // The service must stop itself; the test never stops it.
        waitFor("the service to stop", () -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theFirmwareQuestionAfterTheAppQuestionDownloadsTheFirmware() throws Exception {
        host.server.sql("INSERT INTO ae_apk (id, type, version, comment, url) VALUES (4, 1, '2', '修复若干问题', '"
                + StandInServer.FILES + "apk/renralin.apk')");
        // An enabled adapter and a stored address let the app look for the bound device.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SettingsStore.getInstance().putString("DEVICE_ADDRESS", "C0:FF:EE:00:00:21");
        SongListActivity home = Robolectric.buildActivity(SongListActivity.class).setup().get();
        waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Declining the app update is what leads on to the firmware question.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // The device is put in place only after the app update was declined.
        StandInDevice device = StandInDevice.install("RenraLin-01", "C0:FF:EE:00:00:21");
        device.firmwareLevel = 2;
        try {
            // The same dialog is reused: it must show again with the firmware message.
            waitFor("the firmware question", () -> dialog.isShowing()
                    && "发现新固件：\n固件 v3：提升连接稳定性\n是否升级？".equals(shadowOf(dialog).getMessage().toString()));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Intent download = shadowOf(home).getNextStartedService();
            assertEquals(StandInServer.FILES + "firmware/renralin.bin", download.getStringExtra("downloadUrl"));
            // 0 is only the fallback when urlType is absent.
            assertEquals(1, download.getIntExtra("urlType", 0));
        } finally {
            // Runs even if an assertion fails, so the link does not carry over to the next test.
            BluetoothService.getInstance().setAutoReconnect(false);
            BluetoothService.getInstance().disconnect();
        }
    }
}
