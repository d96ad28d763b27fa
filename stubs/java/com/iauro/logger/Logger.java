package com.iauro.logger;

import android.util.Log;

/**
 * Stand-in for the iauro event logger (com.iauro.logger), not the real library: it writes
 * each event to the Android log instead of sending it anywhere.
 */
public class Logger
{
	/** Writes the event, with the app and device that report it, to the Android log. */
	public static void sendEventLog(String app, String device, String event, String message)
	{
		Log.i("EventLog", app + " [" + device + "] " + event + ": " + message);
	}
}
