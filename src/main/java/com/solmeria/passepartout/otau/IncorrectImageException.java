/*
 * Checked exception; the no-argument constructor uses the class name as its message, and the other
 * passes the caller's text through.
 */
package com.solmeria.passepartout.otau;

public class IncorrectImageException extends Exception{

	
	private static final long	serialVersionUID	= 1L;

	public IncorrectImageException(){
		super("IncorrectImageException");
	}
	
	public IncorrectImageException(String msg){
		super(msg);
	}
	
	
}
