/*
 * Builds outgoing command packets as a byte array holding the command followed by its values, and
 * keeps one error listener and one success listener stored through their setters.
 */
package com.renralin.util;

public class PacketProtocol {
    public static final int[] FRAME_HEADER = new int[]{0xF7,0x7F};
    public interface OnReceivedOKListener {
    }
    public interface OnReceiveErrorListener {

    }

    private OnReceiveErrorListener mOnReceiveErrorListener;
    private OnReceivedOKListener mOnReceivedOKListener;
    public void setOnReceiveErrorListener(OnReceiveErrorListener listener) {
        mOnReceiveErrorListener = listener;
    }
    public void setOnReceivedOKListener(OnReceivedOKListener listener) {
        mOnReceivedOKListener = listener;
    }

    // header is not written into the packet; the packet is the command followed by the values
    public static byte[] buildPacket(int header, int command, int... values) {
        int valuesLength = values.length;
        int packetLength = 1  + valuesLength;
        byte[] res = new byte[packetLength];
        res[0] = (byte) command;
        // Each value keeps only its low 8 bits: buildPacket(h, 0x01, 3, 300) gives {0x01, 0x03,
        // 0x2C}, since 300 is 0x12C.
        for (int i = 0; i < valuesLength; i++) res[i + 1] = (byte)values[i];
        return res;
    }
}
