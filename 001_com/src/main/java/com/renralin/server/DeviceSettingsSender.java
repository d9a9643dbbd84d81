/*
 * Pushes the stored device settings to the device right after BluetoothService marks its UART link
 * connected in onServicesDiscovered. It reads six values and a flag from SettingsStore, then sends
 * one 2-byte packet and six 4-byte packets through BluetoothService.write in a fixed order.
 */
package com.renralin.server;

import com.renralin.util.SettingsStore;

public class DeviceSettingsSender {
    public static void sendSettings() {
        // now send settings
        int[] progress = new int[6];
        for (int i = 0; i < progress.length; i++) {
            // Unsaved values default to 5, and each is cast to a byte, so 200 would go out as -56.
            progress[i] = SettingsStore.getInstance().getInt("SettingDeviceActivity:progress:" + i, 5);
        }
        boolean isChecked = SettingsStore.getInstance().getBoolean("SettingDeviceActivity:progress:checked", true);
        // Write results are ignored; when the link is not connected, each call just returns false
        // and nothing is sent.
        BluetoothService.getInstance().write((byte) 0xb0, (byte) (isChecked ? 0 : 1));
        BluetoothService.getInstance().write((byte) 0, (byte) 0, (byte) 0, (byte) progress[0]);
        BluetoothService.getInstance().write((byte) 0, (byte) 0, (byte) 1, (byte) progress[1]);
        BluetoothService.getInstance().write((byte) 0, (byte) 2, (byte) 1, (byte) progress[2]);
        BluetoothService.getInstance().write((byte) 0, (byte) 2, (byte) 2, (byte) progress[3]);
        BluetoothService.getInstance().write((byte) 0, (byte) 2, (byte) 4, (byte) progress[4]);
        BluetoothService.getInstance().write((byte) 0, (byte) 2, (byte) 8, (byte) progress[5]);
    }
}
