/*
 * Keeps one process-wide link to a BLE device that offers a UART-style service. It scans for the
 * address saved in SettingsStore, opens a GATT connection, discovers the UART service, turns on
 * notifications for its TX characteristic, and then lets callers write bytes to its RX
 * characteristic. init must run first, because it stores the Context, gets the adapter and creates
 * the Handler that the scan timeout uses. Progress and errors are reported as integer codes, both
 * to an optional DataListener and as local broadcasts whose action is the code in decimal. The
 * GATT callback, scan callback and runnables all share the gatt, connectionState, deviceAddress
 * and autoReconnect fields.
 */
package com.renralin.server;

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
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.renralin.music.R;
import com.renralin.util.CommonUtils;
import com.renralin.util.PacketHandler;
import com.renralin.util.SettingsStore;

import java.util.UUID;

public class BluetoothService {
    private static final String logTag = "b";
    /**
     * Standard 16-bit Bluetooth UUIDs expanded onto the base UUID; within this class only
     * CLIENT_CONFIG_UUID is used, to find the descriptor that turns notifications on.
     */
    public static final UUID TX_POWER_SERVICE_UUID = UUID.fromString("00001804-0000-1000-8000-00805f9b34fb");
    public static final UUID TX_POWER_LEVEL_UUID = UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    // UUID for Nordic BLE UART service.
    public static final UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    // UUID for the UART Rx characteristic - written to send data to the device
    public static final UUID UART_RX_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * The device notifies on this characteristic; enableNotifications subscribes to it and
     * notifyCharacteristic forwards its value.
     */
    public static final UUID UART_TX_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * Created lazily by getInstance; other classes, such as DeviceSettingsSender and
     * DownloadService, reach the service only through it.
     */
    private static BluetoothService instance;

    private BluetoothGatt gatt;
    private Context context;
    /**
     * Only the three values below are ever assigned. STATE_CONNECTED is set only once the UART
     * service, RX characteristic and notifications are all ready, not when the link itself comes
     * up.
     */
    private int connectionState = STATE_DISCONNECTED;

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    /**
     * Stays null until initialize succeeds; both connect overloads return false while it is null.
     */
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;

    /**
     * uartService and rxCharacteristic are filled in by onServicesDiscovered and cleared on every
     * disconnect; write refuses to send while either is null.
     */
    private BluetoothGattService uartService;
    private BluetoothGattCharacteristic rxCharacteristic;
    /**
     * Restored from the "DEVICE_ADDRESS" setting by init and autoConnect and overwritten by each
     * connect call; the scan callback matches discovered devices against it.
     */
    private String deviceAddress;
    /**
     * When true, dropped links and failed discovery lead to autoConnect(true), which rescans for
     * deviceAddress.
     */
    private boolean autoReconnect = false;
    /**
     * When listener is set it receives state codes and, through notifyCharacteristic, TX data in
     * place of broadcasts; when valueListener is set it gets every raw notification payload.
     */
    private DataListener listener;
    private PacketHandler valueListener;

    /**
     * Created in init on the calling thread's Looper; the 15 s scan timeout is posted to it.
     */
    private Handler handler;


    /**
     * Device last reported by the scan callback; connectRunnable connects to this object instead
     * of looking the address up again.
     */
    private BluetoothDevice device;

    private BluetoothService() {


    }

    public static BluetoothService getInstance() {
        if (instance == null) {
            instance = new BluetoothService();
        }
        return instance;
    }

    /**
     * The order matters: context must be stored before initialize, which uses it to get the
     * Bluetooth system service, and SettingsStore must be initialised before the saved address is
     * read. An empty saved address leaves deviceAddress unchanged, so an earlier value survives.
     */
    public void init(Context context) {
        this.context = context;
        initialize();
        SettingsStore.getInstance().init(context);

        if (handler == null) {
            handler = new Handler();
        }
        String address = SettingsStore.getInstance().getString("DEVICE_ADDRESS", "");
        if (!"".equals(address)) {
            deviceAddress = address;
        }
    }

    private Context getContext() {
        return context;
    }

    private String getString(int resId) {
        return context.getString(resId);
    }

