/*
 * Writes to Android Log when the message level falls within the global static threshold.
 */
package com.solmeria.passepartout.utils;

import android.util.Log;

public class PPLLogger {

	public static LogLevel level = LogLevel.LogLevelInfo; // By default

	public static void log(LogLevel logLevel, String tag, String message) {

		// With threshold Info, Info passes and Debug is dropped; a LogLevelNone message passes but
		// matches no case, so nothing is written.
		if (level.ordinal() >= logLevel.ordinal()) {

			switch (logLevel) {

			case LogLevelInfo:

				Log.i(tag, message);
				break;

			case LogLevelDebug:

				Log.d(tag, message);
				break;

			case LogLevelVerbose:

				Log.v(tag, message);
				break;
			}
		}
	}
}
