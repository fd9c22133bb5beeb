/*
 * Runs a SHA-256 challenge-response handshake with a Bluetooth LE peripheral and encrypts commands
 * with a rolling key. A key-generation request makes the device send RI and eight IC bytes; from
 * these the code expands IC, derives a new SK in install mode, and stores IC, SK and RI as one hex
 * secret through the peripheral's manager. When the device later sends a seed, the stored secret
 * is reloaded, SD is built from the seed, and the reply carries the first 16 bytes of a fresh MAC.
 * From then on, each secure command sent and each authenticated notification received derives the
 * next MAC from the previous one and XORs it over the payload. Phone and device must therefore
 * process messages in the same order, because every step reads and rewrites the same IC, SD, SK,
 * RI and MAC fields.
 */
package com.solmeria.passepartout.auth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.lanlaria.sha256.SHA256NativeTools;
import com.solmeria.passepartout.callbackQ.PCM;
import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.passepartout.services.KeyGenerationCallback;
import com.solmeria.passepartout.utils.BtcodeUtils;
import com.solmeria.passepartout.utils.HexStringUtils;

import java.util.Arrays;

import junit.framework.Assert;

/**
 * Holds the key state for one peripheral. Handlers and test methods overwrite the same arrays, so
 * a test run on a live instance replaces its keys.
 */
public class SHA256Auth implements ISolmeriaAuth{

	private static final String TAG = SHA256Auth.class.getSimpleName();
    public static final short kPhoneToDevice_INIT_AUTH_SHA256 = (short)0xa0; // 160
	/**
	 * The device's seed message. It must be exactly 19 bytes: opcode, two SEQ bytes and 16 seed
	 * bytes.
	 */
	public static final short kDeviceToPhone_SEND_SEED_SHA256 = (short)0x28; // 40
	/**
	 * The device's reply to the init-SK request. It carries RI in bytes 3 to 10 and the raw IC in
	 * bytes 11 to 18.
	 */
	public static final short kDeviceToPhone_SEND_INIT_SK_SHA256 = (short)0x2a; // 42
	public static final short kDeviceToPhone_SEND_ACK_SHA256 = (short)0x29; // 41
    /**
     * Opcode of the phone's 17-byte answer to a seed: this opcode followed by the first 16 MAC
     * bytes.
     */
    public static final short kPhoneToDevice_SEND_MAC_SHA256 = (short)0xa9; // 169
	/**
	 * Sent alone as a one-byte secure command to start key generation.
	 */
	public static final byte kPhoneToDevice_REQ_INIT_SK_SHA256 = (byte)0xaa; // 170

	
	/**
	 * The mode byte goes at offset 104 of the OTP block. Install mode is used only when deriving a
	 * new SK; calc mode is used for every MAC.
	 */
	private static final byte MODE_INSTALL_SK = (byte)0xff;
	private static final byte MODE_CALC_MAC = (byte)0x00;

	
	/**
	 * 32 bytes built from 8 received bytes in four 8-byte blocks: as sent, inverted, reversed, and
	 * reversed then inverted.
	 */
	private byte[] IC          = new byte[32];
	/**
	 * Seed block hashed into the MAC. It is either the fixed SDI bytes (during install) or the
	 * received seed followed by its inverted reverse.
	 */
	private byte[] SD          = new byte[32];
	private byte[] SK          = new byte[32];
	/**
	 * Eight bytes taken from the init-SK message or the stored secret. createOTP reads exactly
	 * eight, as two 4-byte words.
	 */
	private byte[] RI          = new byte[8];
	/**
	 * MAN_ID_L, MAN_ID_H and PAGE fill OTP offsets 107, 106 and 105.
	 */
	private byte   MAN_ID_L    = 0x00;
	private byte   MAN_ID_H    = 0x00;
	private byte   PAGE        = 0x00;
	/**
	 * The rolling value. It is both the output of each hash and the seed of the next one, so every
	 * derivation depends on all earlier ones.
	 */
	private byte[] MAC         = new byte[32];
	/**
	 * Copied into SK at the start of key generation, so the install-mode hash always starts from
	 * the same SK.
	 */
	private final byte[] ISK = new byte[32];

	public KeyGenerationCallback keyGenerationCallback;

	/**
	 * Fixed seed copied into SD just before the new SK is derived, so device and phone hash the
	 * same block.
	 */
	private final byte[] SDI = {
			(byte)0x00, 
			(byte)0x01, 
			(byte)0x02, 
			(byte)0x03, 
			(byte)0x04, 
			(byte)0x05, 
			(byte)0x06, 
			(byte)0x07, 
			(byte)0x08, 
			(byte)0x09, 
			(byte)0x0A, 
			(byte)0x0B, 
			(byte)0x0C, 
			(byte)0x0D, 
			(byte)0x0E, 
			(byte)0x0F, 
			(byte)0x10, 
			(byte)0x11, 
			(byte)0x12, 
			(byte)0x13, 
			(byte)0x14, 
			(byte)0x15, 
			(byte)0x16, 
			(byte)0x17, 
			(byte)0x18, 
			(byte)0x19, 
			(byte)0x1A, 
			(byte)0x1B, 
			(byte)0x1C, 
			(byte)0x1D, 
			(byte)0x1E, 
			(byte)0x1F
	};

