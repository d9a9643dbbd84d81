/*
 * Reads the status notification by applying its content view to a fresh view tree on each call,
 * then clicks its buttons and runs the main looper. With a device address stored, button1 shows a
 * searching toast; the view later shows the linked text with button1 gone. With none stored, both
 * buttons start BondDeviceActivity.
 */
package app.utils.init;

import static com.renralin.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.renralin.AppHost;
import com.renralin.activity.BondDeviceActivity;
import com.renralin.music.R;
import com.renralin.server.BluetoothService;
import com.renralin.stubs.StandInDevice;
import com.renralin.util.SettingsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The buttons of the status notification InitApplication posts. */
@RunWith(RobolectricTestRunner.class)
public class StatusNotificationTest {

    @After
    public void tearDown() {
        // Reconnecting is turned off before disconnecting, so the next test starts without a link.
        BluetoothService.getInstance().setAutoReconnect(false);
        BluetoothService.getInstance().disconnect();
    }

    @Test
    public void theReconnectButtonConnectsTheBoundDevice() {
        // The returned address is then stored as the bound device before the notification is read.
        StandInDevice device = StandInDevice.install("RenraLin-01", "C0:FF:EE:00:00:21");
        SettingsStore.getInstance().putString("DEVICE_ADDRESS", device.address);
        assertEquals("BeatPad:未连接", text(R.id.textView1));

        press(R.id.button1);

        assertTrue(ShadowToast.showedToast("正在搜索空气拨片…"));
        // waitFor keeps running the main looper until the label reads the linked text.
        waitFor("the link", () -> "已连接".equals(text(R.id.textView1)));
        assertEquals(View.GONE, statusBar().findViewById(R.id.button1).getVisibility());
    }

    @Test
    public void withNothingBoundBothButtonsOpenBinding() {
        SettingsStore.getInstance().putString("DEVICE_ADDRESS", "");

        press(R.id.button1);
        assertEquals(BondDeviceActivity.class.getName(), bindStarted().getComponent().getClassName());
        press(R.id.button2);
        assertEquals(BondDeviceActivity.class.getName(), bindStarted().getComponent().getClassName());
    }

    /** The status notification as the status bar shows it. */
    private static View statusBar() {
        NotificationManager manager = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(153);
        // apply inflates a new view tree each time, so every read or click sees the latest
        // notification.
        return notification.contentView.apply(AppHost.app(), null);
    }

    private static String text(int id) {
        return ((TextView) statusBar().findViewById(id)).getText().toString();
    }

    private static void press(int button) {
        statusBar().findViewById(button).performClick();
        // Runs what the click posted to the main looper before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent bindStarted() {
        Intent intent = AppHost.nextStarted("binding");
        // The flag is needed because the start comes from outside an activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
