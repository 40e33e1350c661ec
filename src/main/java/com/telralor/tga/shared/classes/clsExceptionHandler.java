package com.telralor.tga.shared.classes;

import android.util.Log;

/**
 * Logs an uncaught exception, then passes it to the handler that was installed before, if there
 * was one.
 */
public class clsExceptionHandler implements Thread.UncaughtExceptionHandler {
	
	// The oldHandler has the previous exception handler attached to the thread
	private Thread.UncaughtExceptionHandler _oldHandler;
	
	/*********************************************************************************
	* Constructor
	*   We pass in the exception handler attached to this thread
	********************************************************************************/
	public clsExceptionHandler(Thread.UncaughtExceptionHandler oldHandler)
	{
	    _oldHandler = oldHandler;
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable throwable) 
	{
		// Only the class name and message are logged here, not the stack trace.
		Log.i("Jobby", "Caught exception: " + throwable.getClass().getName()
            + ": " + throwable.getMessage());
		Log.d("Debug", "Caught exception: " + throwable.getClass().getName()
	                + ": " + throwable.getMessage());
		// then hand it on, so that the thread's usual handling still happens
		if (_oldHandler != null)
			_oldHandler.uncaughtException(thread, throwable);
	}
}
