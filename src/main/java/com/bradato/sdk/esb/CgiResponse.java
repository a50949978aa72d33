package com.bradato.sdk.esb;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * 
 * This class serves as a base class for supported CGI responses.
 *
 */
public abstract class CgiResponse extends AbstractPlatformMessage {

	/**
	 * Each subclass MUST implement this method.  This will be
	 * called during response rendering to write the data
	 * back to the response.
	 */
	public abstract void writeResponse(HttpServletResponse response) throws IOException;
}
