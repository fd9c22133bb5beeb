/*
 * Callback contract a caller implements to receive progress, status text, errors, key bytes, mode
 * and connection changes, an init status and a final completion.
 */
package com.solmeria.passepartout.otau;

public interface OTAUDelegate {
	
	
	public void completed           ( String aMessage, Error error ) ;
	public void didGetCsKeyValue    ( byte[] aCsKeyValue )           ;
	public void didChangeMode       ( boolean aMode )                ;
	public void statusMessage       ( String  aMessage )             ;
	public void otauError           ( Error aError )                 ;
	/**
	 * Progress arrives as a float; the interface itself fixes no range for it.
	 */
	public void didUpdateProgress   ( float aProgress )              ;
	public void didChangeConnectionState( boolean isConnected );
	public void initComplete       ( int aStatus) ;

}
