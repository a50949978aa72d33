/*
 * Checked IOException subtype with no message, optionally wrapping a cause.
 */
package com.bradato.platform.engine.query;

import java.io.IOException;

final class EngineOfflineException extends IOException 
{
	public EngineOfflineException()
	{
		super();
	}
	
	public EngineOfflineException(Exception cause)
	{
		super(cause);
	}
}
