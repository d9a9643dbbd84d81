/*
 * Stand-in for the "RenraLin" air pick, the Bluetooth LE peripheral the app talks to. It is a plain
 * stand-in on Robolectric's Bluetooth shadows, not the device's firmware. It:
 *  - advertises its name to every LE scan the app runs (BluetoothAdapter.startLeScan callbacks, on the
 *    main looper, as Android delivers them) while it is on and not connected;
 *  - takes the GATT connection with the Nordic UART service (6e400001, RX 6e400002 written by the app,
 *    TX 6e400003 notified to the app, CCCD 2902); with uart = false it offers another service only;
 *  - records each packet the app writes to RX, and answers by the app's protocol: 0xCC → [CC, firmware
 *    level], 0xCB → [CB, battery %], 0xDF → it drops the link and restarts as its DFU bootloader, which
 *    advertises "Aero_DFU" at its address with the last byte minus 1 (the transfer itself is not here);
 *  - sends what a test makes it send (a click, strums, drum pads, the 0xB0 warning, 0x0F retry).
 * The link's callbacks and the device's packets reach the app on the main looper, in order.
 *
 * Use: StandInDevice d = StandInDevice.install("RenraLin-01", "C0:FF:EE:00:00:21"); the app's scan finds
 * it and connects; d.battery = 55; d.click(); d.pad(1); d.send(0x00, 1, 2); d.received() lists what the
 * app wrote ("CC", "B0 00", ...); d.disconnect() drops the link; d.remove() switches it off.
 */
