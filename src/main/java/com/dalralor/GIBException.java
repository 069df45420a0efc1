package com.dalralor;

/**
 * GIB specific exceptions
 */
public class GIBException extends Exception {
	/**
	 * Fixed serial version; change it if the serialized form of this exception changes.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Initializes exception with specified message
	 * @param message
	 */
	public GIBException(String message)
	{
		super(message);
	}
	
	/**
	 * Initializes exception with specified message
	 * and throwable that generated the exception
	 * @param message
	 * @param throwable
	 */
	public GIBException(String message, Throwable throwable)
	{
		super(message, throwable);
	}
}