	private final byte[] SSK = {
			(byte)0x0F,
			(byte)0x01,
			(byte)0x04,
			(byte)0x03,
			(byte)0x04,
			(byte)0x05,
			(byte)0x0B,
			(byte)0x07,
			(byte)0x08,
			(byte)0x09,
			(byte)0x0E,
			(byte)0x0B,
			(byte)0x0C,
			(byte)0x06,
			(byte)0x0E,
			(byte)0x0F
	};

	/**
	 * Stays null with the no-argument constructor. sendSecureCommand and onCharacteristicChanged
	 * then log and return early, while initKeyGenerationCallback and readDATA() need it set.
	 */
	private PPLDiscoveredPeripheral peripheral = null;
	/**
	 * The peripheral's autoAuthenticate value saved when key generation starts. It is written back
	 * once SK has been installed.
	 */
	private boolean autoAuthenticateEnabled;

	/**
	 * Without a peripheral only createOTP, the data conversion and the test methods are usable.
	 */
	public SHA256Auth(){

	}

	public SHA256Auth(PPLDiscoveredPeripheral peripheral){

		this.peripheral = peripheral;

	}

	/**
	 * Assembles the 119-byte hash input. Bytes 0-31 hold IC, 32-63 SEED and 64-95 SK, each as
	 * eight 4-byte words with the byte order reversed inside each word. RI follows as two reversed
	 * words, then mode, PAGE, MAN_ID_H and MAN_ID_L, then eleven zero bytes. For example, IC[0..3]
	 * = a,b,c,d lands at b[0..3] = d,c,b,a. SEED, IC and SK need at least 32 bytes and RI at least
	 * 8, otherwise the copy throws ArrayIndexOutOfBoundsException.
	 */
	public byte[] createOTP(byte mode, byte[] SEED){
	    byte[] b = new byte[119];
	    int k = 0, i, j, s = 0;

	    // k stays at the section start while s counts across all words, so word i lands at k +
	    // 4*i.
	    for(i = 0; i < 8; i++){
	    	for(j = 3; j >= 0; j--){
	    		b[k + s] = IC[i * (int)4 + j];
	    		s++;
	    	}
	    }

	    k = 32;
	    s = 0;
	    for(i = 0; i < 8; i++){
	    	for(j = 3; j >= 0; j--){
	    		b[k + s] = SEED[i * (int)4 + j];
	    		s++;
	    	}
	    }

	    k = 64;
	    s = 0;
	    for(i = 0; i < 8; i++){
	    	for(j = 3; j >= 0; j--){
	    		b[k + s] = SK[i * (int)4 + j];
	    		s++;
	    	}
	    }

	    k = 96;
	    s = 0;
        for(i = 0; i < 2; i++){
        	for(j = 3; j >= 0; j--){
            	b[k + s] = RI[i * (int)4 + j];
            	s++;
        	}
        }

        
	    // After the RI loop s is 8, so mode, PAGE, MAN_ID_H and MAN_ID_L take offsets 104 to 107.
	    b[k + s] = mode;
	    s++;
	    b[k + s] = PAGE;
	    s++;
	    b[k + s] = MAN_ID_H;
	    s++;
	    b[k + s] = MAN_ID_L;
	    s++;
	    
	    // Bytes 108 to 118 are zero, padding the block to its fixed 119-byte length.
	    for(i = 108; i <= 118; i++) b[i] = 0x00;
	    
	    return b;
	}

    @Override
    public void authenticationFinished (){

    }

    /**
     * Nothing is reset here; IC, SK, RI and MAC keep their values.
     */
    @Override
    public void clearAuthentication(){

    }

    /**
     * Starts key generation. It turns off auto-authentication, resets SK from ISK and sends the
     * encrypted init-SK request. The outcome arrives later: success through
     * onCharacteristicChanged, which calls keyGenerated(true, ...), and failure through the
     * watcher thread when the initialization event does not come.
     */
    @Override
	public void initKeyGenerationCallback(final KeyGenerationCallback callback) {

		/**
		 * disable automatic authentication for now, it is controlled within the key generation flow
		 */
		this.autoAuthenticateEnabled = peripheral.autoAuthenticate;
		// Auto-authentication stays off until the SEND_INIT_SK_SHA256 handler restores the saved
		// value.
		peripheral.autoAuthenticate = false;
		
		
		keyGenerationCallback = callback;

		/**
		 * set the initial SK
		 */
		System.arraycopy(ISK, 0, SK, 0, SK.length);

		// A one-byte command. With shouldCommandReplica the XOR loop in sendSecureCommand starts
		// at index 1, so this byte goes out unencrypted; otherwise it is XORed with MAC[0].
		byte[] aCommandBytes = { kPhoneToDevice_REQ_INIT_SK_SHA256 };
		Log.e(TAG, "SHA256 initKeyGenerationCallback");

        // The boolean result is not checked. Failure is reported only through the watcher thread
        // below.
        sendSecureCommand(aCommandBytes);
        
        // The thread blocks in waitForDelegate for the event that the init-SK handler saves, so
        // the calling thread is not held up.
        if (peripheral.shouldRetryInitSk){
			new Thread(new Runnable() {
				@Override
				public void run() {

					/**
					 * now wait for the kDidInitializeSecretForPeripheral callback which should happen if initialization succeeds
					 */

					PCM pcm = peripheral.waitForDelegate(PPLDiscoveredPeripheral.kDidInitializeSecretForPeripheral, 3);

					// A null result or an error on the result counts as failure.
					if(pcm == null || pcm.PCMError != null){

						Log.e(TAG, peripheral.btcode + " init key generation not happened");

						// The failure callback is posted to the peripheral's handler, the same
						// place the success callback runs.
						peripheral.handler.post(new Runnable() {
							@Override
							public void run() {
								if(keyGenerationCallback != null){
									keyGenerationCallback.keyGenerated(false, null, new Exception("init key generation not happened"));
								}
							}
						});

					}
				}
			}).start();
        }
    }