package com.renralin.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public final class StandInDevice {

    public static final UUID UART_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID UART_RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID UART_TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID DEVICE_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

    private static StandInDevice current;

    /** The answer to 0xCC; 3 is the level of the firmware the stand-in server offers. */
    public volatile int firmwareLevel = 3;
    /** The answer to 0xCB. */
    public volatile int battery = 80;
    /** False: the device offers no UART service on its next connection. */
    public volatile boolean uart = true;
    public volatile int rssi = -50;

    public final String name;
    public final String address;
    /** The address its DFU bootloader advertises at. */
    public final String dfuAddress;

    private final Application app;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private final AtomicBoolean advertPending = new AtomicBoolean();
    private volatile BluetoothDevice advertised;
    private volatile BluetoothGatt link;
    private volatile boolean notifying;
    private volatile boolean on = true;

    private StandInDevice(String name, String address) {
        this.name = name;
        this.address = address;
        int last = Integer.parseInt(address.substring(15, 17), 16) - 1;
        this.dfuAddress = address.substring(0, 15) + String.format("%02X", last < 0 ? 0xFF : last);
        app = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        advertised = device;
    }

    /**
     * Switches on a device with this name and address (e.g. "RenraLin-01", "C0:FF:EE:00:00:21") within
     * reach of the phone, whose Bluetooth is turned on. It replaces the device installed before.
     */
    public static synchronized StandInDevice install(String name, String address) {
        if (current != null) {
            current.remove();
        }
        StandInDevice d = new StandInDevice(name, address);
        shadowOf(d.adapter).setEnabled(true);
        current = d;
        Thread radio = new Thread(d::advertiseLoop, "StandInDevice " + address);
        radio.setDaemon(true);
        radio.start();
        return d;
    }

    /** Sends one packet (each value one byte) to the app on TX; false when no link takes it. */
    public boolean send(int... values) {
        final byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        final BluetoothGatt gatt = link();
        if (gatt == null || !notifying) {
            return false;
        }
        // Packets of any length go to the app in one notification, where a real link carries at
        // most the MTU minus 3 bytes in one, 20 with the default MTU of 23.
        main.post(() -> {
            if (link != gatt || !notifying) {
                return;
            }
            BluetoothGattCharacteristic tx = gatt.getService(UART_SERVICE).getCharacteristic(UART_TX);
            tx.setValue(bytes);
            ((Link) shadowOf(gatt).getGattCallback()).app.onCharacteristicChanged(gatt, tx);
        });
        return true;
    }

    /** A single click on the pick: [00]. */
    public boolean click() {
        return send(0x00);
    }

    /** A strum: [00 a b]. */
    public boolean strum(int a, int b) {
        return send(0x00, a, b);
    }

    /** A hit on drum pad n: [02 n]. */
    public boolean pad(int n) {
        return send(0x02, n);
    }

    /** The battery warning: [B0 %]; 0 means the pick switched itself off. */
    public boolean batteryWarning(int percent) {
        return send(0xB0, percent);
    }

    /** The device asks the app to connect again: [0F]. */
    public boolean askRetry() {
        return send(0x0F);
    }

    /** The packets the app wrote, in order, as hex: "CC", "B0 00", "00 02 01 05". */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void clearReceived() {
        received.clear();
    }

    public boolean connected() {
        return link() != null;
    }

    /** True once it restarted as its DFU bootloader ("Aero_DFU" at dfuAddress). */
    public boolean inBootloader() {
        return advertised != device;
    }

    /** The device drops the link (out of reach a moment); it advertises again. */
    public void disconnect() {
        main.post(() -> {
            BluetoothGatt gatt = link();
            if (gatt != null) {
                shadowOf(gatt).notifyDisconnection(address);
            }
        });
    }

    /** Switched off: the link drops and it no longer advertises. */
    public synchronized void remove() {
        disconnect();
        on = false;
        if (current == this) {
            current = null;
        }
    }

    // ---- radio

    /** The live link: a link the app closed is gone. */
    private BluetoothGatt link() {
        BluetoothGatt gatt = link;
        if (gatt != null && shadowOf(gatt).isClosed()) {
            link = null;
            notifying = false;
            return null;
        }
        return gatt;
    }

    private void advertiseLoop() {
        while (on && RuntimeEnvironment.getApplication() == app) {
            if (link() == null && advertPending.compareAndSet(false, true)) {
                main.post(this::advertise);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void advertise() {
        advertPending.set(false);
        if (!on || link() != null) {
            return;
        }
        List<BluetoothAdapter.LeScanCallback> scans;
        try {
            scans = new ArrayList<>(shadowOf(adapter).getLeScanCallbacks());
        } catch (ConcurrentModificationException e) {
            return; // a scan started or stopped on another thread meanwhile: next round
        }
        BluetoothDevice dev = advertised;
        for (BluetoothAdapter.LeScanCallback scan : scans) {
            if (shadowOf(adapter).getLeScanCallbacks().contains(scan)) {
                scan.onLeScan(dev, rssi, scanRecord(dev.getName()));
            }
        }
    }

    private static byte[] scanRecord(String name) {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        byte[] r = new byte[3 + 2 + n.length];
        r[0] = 2;
        r[1] = 0x01; // flags
        r[2] = 0x06;
        r[3] = (byte) (n.length + 1);
        r[4] = 0x09; // complete local name
        System.arraycopy(n, 0, r, 5, n.length);
        return r;
    }

    /** The app called connectGatt on this device: the connection comes up on the main looper. */
    private void onNewGatt(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.setGattCallback(new Link(shadow.getGattCallback()));
        BluetoothGattService service;
        if (uart) {
            service = new BluetoothGattService(UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(UART_RX,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UART_TX,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            tx.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(tx);
            shadow.allowCharacteristicNotification(tx);
        } else {
            service = new BluetoothGattService(DEVICE_INFO_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        }
        shadow.addDiscoverableService(service);
        main.post(() -> {
            // When the device is off, in its bootloader or already linked, the app's attempt gets
            // no callback at all, while Android ends a direct connection attempt that reaches no
            // device with a disconnected state change after a timeout.
            if (on && !inBootloader() && link() == null && !shadow.isClosed()) {
                shadow.notifyConnection(address);
            }
        });
    }

    private void answer(byte[] packet) {
        switch (packet[0] & 0xFF) {
            case 0xCC:
                send(0xCC, firmwareLevel);
                break;
            case 0xCB:
                send(0xCB, battery);
                break;
            case 0xDF:
                BluetoothDevice boot = adapter.getRemoteDevice(dfuAddress);
                shadowOf(boot).setName("Aero_DFU");
                advertised = boot;
                disconnect();
                break;
            default:
                break;
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(s.length() == 0 ? "" : " ").append(String.format("%02X", b & 0xFF));
        }
        return s.toString();
    }

    /** Stands between the shadow link and the app's callback: the device's side of the link. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                link = gatt;
                notifying = false;
                app.onConnectionStateChange(gatt, status, newState);
                return;
            }
            if (link == gatt) {
                link = null;
                notifying = false;
            }
            // Android tells the app later, and not at all once it closed the link.
            main.post(() -> {
                if (!shadowOf(gatt).isClosed()) {
                    app.onConnectionStateChange(gatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (CCCD.equals(descriptor.getUuid()) && link == gatt) {
                notifying = Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, descriptor.getValue());
            }
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (UART_RX.equals(characteristic.getUuid()) && link == gatt) {
                final byte[] packet = characteristic.getValue().clone();
                received.add(hex(packet));
                if (packet.length > 0) {
                    main.post(() -> answer(packet));
                }
            }
            app.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            app.onReadRemoteRssi(gatt, rssi, status);
        }
    }
}
