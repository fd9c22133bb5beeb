/*
 * Drives a code-protected safe lock over the inherited secure channel. Public methods validate
 * codes, record the command and the caller's callback in inherited fields, and send a frame built
 * with DataOutputStream through authProtocol. Replies come back through didReceiveCommand, which
 * decodes lock responses into safeResponseStatus and safeStatus, and decodes code responses into a
 * success flag. Callbacks are posted to the inherited handler, so they run there rather than on
 * the thread that delivered the reply. Only one request is tracked at a time:
 * responseCommandCallback holds whichever sender ran last.
 */
package com.solmeria.passepartout.peripherals;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.solmeria.passepartout.enums.SCKPeripheralType;
import com.solmeria.passepartout.services.BluetoothResponseCallback;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class SolmeriaSafePeripheral extends PPLDiscoveredPeripheral {
	
	private static final String TAG = SolmeriaSafePeripheral.class.getSimpleName();
	
    // SCsafe Status
    enum SolmeriaSafeStatus {
        /**
         * didReceiveCommand sets these from the port byte of a lock response: 0x01 locked, 0x02
         * locking, 0x03 unlocked, 0x04 unlocking; other values leave safeStatus unchanged.
         */
        SafeLocked,
        SafeLocking,
        SafeUnlocked,
        SafeUnlocking,
    }

    enum SolmeriaSafeCommandResponseStatus {
        /**
         * Decoded from the result byte: 0x00 unknown, 0x01 OK, 0x02 invalid code, 0x03 no code
         * set; only ResponseOK becomes a true success flag in the callbacks.
         */
        ResponseUnknown,
        ResponseOK,
        ResponseKO_InvalidCode,
        ResponseKO_NoCodeSetted,
    }
    
    /**
     * Same byte values as the NearSolmeria SET_NFC pair; their meaning depends on the peripheral
     * class.
     */
    public static final byte kPhoneToDevice_SET_CODE   = (byte)0x98;		// send code
    /**
     * For this reply didReceiveCommand reads byte 2 and reports success only when it equals 1.
     */
    public static final byte kDeviceToPhone_RESP_SET_CODE = (byte)0x18;     // receive response of set code

    /**
     * Reset frames carry only the 12-character user code; the matching reply is judged the same
     * way as SET_CODE.
     */
    public static final byte kPhoneToDevice_RESET_CODE   = (byte)0x99;		// reset code
    public static final byte kDeviceToPhone_RESP_RESET_CODE = (byte)0x19;     // receive response of reset code

    // Public members
    public SolmeriaSafeStatus safeStatus;
    /**
     * Both status fields start null and keep their last decoded value; a reply byte outside the
     * known values does not clear them.
     */
    public SolmeriaSafeCommandResponseStatus safeResponseStatus;
    /**
     * Optional listener posted on every authenticated lock reply in addition to the per-request
     * callback, with the same success flag.
     */
    public BluetoothResponseCallback safeStatusChangedCallback;

    public SolmeriaSafePeripheral(BluetoothDevice bluetoothDevice, String btcode) {
        super(bluetoothDevice, btcode, SCKPeripheralType.SolmeriaSafe);
    }

    /***
     * queries the core of Solmeria and then call the back
     *
     * @param responseCallback
     */
    public void requestLockStatusWithCodeCallback(String code6digits, final BluetoothResponseCallback responseCallback) {
        // Action 0x00 requests status, 0x01 closes and 0x02 opens; all three share the SET_OUT
        // frame and the lock-reply path.
        this.sendCommand(kPhoneToDevice_SET_OUT, (byte) 0x00, code6digits, responseCallback);
    }


    /***
     * queries the core of Solmeria and then call the back
     *
     * @param responseCallback
     */
    public void closeLockWithCodeCallback(String code6digits, final BluetoothResponseCallback responseCallback) {
        this.sendCommand(kPhoneToDevice_SET_OUT, (byte) 0x01, code6digits, responseCallback);
    }


    /***
     * queries the core of Solmeria and then call the back
     *
     * @param responseCallback
     */
    public void openLockWithCodeCallback(String code6digits, final BluetoothResponseCallback responseCallback) {
        this.sendCommand(kPhoneToDevice_SET_OUT, (byte) 0x02, code6digits, responseCallback);
    }


    /***
     * Send the requested command and execute the callback
     *
     * @param command the command to send
     */
    private void sendCommand(byte command, byte action, String code6digits, final BluetoothResponseCallback responseCallback) {
        // check parameters
        if (null == code6digits) {
            // Invalid codes fail at once: the callback, if any, gets false with an exception, and
            // no state is stored or frame sent.
            Log.e(TAG, "ILLEGAL ARGUMENT: code");
            if (null != responseCallback) {
                responseCallback.callback(false, new Exception("ILLEGAL ARGUMENT: code"));
            }
            return;
        }

        // length() counts characters, so "12345a" passes as well as "123456"; the content is not
        // checked.
        if (code6digits.length() != 6) {
            Log.e(TAG, "ILLEGAL ARGUMENT: code length != 6");
            if (null != responseCallback) {
                responseCallback.callback(false, new Exception("ILLEGAL ARGUMENT: code length != 6"));
            
            }
            return;
        }
       
        // set values for authorization layer
        this.responseCommandCallback = responseCallback;
        // didReceiveCommand later reads responseCommandCallback; a second send before the reply
        // overwrites it, so only the newest callback fires.
        this.commandToSend = command;
        this.commandToSendRequiresAuthentication = true;

        // build and send authenticated command
        Log.i(TAG, String.format("sendCommand: %x", command));
        
        try {
        	// build a binary message
	        ByteArrayOutputStream out	= new ByteArrayOutputStream();
        	// Frame: command byte twice, the action byte, then writeUTF output, which is a 2-byte
        	// big-endian length plus modified UTF-8; a six-ASCII-character code gives 2 + 1 + 2 +
        	// 6 = 11 bytes.
        	DataOutputStream 	  dout	= new DataOutputStream(out);
        	
        	// write generic header
        	dout.writeByte(command);
		    dout.writeByte(command);
		    
		    // write command header
		    dout.writeByte(action);
		    
		    // write UTF-8 string
		    dout.writeUTF(code6digits);
		    
        	
	        byte[] aCommandBytes = out.toByteArray();        
	        this.authProtocol.sendSecureCommand(aCommandBytes);
	        
        } catch (Exception ex) {
        	// Any exception while writing or sending is only logged; this method does not call the
        	// callback on that path.
        	Log.e(TAG,"Exception", ex);
        }
    }


    /***
     * Send the requested command and execute the callback
     *
     * @param userCode12 12 digits reprogrammable user code
     */
    public void sendUserAndValidationCodesCallback(String userCode12, String validationCode6, final BluetoothResponseCallback responseCallback) {
        // check parameters
        if (null == userCode12) {
            // Each argument check fails synchronously and in order, so a null user code is
            // reported before the validation code is looked at.
            Log.e(TAG, "ILLEGAL ARGUMENT: userCode12");
            if (null != responseCallback) {
                responseCallback.callback(false, new Exception("ILLEGAL ARGUMENT: userCode12"));
            }
            return;
        }

        if (userCode12.length() != 12) {
            Log.e(TAG, "ILLEGAL ARGUMENT: userCode12 length != 12");
            if (null != responseCallback) {
                responseCallback.callback(false, new Exception("ILLEGAL ARGUMENT: userCode12 length != 12"));
            }
            return;
        }
        
        
        if (null == validationCode6) {
            Log.e(TAG, "ILLEGAL ARGUMENT: validationCode6");
            if (null != responseCallback) {
                responseCallback.callback(false, new Exception("ILLEGAL ARGUMENT: validationCode6"));
            }
            return;
        }

        if (validationCode6.length() != 6) {
            Log.e(TAG, "ILLEGAL ARGUMENT: validationCode6 length != 6");
            if (null != responseCallback) {
                responseCallback.callback(false, new Exception("ILLEGAL ARGUMENT: validationCode6 length != 8"));
            }
            return;
        }
       
        // set values for authorization layer
        this.responseCommandCallback = responseCallback;
        // Sets the shared state as the lock senders do, so this request also replaces any pending
        // callback.
        this.commandToSend = kPhoneToDevice_SET_CODE;
        this.commandToSendRequiresAuthentication = true;

        // build and send authenticated command
        Log.i(TAG, String.format("sendCommand: %x", kPhoneToDevice_SET_CODE));
        
        try {
        	// build a binary message
	        ByteArrayOutputStream out	= new ByteArrayOutputStream();
        	DataOutputStream 	  dout	= new DataOutputStream(out);
        	
        	// write generic header
        	dout.writeByte(kPhoneToDevice_SET_CODE);
		    dout.writeByte(kPhoneToDevice_SET_CODE);
		    
		    // write UTF-8 string
		    dout.writeUTF(userCode12);
		    // No action byte: the two codes follow the header back to back, each length-prefixed;
		    // 12 and 6 ASCII characters give 2 + 14 + 8 = 24 bytes.
		    dout.writeUTF(validationCode6);
		    
        	
	        byte[] aCommandBytes = out.toByteArray();        
	        this.authProtocol.sendSecureCommand(aCommandBytes);
	        
        } catch (Exception ex) {
        	Log.e(TAG,"Exception", ex);
        }
    }
    

    /***
     * Send the requested command and execute the callback
     *
     * @param userCode12 12 digits reprogrammable user code
     */
    public void sendResetCodesCallback(String userCode12, final BluetoothResponseCallback responseCallback) {
        // check parameters
        if (null == userCode12) {
            Log.e(TAG, "ILLEGAL ARGUMENT: userCode12");
            if (null != responseCallback) {
                responseCallback.callback(false, new Exception("ILLEGAL ARGUMENT: userCode12"));
            }
            return;
        }

        // Exactly 12 characters are required; an 11-character code is rejected before any field
        // changes.
        if (userCode12.length() != 12) {
            Log.e(TAG, "ILLEGAL ARGUMENT: userCode12 length != 12");
            if (null != responseCallback) {
                responseCallback.callback(false, new Exception("ILLEGAL ARGUMENT: userCode12 length != 12"));
            }
            return;
        }
        
       
        // set values for authorization layer
        this.responseCommandCallback = responseCallback;
        this.commandToSend = kPhoneToDevice_RESET_CODE;
        this.commandToSendRequiresAuthentication = true;

        // build and send authenticated command
        Log.i(TAG, String.format("sendCommand: %x", kPhoneToDevice_RESET_CODE));
        
        try {
        	// build a binary message
	        ByteArrayOutputStream out	= new ByteArrayOutputStream();
        	DataOutputStream 	  dout	= new DataOutputStream(out);
        	
        	// write generic header
        	dout.writeByte(kPhoneToDevice_RESET_CODE);
		    dout.writeByte(kPhoneToDevice_RESET_CODE);
		    
		    // write UTF-8 string
		    dout.writeUTF(userCode12);
		    
        	
	        // A 12-ASCII-character user code gives 2 header bytes + 2 length bytes + 12 = 16
	        // bytes.
	        byte[] aCommandBytes = out.toByteArray();        
	        this.authProtocol.sendSecureCommand(aCommandBytes);
	        
        } catch (Exception ex) {
        	Log.e(TAG,"Exception", ex);
        }
    }
    

    /***
     * call back at which the responses are received
     *
     * @param aCommand
     * @param completeCommand
     */
    @Override
    public void didReceiveCommand(byte aCommand, byte[] completeCommand) {
    	
    	// Read once so every branch tests the same value.
    	final boolean authenticated = this.isAuthenticated;

    	if (kDeviceToPhone_RESP_OUT == aCommand && authenticated) {
            Log.e(TAG, "RESP_LOCK");

            // A 5-byte frame is read at offset 1 and any other length at offset 0, so the result
            // and port bytes sit at indices 3 and 4, or else at 2 and 3; a frame shorter than that
            // raises ArrayIndexOutOfBoundsException.
            int offset = (completeCommand.length==5)?1:0;
            
            // response
            byte status = completeCommand[offset+2];
            // Unknown result bytes, such as 0x05, leave safeResponseStatus at its previous value.
            if( status == (byte) 0x00) {
                this.safeResponseStatus = SolmeriaSafeCommandResponseStatus.ResponseUnknown;
            }
            else if( (byte) 0x01 == status) {
                this.safeResponseStatus = SolmeriaSafeCommandResponseStatus.ResponseOK;
            }
            else if( (byte) 0x02 == status) {
                this.safeResponseStatus = SolmeriaSafeCommandResponseStatus.ResponseKO_InvalidCode;
            }
            else if( (byte) 0x03 == status) {
                this.safeResponseStatus = SolmeriaSafeCommandResponseStatus.ResponseKO_NoCodeSetted;
            }
            
            // port
            status = completeCommand[offset+3];
            // The port byte sits at the next index; values other than 0x01 to 0x04 keep the
            // previous safeStatus.
            if( (byte) 0x01 == status) {
                this.safeStatus = SolmeriaSafeStatus.SafeLocked;
            }
            else if( (byte) 0x02 == status) {
                this.safeStatus = SolmeriaSafeStatus.SafeLocking;                
            }
            else if( (byte) 0x03 == status) {
                this.safeStatus = SolmeriaSafeStatus.SafeUnlocked;                
            }
            else if( (byte) 0x04 == status) {
                this.safeStatus = SolmeriaSafeStatus.SafeUnlocking;                
            }

            // launch max puntual response if any
            if (null != this.responseCommandCallback) {
                // The runnable reads responseCommandCallback and safeResponseStatus when the
                // handler runs it, not when it is posted, so a change made in between is what it
                // uses.
                this.handler.post(new Runnable() {
                    public void run() {
                        SolmeriaSafePeripheral.this.responseCommandCallback.callback((SolmeriaSafeCommandResponseStatus.ResponseOK == SolmeriaSafePeripheral.this.safeResponseStatus), null);
                    }
                });
            }

            // notify the status change listener if any
            if (null != this.safeStatusChangedCallback) {
                // The listener gets only the OK flag; the lock state is left in the public
                // safeStatus field.
                this.handler.post(new Runnable() {
                        public void run() {
                            SolmeriaSafePeripheral.this.safeStatusChangedCallback.callback((SolmeriaSafeCommandResponseStatus.ResponseOK == SolmeriaSafePeripheral.this.safeResponseStatus), null);
                        }
                    });
            	}
        	}
    	
        else if (kDeviceToPhone_RESP_SET_CODE == aCommand && authenticated) {
            Log.i(TAG, "RESP_SET_CODE");

            // The result byte follows the two-byte header; only 1 is success, so 0 or any other
            // value reports false.
            byte code = completeCommand[2];
            // Captured as a final local, so the posted runnable uses this reply's value even if
            // another reply arrives first.
            final boolean success = (1== code) ? true : false;
            
            // launch max puntual response if any
            if (null != this.responseCommandCallback) {
                this.handler.post(new Runnable() {
                    public void run() {
                        SolmeriaSafePeripheral.this.responseCommandCallback.callback(success, null);
                    }
                });
            }
        }
        else if (kDeviceToPhone_RESP_RESET_CODE == aCommand && authenticated) {
            // Same decoding as SET_CODE: byte 2 equal to 1 means success.
            Log.i(TAG, "REST_RESET_CODE");

            byte code = completeCommand[2];
            final boolean success = (1== code) ? true : false;
            
            // launch max puntual response if any
            if (null != this.responseCommandCallback) {
                this.handler.post(new Runnable() {
                    public void run() {
                        SolmeriaSafePeripheral.this.responseCommandCallback.callback(success, null);
                    }
                });
            }
        }
        
        // other commands to pass to the superclass
        else {
            // Any other command, and any of the replies above received while unauthenticated, gets
            // the superclass handling.
            super.didReceiveCommand(aCommand, completeCommand);
        }
    }
    
}
