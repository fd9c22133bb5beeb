/*
 * Log thresholds in ascending verbosity; PPLLogger compares their ordinals, so order matters.
 */
package com.solmeria.passepartout.utils;

public enum LogLevel {
	LogLevelNone, LogLevelInfo, LogLevelDebug, LogLevelVerbose
}
