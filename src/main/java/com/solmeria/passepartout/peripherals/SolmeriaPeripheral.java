package com.solmeria.passepartout.peripherals;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.solmeria.passepartout.enums.SCKPeripheralType;
import com.solmeria.passepartout.services.BluetoothResponseCallback;

import junit.framework.Assert;

/**
 * Base lock peripheral handling user configuration (LED power, buzzer, LED) and output commands
 * with masks and autoclose times.
 */
public class SolmeriaPeripheral extends PPLDiscoveredPeripheral {

    public static final String TAG = SolmeriaPeripheral.class.getSimpleName();

    // commands
    public static final byte kPhoneToDevice_REQ_CFG_USER      = (byte) 0x96;
    /**
     * Each response code is its request code with bit 7 cleared: 0x96 becomes 0x16 and 0x95
     * becomes 0x15.
     */
    public static final byte kDeviceToPhone_RESP_REQ_CFG_USER = (byte) 0x16;
    public static final byte kPhoneToDevice_SET_CFG_USER      = (byte) 0x95;
    public static final byte kDeviceToPhone_RESP_SET_CFG_USER = (byte) 0x15;

    // masks used for activations and status of peripheral
    private final byte kSolmeriaMaskAll = (byte) 0xFF;

    // current solmeria status command
    public static final short kSolmeriaCommandOpen = (short) 0xFF;

    // Public properties
    public boolean buzzerOn;
    public boolean ledOn;
    public int ledPowerLevel;

    // private properties
    private boolean sentBuzzerOn;
    /**
     * Values sent but not yet confirmed; they are copied into the public fields only when
     * RESP_SET_CFG_USER arrives.
     */
    private boolean sentLedOn;
    private int sentLedPowerLevel;


    /*
    * constructor and lifecycle
    *
    * *************************************************************************************************
    */

    public SolmeriaPeripheral(BluetoothDevice bluetoothDevice, String btcode) {
        super(bluetoothDevice, btcode, SCKPeripheralType.Solmeria);
    }


    /*
    * Solmeria Methods
    *
    * *************************************************************************************************
    */

    /***
     * queries the user configuration and then call the callback
     * @param responseCallback
     */
    public void getUserConfigurationCallback(final BluetoothResponseCallback responseCallback) {
        // check current state of the device
        if (!this.isConnected()) {
            // Failure here only logs, and responseCallback is not invoked.
            Log.e(TAG, "ILLEGAL STATE: not connected");
            return;
        }

        if (!this.isAuthenticated) {
            Log.e(TAG, "ILLEGAL STATE: not authenticated");
            return;
        }

        // set values for authorization layer
        this.responseCommandCallback = responseCallback;


        // The pending command and expected response let the authentication layer route the reply
        // to didReceiveCommand.
        this.commandToSend = kPhoneToDevice_REQ_CFG_USER;
        this.commandToSendRequiresAuthentication = true;
        this.expectedCommandResponse = kDeviceToPhone_RESP_REQ_CFG_USER;


        // build and send authenticated command
        byte[] aCommandBytes = new byte[2];
        // Two-byte frame holding the command byte repeated as header and no payload.
        aCommandBytes[0] = kPhoneToDevice_REQ_CFG_USER;
        aCommandBytes[1] = kPhoneToDevice_REQ_CFG_USER;


        this.authProtocol.sendSecureCommand(aCommandBytes);
    }


    /***
     * configures the core of Solmeria
     * @param powerLevel
     * @param buzzerOn
     * @param ledOn
     * @param responseCallback
     */
    public void sendUserConfigurationCallback(int powerLevel, boolean buzzerOn, 
    		boolean ledOn, final BluetoothResponseCallback responseCallback) {

        // check current state of the device
        if (!this.isConnected()) {
            Log.e(TAG, "ILLEGAL STATE: not connected");
            if (null != responseCallback) {
                responseCallback.callback(false, new Exception("not connected"));
            }
            return;
        }

        if (!this.isAuthenticated) {
            Log.e(TAG, "ILLEGAL STATE: not authenticated");
            if (null != responseCallback) {
                responseCallback.callback(false, new Exception("not authenticated"));
            }
            return;
        }

        if (powerLevel > 100) {
            Log.e(TAG, "ILLEGAL ARGUMENT: powerLevel > 100 not acceptable");
            if (null != responseCallback) {
                responseCallback.callback(false, new Exception("powerLevel > 100 not acceptable"));
            }
            return;
        }

        // set values for authorization layer
        this.responseCommandCallback = responseCallback;


        // build and send authenticated command

        this.commandToSend = kPhoneToDevice_SET_CFG_USER;
        this.commandToSendRequiresAuthentication = true;
        this.expectedCommandResponse = kDeviceToPhone_RESP_SET_CFG_USER;

        // set the expected values of the status
        this.sentLedPowerLevel = powerLevel;
        this.sentBuzzerOn = buzzerOn;
        this.sentLedOn = ledOn;

        // build status byte
        byte powerValue =  (byte)powerLevel;
        // Bit 0 is the buzzer and bit 1 the LED, so both on gives 3.
        byte segnOut    =  (byte)( (buzzerOn ? 0x01 : 0x00) + (ledOn ? 0x02 : 0x00));

        byte[] aCommandBytes = new byte[] {kPhoneToDevice_SET_CFG_USER,kPhoneToDevice_SET_CFG_USER,powerValue,segnOut};

        // The frame is exactly header, header, power and flags.
        Assert.assertTrue("invalid dimension",4 == aCommandBytes.length);
        authProtocol.sendSecureCommand(aCommandBytes);
    }

