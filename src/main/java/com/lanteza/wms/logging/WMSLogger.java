/*
 * Wraps a java.util.logging Logger with error, warn, info and debug levels; each line that is
 * logged carries this thread's pending values from WMSLoggerFactory as a prefix.
 */
package com.lanteza.wms.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WMSLogger
{
	private Logger logger = null;

	WMSLogger(Logger logger)
	{
		this.logger = logger;
	}

	private void log(Level level, String msg)
	{
		// Checking the level first keeps the thread's pending values, which takeGlobalLogValues
		// clears, for the next line that is actually written.
		if (logger.isLoggable(level))
			logger.logp(level, logger.getName(), null, WMSLoggerFactory.takeGlobalLogValues() + msg);
	}

	public void error(String msg)
	{
		log(Level.SEVERE, msg);
	}

	public void warn(String msg)
	{
		log(Level.WARNING, msg);
	}

	public void info(String msg)
	{
		log(Level.INFO, msg);
	}

	public void debug(String msg)
	{
		log(Level.FINE, msg);
	}

	public boolean isDebugEnabled()
	{
		return logger.isLoggable(Level.FINE);
	}
}
