/*
 * Talks to a lock that uses a framed telegram protocol carried inside the secure link. Each
 * request method builds the start of a telegram (STX, length, command, data) and hands it to
 * sendWittkoppTelegram. That method appends an XOR checksum and ETX, splits the result into
 * numbered fragments of at most 16 bytes, and sends each one as a 0xB0 secure command. Replies
 * come back as 0x30 fragments that didReceiveCommand gathers until the last one arrives.
 * didReceiveTelegram then checks STX, reads the ACK byte, updates status and settings fields, and
 * posts the pending callback through handler. Only one callback is pending at a time, so a new
 * request replaces one still waiting.
 */
package com.solmeria.passepartout.peripherals;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.solmeria.passepartout.enums.SCKPeripheralType;
import com.solmeria.passepartout.services.BluetoothResponseCallback;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WittkoppPeripheral extends PPLDiscoveredPeripheral {
    public static final String TAG = WittkoppPeripheral.class.getSimpleName();

    /**
     * Each value stands for one bit of the status byte in a REQUEST_STATUS reply, in bit order
     * from 0x01 (BoltOpened) to 0x80 (OpenedEmergency).
     */
    public enum LockStatus {
        BoltOpened,
        BoltLocking,
        BoltLocked,
        BoltBlocked,
        OperationRunning,
        TimeDelayRunning,
        LowBattery,
        OpenedEmergency
    }

    //control characters
    public static final byte kWittkopp_STX                   = 0x02;
    public static final byte kWittkopp_ACK                   = 0x06;
    public static final byte kWittkopp_NAK                   = 0x15;
    public static final byte kWittkopp_ETX                   = 0x03;

    /**
     * inputSequencer keeps received payloads across calls until a fragment tagged 0xFF arrives.
     * outputSequencer is cleared and refilled on every send.
     */
    private int currentInputSequence = 0;
    private List<byte[]> inputSequencer = new ArrayList<byte[]>();
    private int currentOutputSequence = 0;
    private List<byte[]> outputSequencer = new ArrayList<byte[]>();
    /**
     * This is the largest telegram slice per fragment. The three-byte header is added on top, so
     * each secure command carries at most 19 bytes.
     */
    public static final int MAX_SEQUENCER_SIZE = 16;

    //commands to UNIT
    public static final byte kWittkopp_OPEN_AUTOCLOSE       = (byte) 0xA0;
    public static final byte kWittkopp_OPEN_HOLD            = (byte) 0xA1;
    public static final byte kWittkopp_CLOSE                = (byte) 0xA2;
    public static final byte kWittkopp_SET_AUTOCLOSE_TIME   = (byte) 0xB0;
    public static final byte kWittkopp_SET_TIME_DELAY       = (byte) 0xB1;
    public static final byte kWittkopp_REQUEST_STATUS       = (byte) 0xC0;
    public static final byte kWittkopp_READ_TIME_DELAY      = (byte) 0xC1;
    public static final byte kWittkopp_READ_AUTOCLOSE_TIME  = (byte) 0xC2;
    public static final byte kWittkopp_UPLOAD_DATASET       = (byte) 0xD3;
    public static final byte kWittkopp_DOWNLOAD_DATASET     = (byte) 0xD4;

    //error codes
    public static final byte kWittkopp_ERROR_BLOCKED           = (byte) 0xF3;
    public static final byte kWittkopp_ERROR_CHECKSUM          = (byte) 0xF4;
    public static final byte kWittkopp_ERROR_COMMAND           = (byte) 0xF1;
    public static final byte kWittkopp_ERROR_DATA_OUT_RANGE    = (byte) 0xF2;
    public static final byte kWittkopp_ERROR_UNDEFINED         = (byte) 0xFF;
    public static final byte kWittkopp_INVALID_LOCK_COND       = (byte) 0xF5;

    /**
     * These are the outer wrapper command for telegrams and its reply. 0xB0 here is the outer
     * command, separate from the inner kWittkopp_SET_AUTOCLOSE_TIME, which shares the value.
     */
    public static final byte kPhoneToDevice_SEND_COMM        = (byte)0xB0;
    public static final byte kDeviceToPhone_RESP_SEND_COMM   = (byte)0x30;

    /**
     * These settings are read from the device or committed after a confirmed SET_TIME_DELAY. The
     * values arrive as signed bytes widened to int, so a device byte of 0xC8 is stored as -56.
     */
    public int timeDelay;
    public int openingWindow;

    private int sentTimeDelay;
    private int sentOpeningWindow;

    public int autocloseTime;

    /**
     * These are filled only from a REQUEST_STATUS reply whose lowest set bit is 0x20. Otherwise
     * they keep their earlier values.
     */
    public int timeDelayRemainingTime;
    public int openingWindowRemainingTime;

    private int sentAutocloseTime;

    public LockStatus lockStatus;

    public WittkoppPeripheral(BluetoothDevice device, String btcode) {
        super(device, btcode, SCKPeripheralType.Wittkopp);
    }

    public void openAutocloseCallback(BluetoothResponseCallback completion) {
        // LNG counts the whole framed telegram: these three bytes plus the checksum and ETX make
        // 5. Example: 02 05 A0 goes out as 02 05 A0 A5 03, where A5 is 05 XOR A0.
        byte LNG = 0x05;
        byte[] data = {kWittkopp_STX, LNG, kWittkopp_OPEN_AUTOCLOSE};

        sendWittkoppTelegram(data, completion);
    }

    public void openHoldModeCallback(BluetoothResponseCallback completion) {
        byte LNG = 0x05;
        byte[] data = {kWittkopp_STX, LNG, kWittkopp_OPEN_HOLD};

        sendWittkoppTelegram(data, completion);
    }

    public void closeCallback(BluetoothResponseCallback completion) {
        byte LNG = 0x05;
        byte[] data = {kWittkopp_STX, LNG, kWittkopp_CLOSE};

        sendWittkoppTelegram(data, completion);
    }

    public void sendAutocloseTime(int autocloseTime, BluetoothResponseCallback completion) {
        // One data byte makes the telegram 6 bytes long. Only the low 8 bits of autocloseTime are
        // sent, so 300 goes out as 0x2C, while sentAutocloseTime keeps 300.
        byte LNG = 0x06;
        byte[] data = {kWittkopp_STX, LNG, kWittkopp_SET_AUTOCLOSE_TIME, (byte)autocloseTime};
        sentAutocloseTime = autocloseTime;

        sendWittkoppTelegram(data, completion);
    }

    public void sendTimeDelay(byte timeDelay, byte openingWindow, BluetoothResponseCallback completion) {
        // Two data bytes give a length of 7. The values are kept so that an ACK reply can commit
        // them to timeDelay and openingWindow.
        byte LNG = 0x07;
        byte[] data = {kWittkopp_STX, LNG, kWittkopp_SET_TIME_DELAY, timeDelay, openingWindow};
        sentTimeDelay = timeDelay;
        sentOpeningWindow = openingWindow;

        sendWittkoppTelegram(data, completion);
    }

    public void requestLockStatusCallback(BluetoothResponseCallback completion) {
        byte LNG = 0x05;
        byte[] data = {kWittkopp_STX, LNG, kWittkopp_REQUEST_STATUS};

        sendWittkoppTelegram(data, completion);
    }

    public void readTimeDelayConfigurationCallback(BluetoothResponseCallback completion) {
        byte LNG = 0x05;
        byte[] data = {kWittkopp_STX, LNG, kWittkopp_READ_TIME_DELAY};

        sendWittkoppTelegram(data, completion);
    }

    public void readAutocloseTimeCallback(BluetoothResponseCallback completion) {
        byte LNG = 0x05;
        byte[] data = {kWittkopp_STX, LNG, kWittkopp_READ_AUTOCLOSE_TIME};

        sendWittkoppTelegram(data, completion);
    }

    public void uploadDataset(byte[] dataset, int length, BluetoothResponseCallback completion) {
        Log.e(TAG, "not implemented yet");
    }

    public void downloadDatasetCallback(BluetoothResponseCallback completion) {
        byte LNG = 0x05;
        byte[] data = {kWittkopp_STX, LNG, kWittkopp_DOWNLOAD_DATASET};

        sendWittkoppTelegram(data, completion);
    }

    private void sendWittkoppTelegram(byte[] telegram, BluetoothResponseCallback responseCallback) {
        // Failing either check logs and returns before the callback is stored. The previous
        // pending callback stays in place, and the new completion is not called.
        if (!isConnected()) {
            Log.e(TAG, "ILLEGAL STATE: not connected");
            return;
        } else if (!isAuthenticated) {
            Log.e(TAG, "ILLEGAL STATE: not authenticated");
            return;
        } else {
            // The pending callback and the expected 0x30 reply are recorded in inherited state
            // before any fragment is sent.
            responseCommandCallback = responseCallback;
            commandToSend = kPhoneToDevice_SEND_COMM;
            commandToSendRequiresAuthentication = true;
            expectedCommandResponse = kDeviceToPhone_RESP_SEND_COMM;
            byte currentBCC;
            byte[] compositeTelegram = new byte[telegram.length + 2];

            // compose the full telegram: STX LNG COMMAND DATA BCC ETX
            //                            --> TELEGRAM <--          * *
            System.arraycopy(telegram, 0, compositeTelegram, 0, telegram.length);
            // The checksum starts at LNG and XORs every byte after it, leaving STX out. Both new
            // bytes go into the two slots added at the end of compositeTelegram.
            currentBCC = telegram[1]; //data length (LNG)
            for (int i=2; i<telegram.length; i++) //data checksum
                currentBCC ^= telegram[i];
            compositeTelegram[compositeTelegram.length-2] = currentBCC;
            compositeTelegram[compositeTelegram.length-1] = kWittkopp_ETX;

            // now split in packets of max 16 bytes,
            // each numbered with a one-byte sequence number
            int currLoc = 0;
            int leftLength = compositeTelegram.length;
            int currLength = compositeTelegram.length;

            outputSequencer.clear();
            // The do-while runs at least once, so a short telegram still yields one fragment.
            // Example: 20 bytes give fragments of 16 and 4, since currLength is reset to what
            // remains after each slice.
            do {
                if (currLength > MAX_SEQUENCER_SIZE)
                    currLength = MAX_SEQUENCER_SIZE;
                byte[] oneFragment = new byte[currLength];
                leftLength -= currLength;
                System.arraycopy(compositeTelegram, currLoc, oneFragment, 0, currLength);
                currLength = leftLength;
                outputSequencer.add(oneFragment);
            } while (leftLength > 0);

            Log.e(TAG, "wittkopp telegram: " + compositeTelegram);
            Log.e(TAG, "sequencer content: " + outputSequencer);

            for (int i=0; i < outputSequencer.size(); i++) {
                byte[] packet = outputSequencer.get(i);
                // The last fragment is tagged 0xFF and earlier ones 1, 2 and so on, so a
                // single-fragment telegram carries only 0xFF. didReceiveCommand ends an incoming
                // telegram on the same 0xFF marker.
                byte sequenceNumber = (i == (outputSequencer.size() -1)) ? (byte)0xFF : (byte)(i+1);

                //kPhoneToDevice_SEND_COMM is 0xB0 sequence data
                byte[] send = new byte[packet.length + 3];
                // Each packet repeats the outer command in its first two bytes, then the sequence
                // number, then the slice. Replies are read with the same layout, skipping three
                // bytes.
                send[0] = kPhoneToDevice_SEND_COMM;
                send[1] = kPhoneToDevice_SEND_COMM;
                send[2] = sequenceNumber;
                System.arraycopy(packet, 0, send, 3 , packet.length);
                authProtocol.sendSecureCommand(send);
            }
        }

    }

    /**
     * Replies come as 0x30 fragments laid out like the 0xB0 ones sent: the command twice, the
     * sequence number, then a part of the telegram; the last fragment (0xFF) completes it.
     */
    @Override
    public void didReceiveCommand(byte command, byte[] data) {
        // Fragments are appended in arrival order, and their sequence numbers other than 0xFF are
        // not checked. The list is cleared only when the 0xFF fragment completes a telegram.
        if (kDeviceToPhone_RESP_SEND_COMM == command && isAuthenticated) {
            inputSequencer.add(Arrays.copyOfRange(data, 3, data.length));
            if ((byte) 0xFF == data[2]) {
                ByteArrayOutputStream telegram = new ByteArrayOutputStream();
                for (byte[] fragment : inputSequencer)
                    telegram.write(fragment, 0, fragment.length);
                inputSequencer.clear();
                didReceiveTelegram(telegram.toByteArray());
            }
        } else {
            super.didReceiveCommand(command, data);
        }
    }

    /**
     * Expects a reply laid out as STX, LNG, echoed command, then the response byte, with data (on
     * ACK) or an error code starting at index 4. Callbacks run later through handler.post. The
     * callback reference is captured first, so a request made in the meantime does not redirect
     * this result.
     */
    public void didReceiveTelegram(byte[] telegram) {
        boolean authenticated = isAuthenticated;

        // A telegram without STX fails the pending callback and stops, and its other bytes are not
        // read.
        if (kWittkopp_STX != telegram[0]) {
            Log.e(TAG, "FATAL ERROR: STX not found");
            final BluetoothResponseCallback callback = responseCommandCallback;
            if (callback != null) {
                handler.post(new Runnable() {
                    public void run() {
                        callback.callback(false, new Exception("STX not found"));
                    }
                });
            }
            return;
        }
        final byte LNG = telegram[1];
        final byte command = telegram[2];
        final byte response = telegram[3];

        // Any response byte other than ACK counts as failure, not only NAK.
        final boolean result = (kWittkopp_ACK == response);
        Log.i(TAG, String.format("didReceiveTelegram command: %x - length: %d", command, LNG));
        // Branches match the echoed command. A reply to any other command, such as
        // DOWNLOAD_DATASET, or any reply while unauthenticated, posts no callback.
        if (kWittkopp_OPEN_AUTOCLOSE == command && authenticated) {
            Log.i(TAG, "RESP_OPEN_AUTOCLOSE");

            final BluetoothResponseCallback callback = responseCommandCallback;
            if (callback != null) {
                handler.post(new Runnable() {
                    public void run() {
                        Exception e = null;
                        if (!result)
                            e = exceptionWith(telegram[4]);
                        callback.callback(result, e);
                    }
                });
            }
        } else if (kWittkopp_OPEN_HOLD == command && authenticated) {
            Log.i(TAG, "RESP_OPEN_HOLD");

            final BluetoothResponseCallback callback = responseCommandCallback;
            if (callback != null) {
                handler.post(new Runnable() {
                    public void run() {
                        Exception e = null;
                        if (!result)
                            e = exceptionWith(telegram[4]);
                        callback.callback(result, e);
                    }
                });
            }
        } else if (kWittkopp_CLOSE == command && authenticated) {
            Log.i(TAG, "RESP_CLOSE");

            final BluetoothResponseCallback callback = responseCommandCallback;
            if (callback != null) {
                handler.post(new Runnable() {
                    public void run() {
                        Exception e = null;
                        if (!result)
                            e = exceptionWith(telegram[4]);
                        callback.callback(result, e);
                    }
                });
            }
        } else if (kWittkopp_SET_AUTOCLOSE_TIME == command && authenticated) {
            Log.i(TAG, "RESP_SET_AUTOCLOSE_TIME");

            final BluetoothResponseCallback callback = responseCommandCallback;
            if (callback != null) {
                handler.post(new Runnable() {
                    public void run() {
                        Exception e = null;
                        if (!result)
                            e = exceptionWith(telegram[4]);
                        callback.callback(result, e);
                    }
                });
            }
        } else if (kWittkopp_SET_TIME_DELAY == command && authenticated) {
            Log.i(TAG, "RESP_SET_TIME_DELAY");

            // on success, save the sent settings
            if (result) {
                timeDelay = sentTimeDelay;
                openingWindow = sentOpeningWindow;
            }
            final BluetoothResponseCallback callback = responseCommandCallback;
            if (callback != null) {
                handler.post(new Runnable() {
                    public void run() {
                        Exception e = null;
                        if (!result)
                            e = exceptionWith(telegram[4]);
                        callback.callback(result, e);
                    }
                });
            }
        } else if (kWittkopp_REQUEST_STATUS == command && authenticated) {
            Log.i(TAG, "RESP_REQUEST_STATUS");

            // Bits are tested from the lowest, and only the first set bit decides. Status 0x21
            // gives BoltOpened, not TimeDelayRunning. A status with no bit set leaves lockStatus
            // unchanged.
            if (result) {
                // On ACK, index 4 is the status byte. On failure, the same index holds the error
                // code passed to exceptionWith.
                byte status = telegram[4];
                if ((status & 0x01) != 0) {
                    lockStatus = LockStatus.BoltOpened;
                } else if ((status & 0x02) != 0) {
                    lockStatus = LockStatus.BoltLocking;
                } else if ((status & 0x04) != 0) {
                    lockStatus = LockStatus.BoltLocked;
                } else if ((status & 0x08) != 0) {
                    lockStatus = LockStatus.BoltBlocked;
                } else if ((status & 0x10) != 0) {
                    lockStatus = LockStatus.OperationRunning;
                } else if ((status & 0x20) != 0) {
                    lockStatus = LockStatus.TimeDelayRunning;
                    // The remaining times follow the status byte.
                    timeDelayRemainingTime = telegram[5];
                    openingWindowRemainingTime = telegram[6];
                } else if ((status & 0x40) != 0) {
                    lockStatus = LockStatus.LowBattery;
                } else if ((status & 0x80) != 0) {
                    lockStatus = LockStatus.OpenedEmergency;
                }
            }

            final BluetoothResponseCallback callback = responseCommandCallback;
            if (callback != null) {
                handler.post(new Runnable() {
                    public void run() {
                        Exception e = null;
                        if (!result)
                            e = exceptionWith(telegram[4]);
                        callback.callback(result, e);
                    }
                });
            }
        } else if (kWittkopp_READ_TIME_DELAY == command && authenticated) {
            Log.i(TAG, "RESP_READ_TIME_DELAY");

            // on success, save the retrieved settings
            if (result) {
                timeDelay = telegram[4];
                openingWindow = telegram[5];
            }
            final BluetoothResponseCallback callback = responseCommandCallback;
            if (callback != null) {
                handler.post(new Runnable() {
                    public void run() {
                        Exception e = null;
                        if (!result)
                            e = exceptionWith(telegram[4]);
                        callback.callback(result, e);
                    }
                });
            }
        } else if (kWittkopp_READ_AUTOCLOSE_TIME == command && authenticated) {
            Log.i(TAG, "RESP_READ_AUTOCLOSE_TIME");

            // on success, save the retrieved settings
            if (result) {
                // autocloseTime is set only here. A successful SET_AUTOCLOSE_TIME reply leaves it
                // unchanged.
                autocloseTime = telegram[4];
            }
            final BluetoothResponseCallback callback = responseCommandCallback;
            if (callback != null) {
                handler.post(new Runnable() {
                    public void run() {
                        Exception e = null;
                        if (!result)
                            e = exceptionWith(telegram[4]);
                        callback.callback(result, e);
                    }
                });
            }
        }
    }

    /**
     * Maps a failure code byte to an exception and never returns null. Example: 0xF4 gives
     * "Checksum Error". Codes not listed, such as 0xF0, give a message ending in "f0", because %x
     * prints a Byte as its unsigned value.
     */
    public Exception exceptionWith(byte wittkoppErrorCode) {

        Exception exc = null;
        switch (wittkoppErrorCode) {
            case kWittkopp_ERROR_BLOCKED:
                exc = new Exception("Blocked by external signal");
                break;
            case kWittkopp_ERROR_CHECKSUM:
                exc = new Exception("Checksum Error");
                break;
            case kWittkopp_ERROR_COMMAND:
                exc = new Exception("Unknown Command");
                break;
            case kWittkopp_ERROR_DATA_OUT_RANGE:
                exc = new Exception("Data out of range");
                break;
            case kWittkopp_INVALID_LOCK_COND:
                exc = new Exception("Invalid Lock Condition");
                break;
            case kWittkopp_ERROR_UNDEFINED:
                exc = new Exception("Undefined Error");
                break;
            default:
                exc = new Exception(String.format("Exception byte not implemented yet: %x", wittkoppErrorCode));
                break;
        }

        return exc;
    }
}
