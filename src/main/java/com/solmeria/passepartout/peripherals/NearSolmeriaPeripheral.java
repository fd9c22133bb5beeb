package com.solmeria.passepartout.peripherals;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.solmeria.passepartout.enums.SCKPeripheralType;
import com.solmeria.passepartout.services.BluetoothResponseCallback;

/**
 * Peripheral with an NFC function, switched on or off and set as receiver or transmitter through
 * an authenticated SET_NFC command.
 */
public class NearSolmeriaPeripheral extends PPLDiscoveredPeripheral {

    private static final String TAG = NearSolmeriaPeripheral.class.getSimpleName();

    public final static byte kPhoneToDevice_SET_NFC = (byte) 0x98;
    public final static byte kDeviceToPhone_RESP_SET_NFC = (byte) 0x18;

    // shared key appended to every NFC command
    private final byte[] NFC_SSK = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    // Solmeria specific properties
    public boolean NFCActive;
    public boolean isTransmitter;
    public int transmissionInterval;
    public byte[] NFCTransmittedData;

    // Solmeria specific properties
    private boolean NFCStatusPrivate;

    private boolean sentActive;
    private boolean sentTransmitter;
    private int sentDtx;

    // current response callback
    private BluetoothResponseCallback responseNFCcallback;

    /*
    * constructor and lifecycle
    *
    * *************************************************************************************************
    */
    public NearSolmeriaPeripheral(BluetoothDevice bluetoothDevice, String btCode) {
        super(bluetoothDevice, btCode, SCKPeripheralType.NearSolmeria);
    }

    /***
     * @return status of the Nfc Contact
     */
    public boolean getNFCStatus() {
        synchronized (this) {
            // A transmitter never reports contact status; only a receiver returns the value last
            // decoded from a SET_NFC response.
            return (!isTransmitter) ? NFCStatusPrivate : false;
        }
    }

    /***
     * activate NFC function
     *
     * @param activateTheNFC             activate the NFC
     * @param activatedAsTransmitter     activate the Transmitter of the NFC function
     * @param responseCallback           response callback
     */

    public void activate(boolean activateTheNFC, boolean activatedAsTransmitter, BluetoothResponseCallback responseCallback) {
        // Uses a default transmission interval of 4.
        activate(activateTheNFC, activatedAsTransmitter, 4, responseCallback);
    }


    /***
     * activate NFC function
     *
     * @param activateTheNFC             activate the NFC
     * @param activatedAsTransmitter     activate the Transmitter of the NFC function
     * @param dopplerTrxInterval         transmission interval of the NFC function
     * @param responseCallback           response callback
     */
    public void activate(boolean activateTheNFC, boolean activatedAsTransmitter,
                         int dopplerTrxInterval, BluetoothResponseCallback responseCallback) {
        // Bit 0 turns NFC on and bit 1 selects transmitter mode, so an active transmitter gives 2
        // + 1 = 3.
        byte command = (byte) ((activatedAsTransmitter ? 2 : 0) + (activateTheNFC ? 1 : 0));
        // Only the low 8 bits are sent, so an interval of 260 goes out as 4.
        byte dtx = (byte) dopplerTrxInterval;

        // Requested values are held here until the device confirms; the public fields change only
        // in didReceiveCommand.
        sentActive = activateTheNFC;
        sentTransmitter = activatedAsTransmitter;
        sentDtx = dopplerTrxInterval;

        sendNFCcommand(command, dtx, responseCallback);
    }

    /***
     * Send a command to the peripheral
     *
     * @param command       the command to send
     * @param transmissionInterval    transmission interval of the command
     * @param responseCallback the response callback
     */
    private void sendNFCcommand(byte command, byte transmissionInterval, final BluetoothResponseCallback responseCallback) {
        // check current state of the device
        if (!this.isConnected()) {
            // Each rejected precondition reports false with an exception to a non-null callback
            // and sends nothing.
            Log.e(TAG, "ILLEGAL STATE: not connected");
            if (responseCallback != null) {
                responseCallback.callback(false, new Exception("not connected"));
            }
            return;
        }

        if (!this.isAuthenticated) {
            Log.e(TAG, "ILLEGAL STATE: not authenticated");
            if (responseCallback != null) {
                responseCallback.callback(false, new Exception("not authenticated"));
            }
            return;
        }

        if (powerLevel > 100) {
            Log.e(TAG, "ILLEGAL ARGUMENT: powerLevel > 100 not acceptable");
            if (responseCallback != null) {
                responseCallback.callback(false, new Exception("powerLevel > 100 not acceptable"));
            }
            return;
        }

        // set values for authorization layer
        this.responseNFCcallback = responseCallback;

        // These fields tell the authentication layer which command is pending and which response
        // to expect.
        this.commandToSend = kPhoneToDevice_SET_NFC;
        this.commandToSendRequiresAuthentication = true;
        this.expectedCommandResponse = kDeviceToPhone_RESP_SET_NFC;

        // build and send authenticated command
        final int commandLength = 20;
        // Frame layout is the command byte twice, the NFC command, the interval, then 16 key
        // bytes, filling all 20 bytes.
        byte[] aCommandBytes = new byte[commandLength];
        aCommandBytes[0] = kPhoneToDevice_SET_NFC;
        aCommandBytes[1] = kPhoneToDevice_SET_NFC;
        aCommandBytes[2] = command;
        aCommandBytes[3] = transmissionInterval;


        // Key bytes go to offsets 4 to 19; a key longer than 16 bytes would throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < NFC_SSK.length; i++) {
            aCommandBytes[4+i] = NFC_SSK[i];
        }


        this.authProtocol.sendSecureCommand(aCommandBytes);
    }

    /***
     * call back at which the responses are received
     *
     * @param aCommand the command received at callback
     * @param completeCommand the complete byte[] received on the callback
     */
    @Override
    public void didReceiveCommand(byte aCommand, byte[] completeCommand) {

        final boolean authenticated = this.isAuthenticated;

        // Only an authenticated SET_NFC response is handled here; everything else goes to the
        // superclass.
        if (kDeviceToPhone_RESP_SET_NFC == aCommand && authenticated) {
            Log.e(TAG, "RESP_SET_NFC");
            // The values sent with the last activate call become current only now that the device
            // has acknowledged them.
            this.NFCActive = sentActive;
            this.isTransmitter = sentTransmitter;
            this.transmissionInterval = sentDtx;


            synchronized (this) {
                // Bit 0 of the third byte is the contact status and the other bits are ignored;
                // the response must hold at least 3 bytes.
                byte aStatus = completeCommand[2];
                this.NFCStatusPrivate = ((aStatus & 0x01) == 0x01) ? true : false;

                // launch max puntual response if any
                final BluetoothResponseCallback callback = this.responseNFCcallback;
                if (null != callback) {
                    // The callback is posted to the handler rather than run on the receiving
                    // thread.
                    this.handler.post(new Runnable() {
                        public void run() {
                            callback.callback(true, null);
                        }
                    });
                }
            }

        } else {
            super.didReceiveCommand(aCommand, completeCommand);
        }

    }
}