    /**
     * Derives the next MAC from the current one, XORs it over the command in place (the caller's
     * array ends up encrypted), and hands the bytes to the peripheral. It returns false without
     * touching MAC when the peripheral, its GATT or its write characteristic is missing. An empty
     * array throws when reading the opcode.
     */
    @Override
    public boolean sendSecureCommand (byte[] aCommandBytes)
    {
		
		boolean lSendSuccess = false;
		
		if(peripheral == null){

			Log.e(TAG, "ILLEGAL STATE: peripheral is null");
            return lSendSuccess;

		} else if(peripheral.mBluetoothGatt == null){

            Log.e(TAG, "ILLEGAL STATE: peripheral.mBluetoothGatt is null");
            return lSendSuccess;

		} else if(peripheral.writeCharacteristic == null){

            Log.e(TAG, "ILLEGAL STATE: peripheral writeCharacteristic is null");
            return lSendSuccess;
		}

        // The plain opcode is recorded before the XOR changes byte 0.
        peripheral.commandToSend = aCommandBytes[0];

        /**
		 * let's calc the OTP
		 */
		byte[] SEED = new byte[32];
	    // The previous MAC is the seed for the next one, which chains every command to all earlier
	    // ones.
	    System.arraycopy(MAC, 0, SEED, 0, SEED.length);

        byte[] OTPn = createOTP(MODE_CALC_MAC, SEED);
    	SHA256NativeTools.ComputeSHA256(OTPn, OTPn.length, 1, 1, MAC);
    	
    	
    	// With shouldCommandReplica, byte 0 stays clear and byte n is XORed with MAC[n-1];
    	// otherwise byte n is XORed with MAC[n]. For example, a 3-byte command with replica gets
    	// bytes 1 and 2 XORed with MAC[0] and MAC[1]. Commands longer than the 32 MAC bytes (33
    	// with replica) would index past MAC.
    	int n = peripheral.shouldCommandReplica ? 1 : 0;
    	
	    for(; n < aCommandBytes.length; n++){
	    	aCommandBytes[n] = (byte) (aCommandBytes[n] ^ MAC[n - (peripheral.shouldCommandReplica ? 1 : 0)]);
	    }


        // The encrypted bytes are stored on the peripheral and set on the characteristic before
        // sendClearCommand, whose boolean becomes the result.
        peripheral.dataToSend = aCommandBytes;
        peripheral.writeCharacteristic.setValue(aCommandBytes);

        lSendSuccess = peripheral.sendClearCommand(aCommandBytes);
		
		return (lSendSuccess);
		
	}

    /**
     * Decrypts authenticated notifications and handles the three handshake replies, which are
     * processed only while not authenticated. It returns aData, which may have been decrypted in
     * place. Without a peripheral the data is returned unchanged.
     */
    @Override
    public byte[] onCharacteristicChanged(BluetoothGattCharacteristic characteristic, byte[] aData, byte command)
    {
        if (null == peripheral)
        {
            Log.e(TAG, "ILLEGAL STATE: peripheral null");
            return aData;
        }

        // Read once here, so the decryption and the handshake branches below all see the same
        // value.
        boolean authenticated = peripheral.isAuthenticated;

        // Mirrors sendSecureCommand: the MAC advances one step and is XORed over the payload. A
        // notification skipped here or processed twice puts both sides' MAC chains out of step.
        if (authenticated &&
                peripheral.commandToSendRequiresAuthentication)
        {
            /**
             * let's calc the OTP
             */
            final byte[] PREV = new byte[32];

            // PREV is kept only so both MACs can be logged when the replica check fails.
            System.arraycopy(MAC, 0, PREV, 0, 32);

            // MAC can be passed as the seed because createOTP copies it into the block before
            // ComputeSHA256 overwrites MAC.
            byte[] OTPn = createOTP(MODE_CALC_MAC, MAC);
            SHA256NativeTools.ComputeSHA256(OTPn, OTPn.length, 1, 1, MAC);

            int n = peripheral.shouldCommandReplica ? 1 : 0;

            for(; n < aData.length; n++){
                aData[n] = (byte) (aData[n] ^ MAC[n - (peripheral.shouldCommandReplica ? 1 : 0)]);
            }

            // With replica, byte 0 arrived clear and byte 1 was decrypted, so the two should be
            // equal when the chains agree.
            command = aData[0];

            if(peripheral.shouldCommandReplica){

                byte replica = aData[1];

                // A mismatch is only logged; processing continues with the decrypted data.
                if(command != replica) {
                    Log.e (TAG, "FATAL ERROR: out of sync");
                    print("PREVIOUS MAC", PREV);
                    print("CURRENT MAC", MAC);
                }
            }
        }

        if (kDeviceToPhone_SEND_SEED_SHA256 == command && !authenticated)
        {
            Log.i(TAG, "SEND_SEED_SHA256");

            if (peripheral.isAuthenticating)
            {
                peripheral.expectedCommandResponse = kDeviceToPhone_SEND_SEED_SHA256;
            }
            
            // 19 bytes are needed because the seed is read from bytes 3 to 18.
            if(aData.length != 19){
            	Log.e(TAG, "ILLEGAL STATE: aData must be 19 bytes of length");
                return aData;
            }
            
    		// Reloads IC, SK and RI from the stored secret. On failure the auth callback is told
    		// on the handler and no reply is sent.
    		if(!readDATA()){

                Log.e(TAG, "read DATA failed");

                if(peripheral.authCallback != null) {
                    peripheral.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            peripheral.authCallback.callback(false, new Exception("read DATA failed"));
                        }
                    });
                }

