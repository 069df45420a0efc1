/*
 * Holds a response body and status code, readable only inside the package through its getters.
 */
package com.dalralor;

public class HTTPResponse {
	private byte[] responseData = null;
	private int responseCode = -1;
	
	public HTTPResponse(byte[] data, int code)
	{
		responseData = data;
		responseCode = code;
	}
	
	byte[] getResponseData()
	{
		return responseData;
	}
	
	int getResponseCode()
	{
		return responseCode;
	}
}
