/*
 * Turns incoming byte packets into callbacks: dispatch reads the command code in byte 0 and passes
 * bytes 1 to 3 as arguments to the matching abstract method, which a subclass implements. Two
 * codes are handled here instead, posting either a delayed reconnect through BluetoothService or a
 * battery dialog activity onto the shared Handler.
 */
package com.renralin.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.renralin.activity.DialogActivity;
import com.renralin.server.BluetoothService;

public abstract class PacketHandler {
    Context context;

    public PacketHandler(Context context) {
        this.context = context;
    }

    /**
     * Created with the constructing thread's Looper, so a subclass must be built on a thread that
     * has one, and all posted work runs there.
     */
    Handler handler = new Handler();

    public void dispatch(byte[] packet) {
        // Every known command reads packet[1], and 0x01 reads up to packet[3]; shorter packets
        // throw ArrayIndexOutOfBoundsException. Unknown codes are ignored.
        switch (packet[0]) {
            case (byte)0xCC:
                // Level and battery values are widened as unsigned (0xFF gives 255), while
                // onSignal, onPairValue, onTripleValue and onStatus receive the sign-extended byte
                // (0xFF gives -1).
                onLevel(CommonUtils.unsignedByte(packet[1]));
                break;
            case (byte) 0xCB:
                onSignal(packet[1]);
                break;
            case (byte)0xB0:
                showBatteryDialog(CommonUtils.unsignedByte(packet[1]));
                break;
            case (byte)0xDF:
                onDeviceReset();
                break;
            case (byte)0x0F:
                scheduleRetry();
                break;
            case (byte)0x00:
                // A 0x00 packet of three or more bytes carries a channel and a value; a shorter
                // one is a plain button press.
                if (packet.length>2) onPairValue(packet[1],packet[2]);
                else buttonClick();
                break;
            case (byte)0x01:
                onTripleValue(packet[1],packet[2],packet[3]);
                break;
            case (byte)0x02:
                onStatus(packet[1]);
                break;
            default:
                break;
        }
    }

    public void scheduleRetry() {
        // Retries the connection 2 seconds later, on the Handler's thread.
        handler.postDelayed(() -> BluetoothService.getInstance().autoConnect(true), 2000);
    }

    public void showBatteryDialog(int val) {
        handler.post(() -> {
            Intent intent = new Intent(context, DialogActivity.class);
            intent.putExtra("battery",val);
            context.startActivity(intent);
        });
    }

    public abstract void onStatus(int code);

    public void buttonClick(){

    }

    public abstract void onPairValue(int channel, int value);

    public abstract void onTripleValue(int channel,int alt,int timer);

    public abstract void onLevel(int level);

    public abstract void onSignal(int level);

    public abstract void onDeviceReset();
}
