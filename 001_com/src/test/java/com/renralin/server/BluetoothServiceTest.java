/*
 * Exercises the BluetoothService singleton against a StandInDevice installed by name and address,
 * with SettingsStore holding the bound address and the device settings. Tests start a link with
 * autoConnect, wait for getState() to reach 2, and watch the service's local broadcasts through
 * states(). Because every test shares the singleton, closeTheLink turns off auto reconnect and
 * disconnects afterwards, so neither a link nor a reconnect loop carries over into the next test.
 */
package com.renralin.server;

import static com.renralin.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.renralin.AppHost;
import com.renralin.stubs.StandInDevice;
import com.renralin.util.SettingsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {

    static final String ADDRESS = "C0:FF:EE:00:00:21";
    final BluetoothService service = BluetoothService.getInstance();

    @After
    public void closeTheLink() {
        // Auto reconnect goes off first, because disconnect() otherwise starts scanning for the
        // bound device again.
        service.setAutoReconnect(false);
        service.disconnect();
    }

    @Test
    public void eachConnectionPushesTheStoredSettingsWhichWhileDisconnectedAreRefused() {
        StandInDevice device = StandInDevice.install("RenraLin-01", ADDRESS);
        SettingsStore.getInstance().putString("DEVICE_ADDRESS", ADDRESS);
        SettingsStore.getInstance().putInt("SettingDeviceActivity:progress:2", 7);
        SettingsStore.getInstance().putBoolean("SettingDeviceActivity:progress:checked", false);

        // With no link, write() returns false rather than holding the byte for later.
        assertFalse(service.write((byte) 0xCC));
        assertTrue(service.autoConnect(true));

        waitFor("the link", () -> service.getState() == 2);
        // Every write the device received, in order, once the link is up; the fourth entry carries
        // the stored value 7 while the others keep their values.
        assertEquals(Arrays.asList("B0 01", "00 00 00 05", "00 00 01 05",
                "00 02 01 07", "00 02 02 05", "00 02 04 05", "00 02 08 05"), device.received());
    }

    @Test
    public void aDeviceWithoutTheUartServiceIsDroppedWith102() {
        StandInDevice device = StandInDevice.install("RenraLin-01", ADDRESS);
        // uart = false makes the device come up without the service the link needs.
        device.uart = false;
        SettingsStore.getInstance().putString("DEVICE_ADDRESS", ADDRESS);
        // The receiver is registered before connecting, so the first broadcasts are not missed.
        List<String> states = states("102", "34");

        service.autoConnect(false);

        // disconnect() scans for the bound device again, so the round repeats while it is in reach.
        waitFor("102", () -> states.size() >= 2);
        // Only the first round is compared, since later rounds keep adding actions to the list.
        assertEquals(Arrays.asList("102", "34"), states.subList(0, 2));
        assertTrue(service.getState() != 2);
    }

    @Test
    public void noDeviceWithinTheScanTimeShowsNotFoundAndKeepsLooking() {
        // Only the adapter is enabled and no device is installed, so every scan ends empty.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SettingsStore.getInstance().putString("DEVICE_ADDRESS", ADDRESS);
        List<String> scans = states("3");

        assertTrue(service.autoConnect(true));
        // Advancing the main looper 15 seconds lets scan rounds time out. Two "3" broadcasts show
        // the search started again after the not-found toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));

        assertEquals("未找到空气拨片", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("3", "3"), scans);
    }

    @Test
    public void aFailedLinkIsDroppedAndFoundAgainAndConnectingElsewhereClosesIt() throws Exception {
        StandInDevice.install("RenraLin-01", ADDRESS);
        SettingsStore.getInstance().putString("DEVICE_ADDRESS", ADDRESS);
        assertTrue(service.autoConnect(true));
        waitFor("the link", () -> service.getState() == 2);

        // The stack reports the link with an error status: the service drops it and finds the device again.
        BluetoothGatt gatt = gatt();
        // Calls the GATT callback the way the stack would, with a non-zero status and a connected
        // state; the service closes that gatt and then connects through a new one.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_CONNECTED);
        assertTrue(shadowOf(gatt).isClosed());
        waitFor("the link again", () -> service.getState() == 2);

        // Connecting to another address closes the link to this device.
        gatt = gatt();
        service.connect("C0:FF:EE:00:00:22", false);
        assertTrue(shadowOf(gatt).isClosed());
    }

    BluetoothGatt gatt() throws Exception {
        // The connection object is private, so reflection reads the live value from the singleton.
        Field field = BluetoothService.class.getDeclaredField("gatt");
        field.setAccessible(true);
        return (BluetoothGatt) field.get(service);
    }

    /** The service's state broadcasts with these actions, as they come. */
    static List<String> states(String... actions) {
        // A synchronized list, because the receiver adds to it while the test reads it.
        final List<String> out = Collections.synchronizedList(new ArrayList<String>());
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                out.add(intent.getAction());
            }
        }, filter);
        return out;
    }
}