    /**
     * Each code goes to both channels: the listener gets onData(state, null), and a local
     * broadcast is sent whose action is the code as text, e.g. state 34 gives the action "34".
     */
    private void broadcastState(int state) {
        if (listener!=null)listener.onData(state, null);
        Intent intent = new Intent(state + "");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Unlike broadcastState, only one channel is used: the listener when set, otherwise a
     * broadcast. A TX characteristic value reaches the listener as onData(85, value), replacing
     * state, or rides on the broadcast as an extra keyed "85"; other characteristics carry no
     * data.
     */
    private void notifyCharacteristic(int state, BluetoothGattCharacteristic characteristic) {
        if (listener!=null){
            if (UART_TX_UUID.equals(characteristic.getUuid())) {
                listener.onData(85, characteristic.getValue());
            } else {
                listener.onData(state, null);
            }
        } else {
            Intent intent = new Intent(state + "");
            if (UART_TX_UUID.equals(characteristic.getUuid())) {
                intent.putExtra(85 + "", characteristic.getValue());
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (bluetoothManager == null) {
            // The manager is cached after the first success, while the adapter is fetched again on
            // every call.
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(logTag, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(logTag, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * discover proper device, and connect it.
     */
    public boolean autoConnect(boolean autoReconnect) {
        // Clears the flag the scan callback and the timeout use to tell whether this scan has
        // already found its device.
        scanTimedOut = false;
        this.autoReconnect = autoReconnect;
        String address = SettingsStore.getInstance().getString("DEVICE_ADDRESS", "");
        Log.d(logTag, "autoConnect: " + address + "," + autoReconnect);
        if (!"".equals(address)) {
            deviceAddress = address;
            // Removing any pending timeout first keeps just one 15 s deadline per scan; if the
            // device is not seen by then, scanTimeoutRunnable stops the scan.
            handler.removeCallbacks(scanTimeoutRunnable);
            handler.postDelayed(scanTimeoutRunnable, 15000);

            // Stopping first keeps the same callback from being registered twice when a scan is
            // already running.
            bluetoothAdapter.stopLeScan(leScanCallback);
            if (bluetoothAdapter.startLeScan(leScanCallback)) {
                broadcastState(3);
                Log.d(logTag, "autoConnect: startLeScan");
            } else {
                Log.d(logTag, "autoConnect: startLeScan Failed");
            }
            // Returns true whenever an address is saved, even if the scan failed to start; it
            // returns false only when no address is saved.
            return true;
        }

        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        Log.d(logTag, "autoConnect: address=\"\"");
        return false;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The connection result
     *         is reported asynchronously through the
     *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *         callback.
     */
    public boolean connect(final String address, boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
        if (bluetoothAdapter == null || address == null) {
            Log.w(logTag, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Close any previous connection before connecting again.
        if (deviceAddress != null
                && gatt != null) {
            // The old client is closed before gatt is replaced, so its connection is released
            // instead of being left open.
            gatt.close();
        }

        gatt = null;

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        // Only devices whose cached name contains a fixed marker string are accepted; a device
        // with no known name is rejected too, and code 34 is broadcast.
        if (device == null || device.getName() == null || !device.getName().contains("RenraLin")) {
            Log.w(logTag, "Device not found.  Unable to connect.");
            broadcastState(34);
            return false;
        }
        broadcastState(119);

        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        gatt = device.connectGatt(context, false, gattCallback);
        // The rest happens in gattCallback: onConnectionStateChange starts discovery and
        // onServicesDiscovered finishes setup, so connectionState stays CONNECTING until then.
        Log.d(logTag, "Trying to create a new connection.");
        deviceAddress = address;
        connectionState = STATE_CONNECTING;

        return true;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param device The destination device.
     * @return Return true if the connection is initiated successfully. The connection result
     *         is reported asynchronously through the
     *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *         callback.
     */
    public boolean connect(BluetoothDevice device, boolean autoReconnect) {
        // Same flow as connect(String, boolean), but it takes the device object found by the scan,
        // so no address lookup is done, and any pending reliable write is aborted before the old
        // client is closed.
        this.autoReconnect = autoReconnect;
        if (bluetoothAdapter == null) {
            Log.w(logTag, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Close any previous connection before connecting again.
        if (deviceAddress != null
                && gatt != null) {
            gatt.abortReliableWrite();
            gatt.close();
        }
        gatt = null;

        if (device == null || device.getName() == null || !device.getName().contains("RenraLin")) {
            Log.w(logTag, "Device not found.  Unable to connect.");
            broadcastState(34);
            return false;
        }
        broadcastState(119);

        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        gatt = device.connectGatt(context, false, gattCallback);
        Log.d(logTag, "Trying to create a new connection.");
        deviceAddress = device.getAddress();
        connectionState = STATE_CONNECTING;

        return true;
    }

    /**
     * Disconnects and closes the current GATT connection, then starts scanning for the
     * saved device again.
     */
    public void disconnect() {
        // With no open client this returns at once, changing no state and starting no rescan.
        if (bluetoothAdapter == null || gatt == null) {
            Log.w(logTag, "BluetoothAdapter not initialized");
            return;
        }
        if (gatt != null) {
            gatt.disconnect();

            // Exceptions from close are swallowed, so the reset below always runs.
            try {
                gatt.close();
            } catch (Exception ex) {
                // ignore
            }

        }
        connectionState = STATE_DISCONNECTED;
        Log.i(logTag, "Disconnected from GATT server.");
        broadcastState(34);

        // Clearing these makes write return false until a new discovery completes.
        gatt = null;
        uartService = null;
        rxCharacteristic = null;
        // autoConnect is always called here; it rescans whenever an address is saved, even when
        // autoReconnect is false, and the flag is only passed on to the next connect.
        autoConnect(autoReconnect);
    }

    /**
     * Subscribing takes two steps: setCharacteristicNotification turns on local delivery, and
     * writing ENABLE_NOTIFICATION_VALUE to the TX characteristic's client configuration descriptor
     * asks the device to send. The return value only says whether the descriptor write was
     * started.
     */
    private boolean enableNotifications() {
        BluetoothGattService uartService = gatt.getService(UART_SERVICE_UUID);
        if (uartService == null) {
            logError("Rx service not found!");
            broadcastState(102);
            return false;
        }
        BluetoothGattCharacteristic txCharacteristic = uartService.getCharacteristic(UART_TX_UUID);
        if (txCharacteristic == null) {
            logError("Tx charateristic not found!");
            broadcastState(102);
            return false;
        }

        boolean success = gatt.setCharacteristicNotification(txCharacteristic, true);
        if (!success) {
            return false;
        }

        BluetoothGattDescriptor cccd = txCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(cccd);
    }


    /**
     * Writes the given bytes to the device's UART Rx characteristic.
     * It can be called from outside of the class to send data to the device
     *
     * @param bytes the data to send
     * @return true if the write was started
     */
    public boolean write(byte... bytes) {
        // All four checks must pass; a false return means nothing was queued. For example,
        // write((byte) 1, (byte) 2) sends a two-byte value once the link is fully set up.
        if (gatt == null) return false;
        if (uartService == null) return false;
        if (rxCharacteristic == null) return false;
        if (connectionState != STATE_CONNECTED) {
            return false;
        }
        rxCharacteristic.setValue(bytes);
        // writeCharacteristic reports whether the write was started, not whether the device
        // received it.
        boolean status = gatt.writeCharacteristic(rxCharacteristic);

        Log.d(logTag, "write TXchar - status=" + status);
        return status;
    }


    private void logError(String msg) {
        Log.e(logTag, msg);
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public int getConnectionState() {
        return connectionState;
    }
    /**
     * Thin aliases: getState returns connectionState, and writeSetting sends exactly four bytes
     * through write.
     */
    public int getState() { return getConnectionState(); }
    public boolean writeSetting(byte a, byte b, byte c, byte d) { return write(a, b, c, d); }


    /**
     * Set true by the scan callback when the target is found and reset by autoConnect; while it is
     * true, the timeout does nothing and further scan results are ignored.
     */
    private boolean scanTimedOut = false;
    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Any status other than success is treated as a lost link, whatever newState is.
        // autoReconnect is read before disconnect(), which closes the client, clears the UART
        // fields and calls autoConnect itself; the autoConnect(true) that follows starts the scan
        // once more with reconnect forced on.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                connectionState = STATE_DISCONNECTED;
                boolean autoReconnect = BluetoothService.this.autoReconnect;
                disconnect();
                if (autoReconnect && deviceAddress != null) {
                    autoConnect(true);
                }
                broadcastState(34);
                return;
            }
            // Discovery is started through the stored client, and its result arrives in
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(logTag, "Connected to GATT server.");
                Log.i(logTag, "Attempting to start service discovery:" + BluetoothService.this.gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A clean disconnect clears the fields and closes the client here instead of
                // calling disconnect(), so at most one autoConnect follows, and only when
                // autoReconnect is set.
                connectionState = STATE_DISCONNECTED;
                BluetoothService.this.uartService = null;
                BluetoothService.this.rxCharacteristic = null;
                if (BluetoothService.this.gatt != null) {
                    BluetoothService.this.gatt.close();
                    BluetoothService.this.gatt = null;
                }
                Log.i(logTag, "Disconnected from GATT server.");
                broadcastState(34);
                if (autoReconnect && deviceAddress != null) {
                    autoConnect(true);
                }
            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                connectionState = STATE_CONNECTING;
                Log.i(logTag, "Connecting from GATT server.");
                broadcastState(119);
            }
        }

        // Reads the service through the stored gatt field, not the g parameter. Each missing piece
        // (service, RX characteristic, notifications) ends in disconnect() and a possible rescan;
        // the first two also broadcast code 102.
        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(logTag, "onServicesDiscovered = " + status);
                uartService = gatt.getService(UART_SERVICE_UUID);
                if (uartService == null) {
                    logError("Rx service not found!");
                    broadcastState(102);
                    boolean autoReconnect = BluetoothService.this.autoReconnect;
                    disconnect();
                    if (autoReconnect && deviceAddress != null) {
                        autoConnect(true);
                    }
                    return;
                }
                rxCharacteristic = uartService.getCharacteristic(UART_RX_UUID);
                if (rxCharacteristic == null) {
                    logError("Rx charateristic not found!");
                    broadcastState(102);
                    boolean autoReconnect = BluetoothService.this.autoReconnect;
                    disconnect();
                    if (autoReconnect && deviceAddress != null) {
                        autoConnect(true);
                    }
                    return;
                }
                if (!enableNotifications()) {
                    boolean autoReconnect = BluetoothService.this.autoReconnect;
                    disconnect();
                    if (autoReconnect && deviceAddress != null) {
                        autoConnect(true);
                    }
                    return;
                }
                // connectionState must become CONNECTED before sendSettings, because write rejects
                // every call until then; codes 17 and 51 are broadcast afterwards.
                connectionState = STATE_CONNECTED;
                DeviceSettingsSender.sendSettings();
                broadcastState(17);
                Log.d(logTag, "onServicesDiscovered ok");
                broadcastState(51);
            } else {
                // A failed discovery gets the same teardown and rescan, with no code sent except
                // the 34 that disconnect broadcasts.
                boolean autoReconnect = BluetoothService.this.autoReconnect;
                disconnect();
                if (autoReconnect && deviceAddress != null) {
                    autoConnect(true);
                }
                Log.w(logTag, "onServicesDiscovered received: " + status);
            }
        }

        // Only successful reads are forwarded, under code 68.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                notifyCharacteristic(68, characteristic);
            }
        }

        // With a PacketHandler set, the raw payload goes only to it, and the listener and
        // broadcasts never see the data. The length check guards value[1] in the log: a one-byte
        // payload is dispatched but not logged.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            if (valueListener != null) {
                byte[] value = characteristic.getValue();
                valueListener.dispatch(value);
                if (value.length > 1) {
                    Log.i(logTag, "data deal:" + value[0] + ":" + value[1]);
                }
            } else {

                Log.i(logTag, "data received");
                notifyCharacteristic(68, characteristic);
            }

        }
    };

    private final BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                // Runs for every advertisement during a scan. Only the first match of
                // deviceAddress while scanTimedOut is false triggers a connect, so repeated
                // advertisements from the same device are ignored.
                @Override
                public void onLeScan(final BluetoothDevice newDevice, int rssi, byte[] scanRecord) {
                    if (deviceAddress.equals(newDevice.getAddress())
                            && !scanTimedOut
                            ) {
                        scanTimedOut = true;

                        // Cancelling the timeout keeps it from showing the not-found toast after
                        // the device was already found.
                        handler.removeCallbacks(scanTimeoutRunnable);

                        bluetoothAdapter.stopLeScan(leScanCallback);
                        if (bluetoothAdapter.isDiscovering()) {
                            bluetoothAdapter.cancelDiscovery();
                        }
                        // connectRunnable is run directly on the scan callback's thread, not
                        // posted to handler; it connects using the device object stored here.
                        instance.device = newDevice;
                        connectRunnable.run();
                    }
                }
            };

    private final Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            // device is set just before this runs from the scan callback, so the address branch is
            // reached only when no device was ever stored.
            if (device != null) {
                connect(device, autoReconnect);
            } else {
                // use address to search for device
                connect(deviceAddress, autoReconnect);
            }
        }
    };

    /**
     * Fires 15 s after autoConnect unless the scan callback removed it. With autoReconnect on it
     * starts a new scan, so a missing device is searched for again every 15 s until it is found or
     * autoReconnect is turned off.
     */
    private final Runnable scanTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!scanTimedOut) {
                bluetoothAdapter.stopLeScan(leScanCallback);
                if (bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery();
                }
                // The toast and rescan are skipped when a connection attempt is already under way
                // or up.
                if (connectionState == STATE_DISCONNECTED) {
                    CommonUtils.showToast(getContext(), getString(R.string.pick_not_found));
                    if (autoReconnect) {
                        autoConnect(true);
                    }
                }
            }
        }
    };

    public void setListener(DataListener listener) {
        this.listener = listener;
    }

    public void setValueListener(PacketHandler valueListener) {
        this.valueListener = valueListener;
    }

    /**
     * type is a connection state code with null data, or 85 with the TX characteristic's bytes.
     */
    public interface DataListener {
        public void onData(int type, byte[] data);
    }
}
