/*
 * Checks what the application does at start-up under Robolectric. Fresco is initialised, no device
 * address is stored, the Bluetooth state is 0, the song folder is created and notification 153 is
 * posted. The test then sends the local broadcasts "17" and "34". Each must show its toast, and
 * "17" must also update the notification's ticker text.
 */
package app.utils.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.renralin.AppHost;
import com.renralin.server.BluetoothService;
import com.renralin.util.SettingsStore;
import com.renralin.util.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class InitApplicationTest {

    @Test
    public void startUpPreparesTheAppAndTurnsStateBroadcastsIntoToastsAndTheNotification() {
        // Robolectric has already created the application and run its onCreate before the test
        // body.
        Context app = AppHost.app();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        assertTrue(Fresco.hasBeenInitialized());
        assertEquals("", SettingsStore.getInstance().getString("DEVICE_ADDRESS", ""));
        assertEquals(0, BluetoothService.getInstance().getState());
        assertTrue(new File(StoragePaths.getSongDir()).isDirectory());
        assertNotNull(shadowOf(notifications).getNotification(153));

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("17"));
        // LocalBroadcastManager delivers on the main looper, so the looper must run before the
        // toast exists.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已连接", ShadowToast.getTextOfLatestToast());
        assertEquals("已连接", shadowOf(notifications).getNotification(153).tickerText);

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("34"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("连接已断开", ShadowToast.getTextOfLatestToast());
    }
}
