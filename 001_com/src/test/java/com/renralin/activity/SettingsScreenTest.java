/*
 * Tests the settings screen opened from home's settings button. tap clicks the first touchable
 * text whose label matches, and fails if none does. The first test covers the hint toasts, the
 * confirmed cache clearing and the device parameter entry. The others check for updates against
 * the served ae_apk rows in four cases: already latest; a newer row offering a dialog whose
 * confirm starts a download service with the row's URL; failure when offline; and no offer when
 * the served code equals the installed one, whatever the names.
 */
package com.renralin.activity;

import static com.renralin.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.renralin.AppHost;
import com.renralin.music.R;
import com.renralin.stubs.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    @Rule
    public final AppHost.Servers host = new AppHost.Servers();

    /** Settings, opened from home's settings button. */
    private SettingActivity openSettings() {
        SongListActivity home = Robolectric.buildActivity(SongListActivity.class).setup().get();
        home.settingClick(null);
        return AppHost.follow(SettingActivity.class);
    }

    private static void tap(SettingActivity settings, String label) {
        // Only touchable views are searched, and the first text whose label is equal gets the
        // click.
        for (View v : settings.getWindow().getDecorView().getTouchables()) {
            if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    @Test
    public void itemsShowTheirHintsClearTheCacheLabelAndOpenTheDeviceParameters() {
        SettingActivity settings = openSettings();

        tap(settings, "帮助");
        assertEquals("helpClick", ShadowToast.getTextOfLatestToast());
        tap(settings, "法律声明");
        assertEquals("lawClick", ShadowToast.getTextOfLatestToast());

        tap(settings, "清除缓存");
        // This confirmation is a support-library dialog, so it is read through ShadowDialog rather
        // than ShadowAlertDialog.
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clearing runs after the click is handled, so the main looper is drained before the label
        // and toast are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("清除缓存 0KB", ((TextView) settings.findViewById(R.id.clearText)).getText().toString());
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());

        tap(settings, "设备参数设置");
        // Only the queued start is checked; the parameter screen is not built.
        assertEquals(SettingDeviceActivity.class.getName(), AppHost.nextStarted("parameters").getComponent().getClassName());
    }

    @Test
    public void updateSaysLatestOffersANewerNameAndFailsOffline() throws Exception {
        SettingActivity settings = openSettings();

        tap(settings, "检查更新");
        // The first toast comes at once, but the result arrives later, so it is polled with
        // showedToast.
        assertEquals("正在检查更新…", ShadowToast.getTextOfLatestToast());
        waitFor("the latest toast", () -> ShadowToast.showedToast("已是最新版本"));

        // A version that is not a number leaves the code at 0: the name alone decides.
        host.server.sql("INSERT INTO ae_apk (id, type, version, comment, url) VALUES (4, 1, '1.5', '新界面', '"
                + StandInServer.FILES + "apk/renralin.apk')");
        // The same tap now finds the row just inserted and offers it.
        tap(settings, "检查更新");
        waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本：\n新界面\n是否更新？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirm starts a service, not a screen, with the row's URL in downloadUrl.
        assertEquals(StandInServer.FILES + "apk/renralin.apk",
                shadowOf(settings).getNextStartedService().getStringExtra("downloadUrl"));

        host.server.online = false;
        tap(settings, "检查更新");
        waitFor("the failure toast", () -> ShadowToast.showedToast("检查更新失败"));
    }

    @Test
    public void aServedCodeEqualToTheInstalledOneIsNoUpdateWhateverTheNames() {
        // The installed code is 1, as served; its name sorts below "1" as text.
        shadowOf(AppHost.app().getPackageManager()).getInternalMutablePackageInfo(AppHost.app().getPackageName()).versionName = "0.9";
        // Opening home runs its own update check, so its toast is awaited and the toast log reset;
        // without that, home's toast would satisfy the check after the tap.
        SettingActivity settings = openSettings();
        waitFor("home's latest toast", () -> ShadowToast.showedToast("已是最新版本"));
        ShadowToast.reset();

        tap(settings, "检查更新");
        waitFor("the latest toast", () -> ShadowToast.showedToast("已是最新版本"));
        // No dialog was shown at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