                return aData;

            }

            int SEQ = 0;
            SEQ += aData[1];
            SEQ += aData[2];

            // Bytes 3 to 18, the 16 seed bytes.
            byte[] SDi = Arrays.copyOfRange(aData, 3, 19);

            Assert.assertTrue("SDi not 16 bytes", SDi.length == 16);

            // SDi2 is SDi reversed with each byte inverted. For example, SDi[15] = 0x1E becomes
            // SDi2[0] = 0xE1.
            byte[] SDi2 = new byte[SDi.length];

            for(int i = 0; i < SDi.length; i++)
                SDi2[SDi.length - i - 1] = (byte) (~SDi[i] & 0xff);

            int i;

			// SD becomes SDi followed by SDi2, 32 bytes in all.
			for(i = 0; i < SDi.length; i++){
            	SD[i] = SDi[i];
            }
            
            for(i = 0; i < SDi2.length; i++){
            	SD[SDi2.length + i] = SDi2[i];
            }

            // The MAC chain restarts here from SD, so later secure commands and notifications
            // build on this value.
            byte[] OTP = createOTP(MODE_CALC_MAC, SD);
            SHA256NativeTools.ComputeSHA256(OTP, OTP.length, 1, 1, MAC);

            // 17 bytes: the opcode, then MAC bytes 0 to 15.
            byte[] responseBytes = new byte[17];

            responseBytes[0] = (byte) kPhoneToDevice_SEND_MAC_SHA256;

            System.arraycopy(MAC, 0, responseBytes, 1, 16);

            // The reply goes through sendClearCommand, not sendSecureCommand, so MAC is not
            // advanced by this send.
            peripheral.commandToSend = responseBytes[0];
            peripheral.expectedCommandResponse = kDeviceToPhone_SEND_ACK_SHA256;
            peripheral.sendClearCommand(responseBytes);

        } else if (kDeviceToPhone_SEND_ACK_SHA256 == command && !authenticated)
        {
            Log.i(TAG, "AUTH_ACK");

            /**
             * let's extract the final result
             */
            boolean aAuthenticateResult = PeripheralValueToAuthenticateResult(aData);

            // Only the ack byte decides the result; the peripheral handles the outcome.
            peripheral.onAuthenticateResult (aAuthenticateResult);

        } else if (kDeviceToPhone_SEND_INIT_SK_SHA256 == command && !authenticated)
        {
            Log.i(TAG, "SEND_INIT_SK_SHA256");
            
            // RI and IC are read from bytes 3 to 18, so exactly 19 bytes are required.
            if(aData.length != 19){
            	Log.e(TAG, "ILLEGAL STATE: aData must be 19 bytes of length");
                return aData;
            }

            /**
             * let's save RI and IC
             */
            
            int SEQ = 0;
            SEQ += aData[1];
            SEQ += aData[2];
            
            // RI is replaced by a new 8-byte array; IC is filled in place below.
            RI = Arrays.copyOfRange(aData, 3, 11);
            
            byte[] ICi = Arrays.copyOfRange(aData, 11, 19);
            
            int i;
            
            // Example: ICi[0] = 0x12 gives IC[0] = 0x12, IC[8] = 0xED, IC[23] = 0x12 and IC[31] =
            // 0xED.
            for(i = 0; i < 8; i++) IC[i] = ICi[i];
            for(i = 0; i < 8; i++) IC[i + 8] = (byte) ~ICi[i];
            for(i = 0; i < 8; i++) IC[i + 16] = ICi[8 - i - 1];
            for(i = 0; i < 8; i++) IC[i + 24] = (byte) ~ICi[8 - i - 1];
            
            
            /**
             * let's save SD
             */
            for(i = 0; i < SD.length; i++) SD[i] = SDI[i];

            
            /**
             * now we create the new SK
             */
            byte[] OTP = createOTP(MODE_INSTALL_SK, SD);
            // SK here still holds the ISK copy made when key generation started. createOTP copies
            // it into the block before the hash overwrites SK with the new key.
            SHA256NativeTools.ComputeSHA256(OTP, OTP.length, 1, 1, SK);
            
            Log.d(TAG, "INSTALL COMPLETED SUCCESSFULLY");

            /**
             * let's finally save to the registered storage the values
             */
            final String saved = saveDATA();
            
            /**
             * restore the previous automatic authentication setting
             */
            peripheral.autoAuthenticate = autoAuthenticateEnabled;


            // Saves the event that the watcher thread in initKeyGenerationCallback is waiting for.
            PCM pcm = new PCM(peripheral.device, null, null, null, PPLDiscoveredPeripheral.kDidInitializeSecretForPeripheral);
            peripheral.saveCallback(pcm);

            /**
             * now we wait
             */
            peripheral.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    /**
                     * key generation has been completed successfully, so callback for it
                     */
                    if(keyGenerationCallback != null){

                            // saved is the hex secret, or an empty string if saveDATA caught an
                            // exception.
                            keyGenerationCallback.keyGenerated(true, saved, null);

                    }
                }
            }, peripheral.keyGenerationDelegateWaitMillis);

        }

        return aData;
    }
	
	/**
	 * Reads the ack byte at index 1. 0 gives true; 1 and any other value give false, with
	 * different log lines. The value needs at least two bytes.
	 */
	public static boolean PeripheralValueToAuthenticateResult(byte[] theValue)
	{
		
	    boolean lResult = true;
	    
	    byte ackByte = theValue[1];
	    
	    if(ackByte == 0) {

	    	Log.i(TAG, "PeripheralValueToAuthenticateResult: OK");

	    } else if(1 == ackByte){

	    	Log.e(TAG, "PeripheralValueToAuthenticateResult: KO");
	    	lResult = false;
	    	
	    } else {
	    	
	    	Log.e(TAG, "PeripheralValueToAuthenticateResult: Error");
	    	lResult = false;

	    }

	    return lResult;

	}
	
	/**
	 * Joins IC, SK and RI into one 72-byte array in that order, hex-encodes it (144 characters)
	 * and stores it under the peripheral's btcode when a manager exists. Any exception is logged
	 * and gives an empty string.
	 */
	private String saveDATA(){
		
		byte[] DATA = new byte[IC.length + SK.length + RI.length];
		
		int i;
		for(i = 0; i < IC.length; i++) DATA[i] = IC[i];
		for(i = 0; i < SK.length; i++) DATA[IC.length + i] = SK[i];
		for(i = 0; i < RI.length; i++) DATA[IC.length + SK.length + i] = RI[i];

		String s = "";

		try {

			// convert byte array to hex string
			s = HexStringUtils.printHexBinary(DATA);

			if(peripheral != null && peripheral.manager != null)
				peripheral.manager.setSecretForBtcode(peripheral.btcode, s);


		} catch (Exception e){

			Log.e(TAG, "Exception", e);
			s = "";

		}
		
		return s;
		
	}

	/**
	 * The reverse of saveDATA. The string must be 144 characters, (32 + 32 + 8) * 2, and pass
	 * BtcodeUtils.isSHA256SecretValid before it is split back into IC, SK and RI. Each rejected
	 * input returns false and leaves the arrays as they were.
	 */
	private boolean readDATA(String decoded) {

		boolean result = false;

		if(decoded == null) {

			Log.e(TAG, "ILLEGAL ARGUMENT");

		} else if (decoded.length() != (IC.length + SK.length + RI.length)*2){

			Log.e(TAG, "ILLEGAL ARGUMENT BYTE SIZE");

		} else if(!BtcodeUtils.isSHA256SecretValid(decoded)){

			Log.e(TAG, "ILLEGAL ARGUMENT: NOT VALID SHA256 SECRET");

		} else {
			try {

				byte[] DATA = HexStringUtils.hexStringToByteArray(decoded);

				int i;
				for (i = 0; i < IC.length; i++) IC[i] = DATA[i];
				for (i = 0; i < SK.length; i++) SK[i] = DATA[IC.length + i];
				for (i = 0; i < RI.length; i++) RI[i] = DATA[IC.length + SK.length + i];

				result = true;

			} catch (Exception e) {

				Log.e(TAG, "Exception", e);

			}
		}

		return result;

	}
	
	/**
	 * Requires peripheral and peripheral.manager to be set; the stored secret for btcode goes
	 * through the checks above.
	 */
	private boolean readDATA(){

        String decoded = peripheral.manager.secretForBtcode(peripheral.btcode);

        return readDATA(decoded);

	}
	
	/**
	 * Logs each byte as uppercase hex without zero padding, so 0x0A prints as "A" and (byte)0xAB
	 * as "AB".
	 */
	private void print(String varName, byte[] values){
    	
    	final boolean SHOW_ALL = true;
    	
    	boolean currentPart = SHOW_ALL;
    	
    	if(currentPart == SHOW_ALL){

            Log.d (TAG, String.format("----- %s -----", varName));

            StringBuffer string = new StringBuffer();

            for (int i = 0; i < values.length; i++) {
                string.append(String.format("%x ", values[i]).toUpperCase());
            }
            
            Log.d (TAG, String.format("%s\n", string));
    	}
         
    }
    
    /**
     * int overload; a negative value prints as its full 32-bit hex form.
     */
    private void print(String varName, int[] values){
    	
    	final boolean SHOW_ALL = true;
    	
    	boolean currentPart = SHOW_ALL;
    	
    	if(currentPart == SHOW_ALL) {

            Log.d (TAG, String.format("----- %s -----", varName));

            StringBuffer string = new StringBuffer();

            for (int i = 0; i < values.length; i++) {
                string.append(String.format("%x ", values[i]).toUpperCase());
            }
            
            Log.d(TAG, String.format("%s\n", string));
    	}
         
    }
    
    private void print(String varName, char[] values){
    	
    	final boolean SHOW_ALL = true;
    	
    	boolean currentPart = SHOW_ALL;
    	
    	if(currentPart == SHOW_ALL){

            Log.d (TAG, String.format("----- %s -----", varName));

            StringBuffer string = new StringBuffer();

            for (int i = 0; i < values.length; i++) {
                string.append(String.format("%x ", values[i]).toUpperCase());
            }
            
            Log.d(TAG, String.format("%s\n", string));
    	}
         
    }
	
	/**
	 * Checks that the native library's self test returns 1.
	 */
	public void test0(){
		
		int result = SHA256NativeTools.test0();
		
		Assert.assertEquals(1, result);
		
	}
	
	/**
	 * Hashes a fixed 32-byte input directly into SK and compares the result byte by byte with ESt.
	 * This overwrites the instance's SK.
	 */
	public void test1(){
		
		
		byte[] ESt = {
				(byte)0xC, (byte)0x5C, (byte)0x7E, (byte)0xB1, 
				(byte)0x72, (byte)0x7F, (byte)0xA6, (byte)0x70, 
				(byte)0x27, (byte)0xCB, (byte)0xDC, (byte)0xD3, 
				(byte)0x6, (byte)0xC2, (byte)0x88, (byte)0xB7, 
				(byte)0xE6, (byte)0x98, (byte)0x4F, (byte)0xE9, 
				(byte)0x19, (byte)0xCE, (byte)0x20, (byte)0x30, 
				(byte)0xF2, (byte)0xE, (byte)0xFB, (byte)0x3C,  
				(byte)0x46, (byte)0x94, (byte)0x5E, (byte)0xFC
		};
		

		byte[] ICt = {
				(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
				(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
				(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
				(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
				(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
				(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
				(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
				(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
		};

		int i;

        SHA256NativeTools.ComputeSHA256(ICt, 32, 1, 1, SK);
		
		print("TEST 0 SK", SK);
		
		boolean match = true;
		
		for(i = 0; i < ESt.length; i++){
			if(SK[i] == ESt[i]) {
				Log.d(TAG, String.format("%d matches %x", i, ESt[i]));
			}else {
				match = false;
				Log.d(TAG, String.format("%d don't match MAC %d - %d ESt", i, SK[i], ESt[i]));



			}
		}
		
		Assert.assertTrue("expected secret not match", match);
		
		
	}
	
	/**
	 * Parses a stored-secret string with readDATA and checks that the first 32 bytes land in IC.
	 * This overwrites IC, SK and RI.
	 */
	public void test2(){
		
		String data = "61519e1dd42490119eae61e22bdb6fee119024d41d9e5161ee6fdb2be261ae9e30a3569da0155134760679fd2e3d3443b5af72453b9858d816dcd0e3a6e75e5449836000000000a9";
		
		Assert.assertTrue(readDATA(data));
		
		print("IC TEST 2", IC);
		
		byte[] ICt = {
				(byte)97, (byte)81, (byte)158, (byte)29, 
				(byte)212, (byte)36, (byte)144, (byte)17, 
				(byte)158, (byte)174, (byte)97, (byte)226 , 
				(byte)43, (byte)219, (byte)111, (byte)238, 
				(byte)17, (byte)144, (byte)36, (byte)212, 
				(byte)29, (byte)158, (byte)81, (byte)97, 
				(byte)238, (byte)111, (byte)219, (byte)43, 
				(byte)226, (byte)97, (byte)174, (byte)158  
		};
		
		
		boolean match = true;
		
		int i;
		
		for(i = 0; i < ICt.length; i++){
			if(IC[i] == ICt[i]) {
				Log.d(TAG, String.format("%d matches %x", i, ICt[i]));
			}else {
				match = false;
				Log.d(TAG, String.format("%d don't match IC %d - %d ESt", i, IC[i], ICt[i]));



			}
		}
		
		Assert.assertTrue("expected IC not match", match);
		
		
	}
	
	/**
	 * The reverse of test2: it sets IC, SK and RI directly and expects saveDATA, lowercased, to
	 * return the same string test2 parses. Together the two tests check the round trip.
	 */
	public void test3(){
		
      
        /**
         * let's set IC, SK and RI
         */
        
        byte[] ICi = new byte[] {(byte)97, (byte)81, (byte)158, (byte)29, 
				(byte)212, (byte)36, (byte)144, (byte)17, 
				(byte)158, (byte)174, (byte)97, (byte)226 , 
				(byte)43, (byte)219, (byte)111, (byte)238, 
				(byte)17, (byte)144, (byte)36, (byte)212, 
				(byte)29, (byte)158, (byte)81, (byte)97, 
				(byte)238, (byte)111, (byte)219, (byte)43, 
				(byte)226, (byte)97, (byte)174, (byte)158};
        
        // Replaces the array references; later code then reads these arrays.
        IC = ICi;
        
        SK = new byte[] {(byte)48, (byte)163, (byte)86, (byte)157, (byte)160, (byte)21, (byte)81, (byte)52, (byte)118, (byte)6, (byte)121, (byte)253, (byte)46, (byte)61, (byte)52, (byte)67, (byte)181, (byte)175, (byte)114, (byte)69, (byte)59, (byte)152, (byte)88, (byte)216, (byte)22, (byte)220, (byte)208, (byte)227, (byte)166, (byte)231, (byte)94, (byte)84};
        
        RI = new byte[] {(byte)0x49, (byte)0x83, (byte)0x60, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0xA9};
        
        /**
         * let's finally save to the registered storage the values
         */
        String decoded = saveDATA().toLowerCase();

        String expected = "61519e1dd42490119eae61e22bdb6fee119024d41d9e5161ee6fdb2be261ae9e30a3569da0155134760679fd2e3d3443b5af72453b9858d816dcd0e3a6e75e5449836000000000a9";

        Assert.assertTrue(expected.equals(decoded));
		
	}
	
	
	
	/**
	 * Checks one MAC computation end to end. IC, SD, SK and RI are replaced with fixed arrays and
	 * PAGE is set, then the hash of createOTP's block must equal ESt.
	 */
	public void test4(){
		
		IC = new byte[] {
				(byte)0xef,
				(byte)0xa0,
				(byte)0x8e,
				(byte)0x50,
				(byte)0x60,
				(byte)0x95,
				(byte)0xb5,
				(byte)0xec,
				(byte)0x10,
				(byte)0x5f,
				(byte)0x71,
				(byte)0xaf,
				(byte)0x9f,
				(byte)0x6a,
				(byte)0x4a,
				(byte)0x13,
				(byte)0xec,
				(byte)0xb5,
				(byte)0x95,
				(byte)0x60,
				(byte)0x50,
				(byte)0x8e,
				(byte)0xa0,
				(byte)0xef,
				(byte)0x13,
				(byte)0x4a,
				(byte)0x6a,
				(byte)0x9f,
				(byte)0xaf,
				(byte)0x71,
				(byte)0x5f,
				(byte)0x10
		};
		
		
		SD = new byte[] {
				(byte)0x68,
				(byte)0xe9,
				(byte)0x93,
				(byte)0x09,
				(byte)0x76,
				(byte)0xdf,
				(byte)0x65,
				(byte)0xe1,
				(byte)0xb8,
				(byte)0x6a,
				(byte)0x8d,
				(byte)0x24,
				(byte)0x52,
				(byte)0x99,
				(byte)0xaf,
				(byte)0x02,
				(byte)0xfd,
				(byte)0x50,
				(byte)0x66,
				(byte)0xad,
				(byte)0xdb,
				(byte)0x72,
				(byte)0x95,
				(byte)0x47,
				(byte)0x1e,
				(byte)0x9a,
				(byte)0x20,
				(byte)0x89,
				(byte)0xf6,
				(byte)0x6c,
				(byte)0x16,
				(byte)0x97
		};

		byte[] ESt = {
				(byte)0xf5,
				(byte)0xfe,
				(byte)0xab,
				(byte)0x1c,
				(byte)0x29,
				(byte)0xa1,
				(byte)0x8e,
				(byte)0xb1,
				(byte)0xa6,
				(byte)0x61,
				(byte)0x57,
				(byte)0x37,
				(byte)0x12,
				(byte)0x9c,
				(byte)0x17,
				(byte)0xc5,
				(byte)0x6b,
				(byte)0x96,
				(byte)0xe9,
				(byte)0x60,
				(byte)0x86,
				(byte)0xf9,
				(byte)0xa3,
				(byte)0x3d,
				(byte)0xce,
				(byte)0xe4,
				(byte)0x72,
				(byte)0x29,
				(byte)0x4a,
				(byte)0xb4,
				(byte)0x30,
				(byte)0x75
		};
		
		SK = new byte[] {
				(byte)0x88,
				(byte)0x0b,
				(byte)0xf2,
				(byte)0x50,
				(byte)0x00,
				(byte)0x45,
				(byte)0xb9,
				(byte)0x68,
				(byte)0xb9,
				(byte)0x2d,
				(byte)0xbc,
				(byte)0xb0,
				(byte)0xb3,
				(byte)0x03,
				(byte)0x7a,
				(byte)0x86,
				(byte)0x59,
				(byte)0xd5,
				(byte)0x4a,
				(byte)0x5a,
				(byte)0x97,
				(byte)0xd2,
				(byte)0xe9,
				(byte)0x3a,
				(byte)0x35,
				(byte)0xe2,
				(byte)0x1b,
				(byte)0xa6,
				(byte)0x4c,
				(byte)0xa5,
				(byte)0x22,
				(byte)0x5b
		};
		
		RI = new byte[] {
				(byte) 0x49,
				(byte) 0x1D, 
				(byte) 0x5D, 
				(byte) 0x00, 
				(byte) 0x00, 
				(byte) 0x00, 
				(byte) 0x00, 
				(byte) 0x63
		};
		
		// PAGE is part of the hashed block, so it must match the value used for ESt.
		PAGE = 0x00;
		byte[] OTP = createOTP(MODE_CALC_MAC, SD);
		
		Assert.assertTrue("wrong OTP dimension", OTP.length == 119);
		
		SHA256NativeTools.ComputeSHA256(OTP, OTP.length, 1, 1, MAC);
		
		Assert.assertTrue("wrong MAC dimension", MAC.length == 32);
		
		Assert.assertTrue("MAC dimension != ESt dimension", MAC.length == ESt.length);
		
		boolean match = true;
		
		int i;
		
		for(i = 0; i < ESt.length; i++){
			if(MAC[i] == ESt[i]) {
				Log.d(TAG, String.format("%d matches %x", i, ESt[i]));
			}else {
				match = false;
				Log.d(TAG, String.format("%d don't match MAC: %d     ESt: %d", i, MAC[i], ESt[i]));



			}
		}
		
		Assert.assertTrue("expected secret not match", match);
		
	}
	
	/**
	 * Repeats the seed handler's SD construction and checks it against ES_SEED, then computes a
	 * MAC from fixed IC, SK and RI and checks it against ESt. Values are copied into the existing
	 * arrays.
	 */
	public void test5(){
		
		byte[] ICt = {
		(byte)0xB6,   (byte)0x77,   (byte)0x16,   (byte)0x95,	
		(byte)0xEC,   (byte)0x65,   (byte)0x2B,   (byte)0x3C,
		(byte)0x49,   (byte)0x88,   (byte)0xE9,   (byte)0x6A,
		(byte)0x13,   (byte)0x9A,   (byte)0xD4,   (byte)0xC3,
		(byte)0x3C,   (byte)0x2B,   (byte)0x65,   (byte)0xEC,
		(byte)0x95,   (byte)0x16,   (byte)0x77,   (byte)0xB6,
		(byte)0xC3,   (byte)0xD4,   (byte)0x9A,   (byte)0x13,
		(byte)0x6A,   (byte)0xE9,   (byte)0x88,   (byte)0x49
		};
		int i;
		
		for(i = 0; i < IC.length; i++) IC[i] = ICt[i];
		
		byte[] SDi = {
				(byte) 0xAA,
				(byte) 0x27,
				(byte) 0xB5,
				(byte) 0x7C,
				(byte) 0x03,
				(byte) 0x1E,
				(byte) 0xDE,
				(byte) 0x41,
				(byte) 0xC4,
				(byte) 0x92,
				(byte) 0x17,
				(byte) 0x4E,
				(byte) 0xD3,
				(byte) 0x0C,
				(byte) 0xD6,
				(byte) 0x1E
				};
		
		byte[] SDi2 = new byte[SDi.length];

        // Same inverted-reverse step as the SEND_SEED_SHA256 handler, so a pass here covers that
        // code's arithmetic.
        for(i = 0; i < SDi.length; i++)
            SDi2[SDi.length - i - 1] = (byte) (~SDi[i] & 0xff);
		
		for(i = 0; i < SDi.length; i++){
        	SD[i] = SDi[i];
        }
        
        for(i = 0; i < SDi2.length; i++){
        	SD[SDi2.length + i] = SDi2[i];
        }
        
        byte[] ES_SEED = {
        (byte)0xAA,
		(byte)0x27,
		(byte)0xB5,
		(byte)0x7C,
		(byte)0x03,
		(byte)0x1E,
		(byte)0xDE,
		(byte)0x41,
		(byte)0xC4,
		(byte)0x92,
		(byte)0x17,
		(byte)0x4E,
		(byte)0xD3,
		(byte)0x0C,
		(byte)0xD6,
		(byte)0x1E,
		(byte)0xE1,
		(byte)0x29,
		(byte)0xF3,
		(byte)0x2C,
		(byte)0xB1,
		(byte)0xe8,
		(byte)0x6D,
		(byte)0x3B,
		(byte)0xBE,
		(byte)0x21,
		(byte)0xE1,
		(byte)0xFC,
		(byte)0x83,
		(byte)0x4A,
		(byte)0xD8,
		(byte)0x55
        };
        
        boolean match = true;

        for(i = 0; i < ES_SEED.length; i++){
			if(SD[i] == ES_SEED[i]) {
				Log.d(TAG, String.format("%d matches %x", i, ES_SEED[i]));
			}else {
				match = false;
				Log.d(TAG, String.format("%d don't match SD: %d     ES_SEED: %d", i, SD[i], ES_SEED[i]));



			}
		}
		
		Assert.assertTrue("expected SD not match", match);
        
        byte[] ESt = {
        (byte)0xBE, (byte)0x8A, (byte)0x01, (byte)0x1A, 
        (byte)0x69, (byte)0x95, (byte)0xE1, (byte)0x13, 
        (byte)0x2E, (byte)0x97, (byte)0x1C, (byte)0x7A, 
        (byte)0x02, (byte)0xB2, (byte)0xDD, (byte)0x6C, 
        (byte)0x6C, (byte)0x9E, (byte)0xD8, (byte)0x36, 
        (byte)0x1E, (byte)0x11, (byte)0x85, (byte)0xD0, 
        (byte)0xA3, (byte)0xB7, (byte)0x96, (byte)0x80, 
        (byte)0x16, (byte)0x7E, (byte)0x7A, (byte)0xD0};
        
        byte[] SKt = {
        (byte)0xC5, (byte)0x91, (byte)0x86, (byte)0x25, 
        (byte)0x19, (byte)0x75, (byte)0x19, (byte)0xCB, 
        (byte)0xDF, (byte)0x2A, (byte)0x66, (byte)0xF3, 
        (byte)0x63, (byte)0xE2, (byte)0xE6, (byte)0x37, 
        (byte)0xA7, (byte)0xDD, (byte)0x43, (byte)0x7C, 
        (byte)0xBE, (byte)0xA1, (byte)0xCA, (byte)0x2A, 
        (byte)0x7A, (byte)0xA1, (byte)0x9E, (byte)0x66, 
        (byte)0x3, (byte)0x29, (byte)0x2F, (byte)0xD0};
        
        for(i = 0; i < SK.length; i++) SK[i] = SKt[i];
        
        byte[] RIt = {(byte)0x49, (byte)0xE2, (byte)0x78, (byte)0x00, 
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x1F};
        
        for(i = 0; i < RI.length; i++) RI[i] = RIt[i];
        
		PAGE = 0x00;
		byte[] OTP = createOTP(MODE_CALC_MAC, SD);
		
		Assert.assertTrue("wrong OTP dimension", OTP.length == 119);
		
		SHA256NativeTools.ComputeSHA256(OTP, OTP.length, 1, 1, MAC);
		
		Assert.assertTrue("wrong MAC dimension", MAC.length == 32);
		
		Assert.assertTrue("MAC dimension != ESt dimension", MAC.length == ESt.length);
		
		match = true;
		
		for(i = 0; i < ESt.length; i++){
			if(MAC[i] == ESt[i]) {
				Log.d(TAG, String.format("%d matches %x", i, ESt[i]));
			}else {
				match = false;
				Log.d(TAG, String.format("%d don't match MAC: %d     ESt: %d", i, MAC[i], ESt[i]));



			}
		}
		
		Assert.assertTrue("expected secret not match", match);
		
	}
	
}