    /***
     * Send the autoclose command and switch
     * @param secondsLeftToAutoclose
     */
    public void solmeriaCommandAutoCloseCallback(int secondsLeftToAutoclose, final BluetoothResponseCallback responseCallback) {
        // 0x10 is the response to the 0x90 output command and is matched again in
        // didReceiveCommand.
        this.expectedCommandResponse = kDeviceToPhone_RESP_OUT;
        // Time is sent in tenths of a second in a single byte: 1 s gives 10, while 26 s gives 260
        // and is sent as 4.
        byte sByte = (byte)(secondsLeftToAutoclose * 10);
        // Action 0x01 activates every output through the full mask.
        this.sendCommand(kPhoneToDevice_SET_OUT, (byte) 0x01, kSolmeriaMaskAll, sByte, true, responseCallback);
    }


    /***
     * Send the open command and switch
     *
     * @param responseCallback
     */
    public void solmeriaCommandCallback(final BluetoothResponseCallback responseCallback) {
        // Opening is an activation that closes again after one second.
        this.solmeriaCommandAutoCloseCallback(1, responseCallback);
    }


    /**
     * Call the status of a mask
     *
     * @param statusMask the desired Mask
     * @param responseCallback callback for command
     */
    public void statusOfMaskCallback(byte statusMask, final BluetoothResponseCallback responseCallback){
        this.expectedCommandResponse = kDeviceToPhone_RESP_OUT;
        // Action 0x00 queries the masked outputs without changing them.
        this.sendCommand(kPhoneToDevice_SET_OUT, (byte) 0x00, statusMask, (byte) 0x00, true, responseCallback);
    }


    /**
     * Activate  a selection of MaskSelections for a time
     *
     * @param maskSelection         the selection of Mask to activate
     * @param secondsLeftToAutoclose duration of the activation
     * @param responseCallback send the status at the end of the command
     */
    public void activateMaskCallback(byte maskSelection, byte secondsLeftToAutoclose, final BluetoothResponseCallback responseCallback){
        this.expectedCommandResponse = kDeviceToPhone_RESP_OUT;
        // The time byte is passed through as given, with no scaling to tenths.
        this.sendCommand(kPhoneToDevice_SET_OUT, (byte) 0x01, maskSelection, secondsLeftToAutoclose, true, responseCallback);
    }


    /**
     * Deactivate  a selection of MaskSelections
     *
     * @param maskSelection         the selection of Mask to deactivate
     * @param responseCallback send the status at the end of the command
     */
    public void deactivateMaskCallback(byte maskSelection, final BluetoothResponseCallback responseCallback){

        this.expectedCommandResponse = kDeviceToPhone_RESP_OUT;
        // Action 0x02 deactivates the masked outputs, so the time byte is zero.
        this.sendCommand(kPhoneToDevice_SET_OUT, (byte) 0x02, maskSelection, (byte) 0x00, true, responseCallback);
    }


    /***
     * call back at which the responses are received
     *
     * @param aCommand
     * @param completeCommand
     */
    @Override
    public void didReceiveCommand(byte aCommand, byte[] completeCommand) {
        final boolean authenticated = this.isAuthenticated;

        if (kDeviceToPhone_RESP_OUT == aCommand && authenticated) {
            Log.e(TAG, "RESP_OUT");
            // The status follows the header (repeated with replica) and is handed to onStatusResult.
            byte aStatus = completeCommand[this.shouldCommandReplica ? 2 : 1];

            Log.i(TAG, "received status: " + aStatus);
            this.onStatusResult(aStatus);
        }

        else if (kDeviceToPhone_RESP_SET_CFG_USER == aCommand && authenticated) {
            Log.i(TAG, "RESP_SET_CFG_USER");

            // configure local status
            this.buzzerOn = this.sentBuzzerOn;
            this.ledOn = this.sentLedOn;
            this.ledPowerLevel = this.sentLedPowerLevel;

            // launch max puntual response if any
            final BluetoothResponseCallback callback = this.responseCommandCallback;
            if (null != callback) {
                this.handler.post(new Runnable() {
                    public void run() {
                        callback.callback(true, null);
                    }
                });
            }

        }
        
        else if(kDeviceToPhone_RESP_REQ_CFG_USER == aCommand && authenticated){
        	Log.i(TAG, "RESP_REQ_CFG_USER");
        	
        	// get configuration values
        	this.ledPowerLevel = completeCommand[2];
        	byte segnOut = completeCommand[3];
        	
        	// Same bit layout as when sending: bit 0 is the buzzer and bit 1 the LED.
        	final boolean buzzerOn	= ((segnOut & 0x01) == 0x01) ? true : false;
        	final boolean ledOn		= ((segnOut & 0x02) == 0x02) ? true : false;

        	// configure local status
        	this.buzzerOn = buzzerOn;
        	this.ledOn = ledOn;
        	
        	// launch max puntual response if any
            final BluetoothResponseCallback callback = this.responseCommandCallback;
            if ( null != callback ) {
            	this.handler.post(new Runnable(){
            		public void run(){
            			callback.callback(true,null);
            		}});
            }
        }
        
        else{
            super.didReceiveCommand(aCommand, completeCommand);
        }
    }
}
