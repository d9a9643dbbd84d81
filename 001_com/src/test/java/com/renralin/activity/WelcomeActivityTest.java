package com.renralin.activity;

import static com.renralin.AppHost.follow;
import static com.renralin.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

        follow(SongListActivity.class);

        assertTrue(new File(StoragePaths.getBasePath() + "/Drum/CLASSIC/1.OGG").isFile());
        assertTrue(new File(StoragePaths.getDataDir() + "/pop44.ffj").isFile());
        waitFor("the user registration", () -> server.received.size() == 2);
        assertEquals("/api/add/user/", server.received.get(0)[0]);
        assertTrue(server.received.get(0)[1].startsWith("uname=860000000000001&type=imei&region="));
        assertEquals("/api/stat/user/", server.received.get(1)[0]);

        // A second start finds the resource ids cached and downloads nothing.
        new File(StoragePaths.getBasePath() + "/Drum/CLASSIC/1.OGG").delete();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        follow(SongListActivity.class);
        assertFalse(new File(StoragePaths.getBasePath() + "/Drum/CLASSIC/1.OGG").exists());
    }

    @Test
    public void unreachableGatewayStillOpensHomeWithTheFailureToast() {
        server.online = false;
        AppHost.grantPermissions();
        Robolectric.buildActivity(WelcomeActivity.class).setup();

        follow(SongListActivity.class);

        assertTrue(ShadowToast.showedToast("无法连接网络"));
    }

    @Test
    public void deniedPermissionShowsTheDialogWhoseYesOpensTheAppSettings() {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.onRequestPermissionsResult(136, new String[]{"a", "b", "c"},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});

        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(dialog.getMessage().toString().contains("读写手机存储"));
        assertFalse(dialog.getMessage().toString().contains("定位"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, AppHost.nextStarted("app settings").getAction());
    }
}
