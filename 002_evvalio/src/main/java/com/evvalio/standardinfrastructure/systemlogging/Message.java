package com.evvalio.standardinfrastructure.systemlogging;

import org.apache.log4j.Logger;

/**
 * System logging of the SDS: traces, errors, operator alarms, events and
 * progress messages. All of them go through log4j (category "sds"), whose
 * settings (log4j.properties) print them on the console.
 */
public class Message
{
	private static final Logger m_logger = Logger.getLogger("sds");

	/**
	 * Traces a message.
	 * @param message the text
	 */
	public static void trace(String message)
	{
		m_logger.info(message);
	}

	/**
	 * Logs an error.
	 * @param message the text
	 */
	public static void error(String message)
	{
		m_logger.error(message);
	}

	/**
	 * Logs an error with its cause.
	 * @param message the text
	 * @param cause the throwable behind it
	 */
	public static void error(String message, Throwable cause)
	{
		m_logger.error(message, cause);
	}

	/**
	 * Raises an operator alarm.
	 * @param message the text
	 */
	public static void alarm(String message)
	{
		m_logger.fatal("ALARM: " + message);
	}

	/**
	 * Raises an operator alarm with its cause.
	 * @param message the text
	 * @param cause the throwable behind it
	 */
	public static void alarm(String message, Throwable cause)
	{
		m_logger.fatal("ALARM: " + message, cause);
	}

	/**
	 * Logs a business event.
	 * @param message the text
	 */
	public static void event(String message)
	{
		m_logger.info("EVENT: " + message);
	}

	/**
	 * Logs the progress of a long task.
	 * @param message the text
	 */
	public static void progressMessage(String message)
	{
		m_logger.info("PROGRESS: " + message);
	}
}
