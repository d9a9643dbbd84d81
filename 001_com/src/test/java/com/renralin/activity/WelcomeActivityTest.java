/*
 * Tests the launch screen against a StandInServer that is started and stopped around each test. On
 * a normal start the launcher downloads files under Drum and into the data folder, opens home and
 * registers the user. The other tests cover a second start that finds the resource ids cached, the
 * mobile-data question shown when Wi-Fi is off, an unreachable gateway, and a denied permission.
 */
package com.renralin.activity;

import static com.renralin.AppHost.follow;
import static com.renralin.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.renralin.AppHost;
import com.renralin.stubs.StandInServer;
import com.renralin.util.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server, so the received requests and the online flag start fresh
        // every time.
        server = StandInServer.start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void launcherFetchesInitResourcesRegistersUserAndGoesHome() throws Exception {
        AppHost.grantPermissions();
        Robolectric.buildActivity(WelcomeActivity.class).setup();

        // The resource files are checked right after home has been started, so the download must
        // be complete by then.
        follow(SongListActivity.class);

        assertTrue(new File(StoragePaths.getBasePath() + "/Drum/CLASSIC/1.OGG").isFile());
        assertTrue(new File(StoragePaths.getDataDir() + "/pop44.ffj").isFile());
        // Registration arrives after home has opened, so the test polls until both requests are
        // in. The add-user call comes first with type imei, followed by the user stat.
        waitFor("the user registration", () -> server.received.size() == 2);
        assertEquals("/api/add/user/", server.received.get(0)[0]);
        assertTrue(server.received.get(0)[1].startsWith("uname=860000000000001&type=imei&region="));
        assertEquals("/api/stat/user/", server.received.get(1)[0]);

        // A second start finds the resource ids cached and downloads nothing.
        new File(StoragePaths.getBasePath() + "/Drum/CLASSIC/1.OGG").delete();
        // Had the launcher downloaded again, the deleted file would have come back.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        follow(SongListActivity.class);
        assertFalse(new File(StoragePaths.getBasePath() + "/Drum/CLASSIC/1.OGG").exists());
    }

    @Test
    public void withoutWifiTheDownloadWaitsForTheUsersYes() {
        AppHost.grantPermissions();
        ((WifiManager) AppHost.app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        // With Wi-Fi off, the launcher asks about the resource pack before downloading anything.
        waitFor("the mobile-data question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(question).getMessage().toString().contains("音色与节奏资源包"));
        assertFalse(new File(StoragePaths.getBasePath() + "/Drum/CLASSIC/1.OGG").exists());
        // Answering no closes the launcher, and the download never happens.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        waitFor("the launcher to close", welcome::isFinishing);
        assertFalse(new File(StoragePaths.getBasePath() + "/Drum/CLASSIC/1.OGG").exists());
    }

    @Test
    public void unreachableGatewayStillOpensHomeWithTheFailureToast() {
        // Even with the server offline, the launcher moves on to home and shows a toast saying it
        // cannot connect.
        server.online = false;
        AppHost.grantPermissions();
        Robolectric.buildActivity(WelcomeActivity.class).setup();

        follow(SongListActivity.class);

        assertTrue(ShadowToast.showedToast("无法连接网络"));
    }

    @Test
    public void deniedPermissionShowsTheDialogWhoseYesOpensTheAppSettings() {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The request code and the permission names are passed in unchanged; only the second
        // result is denied.
        welcome.onRequestPermissionsResult(136, new String[]{"a", "b", "c"},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});

        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The message is expected to mention storage access and not location.
        assertTrue(dialog.getMessage().toString().contains("读写手机存储"));
        assertFalse(dialog.getMessage().toString().contains("定位"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Yes opens the system's application details screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, AppHost.nextStarted("app settings").getAction());
    }
}
