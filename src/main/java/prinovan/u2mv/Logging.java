/*
 * Wraps a single shared configurable logger behind static methods that pass plain messages through
 * at each level. The logException overloads choose a level and an amount of detail from the
 * exception's type, and they use the shared logger when no logger is passed in. An optional prefix
 * is put before each message by addPrefix. A stack trace is attached for exception types the
 * method does not recognise, and for some recognised types only when debug logging is enabled.
 */
package prinovan.u2mv;

import java.net.SocketTimeoutException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.config.ConfigurableLogFactory;
import org.slf4j.config.ConfigurableLogger;

import prinovan.config.PropertiesWrapper;

public class Logging {
	/**
	 * Used by every method here that is not given a logger, and reconfigured by useConfiguration.
	 */
	private static final ConfigurableLogger log = ConfigurableLogFactory.getClassLogger(Logging.class, new String[] {"logging"});
	
	public static void useConfiguration(PropertiesWrapper config) {
		log.useConfiguration(config);
	}
	
	public static void error(String message) {
		log.error(message);
	}
	
	public static void warn(String message) {
		log.warn(message);
	}
	
	public static void info(String message) {
		log.info(message);
	}
	
	public static void debug(String message) {
		log.debug(message);
	}
	
	public static void trace(String message) {
		log.trace(message);
	}
	
	public static boolean isTraceEnabled() {
		return log.isTraceEnabled();
	}
	
	public static boolean isDebugEnabled() {
		return log.isDebugEnabled();
	}
	
	public static void logException(Throwable e) {
		logException(null, e, log);
	}
	
	public static void logException(Throwable e, Logger log) {
		logException(null, e, log);
	}
	
	public static void logException(String prefix, Throwable e) {
		logException(prefix, e, log);
	}
	
	/**
	 * The type checks run in order, and only the first type that matches decides how the exception
	 * is logged.
	 */
	public static void logException(String prefix, Throwable e, Logger log) {
		if (e instanceof Contingency) {
			Contingency c = (Contingency) e;
			logWarn("Contingency - " + c.getFullMessage(), prefix, log);
		}
		else if (e instanceof UnexpectedContingency) {
			logWarn("Unexpected Contingency - " + e.getMessage(), prefix, log);
		}
		else if (e instanceof UnexpectedResult) {
			UnexpectedResult u = (UnexpectedResult) e;
			String message = u.getMessage();
			
			// With debug enabled, the result's formatted lines are added under the message, one
			// per line, and the stack trace is attached; otherwise only the message is logged at
			// error level.
			if (log.isDebugEnabled()) {
				List<String> lines = u.getResult().formatResult();
				
				for (String line : lines)
					message += "\n" + line;
				
				logError(message, e, prefix, log);
			}
			else
				logError(message, prefix, log);
		}
		else if (e instanceof ServerError) {
			logError("Server Error - " + e.getMessage(), prefix, log);
			
			// The cause, when there is one, is logged at debug level with its own stack trace,
			// after the error line.
			if (log.isDebugEnabled()) {
				Throwable cause = e.getCause();
				if (cause != null)
					logDebug(cause.getMessage(), cause, prefix, log);
			}
		}
		else if (e instanceof Disconnect) {
			Disconnect d = (Disconnect) e;
			
			// Logged at debug level, and only when debug is enabled or the disconnect reports
			// isServer.
			if (log.isDebugEnabled() || d.isServer())
				logDebug(e.getMessage(), prefix, log);
		}
		else if (e instanceof SecurityException) {
			logError("Security Exception - " + e.getMessage(), prefix, log);
		}
		else if (e instanceof ConnectionFault) {
			String message = e.getMessage();
			
			Throwable cause = e.getCause();
			
			// Timeouts log only the fault's own message, at debug level; every other fault is
			// logged at error level.
			if (cause instanceof SocketTimeoutException) {
				if (log.isDebugEnabled())
					logDebug(message, prefix, log);
			}
			else {
				if (cause != null) {
					String causeMessage = cause.getMessage();
					
					// The cause's message is added only when it exists and differs from the
					// fault's message. A cause longer than 80 characters goes on its own line;
					// otherwise it follows ": ", so "Connect failed" with the cause "Connection
					// refused" becomes "Connect failed: Connection refused".
					if (causeMessage != null && !causeMessage.equals(message)) {
						if (causeMessage.length() > 80)
							message += "\n" + causeMessage;
						else
							message += ": " + causeMessage;
					}
				}
				
				if (log.isDebugEnabled())
					logError(message, e, prefix, log);
				else
					logError(message, prefix, log);
			}
		}
		else
			logError(e.getMessage(), e, prefix, log);
	}
	
	private static void logError(String message, String prefix, Logger log) {
		log.error(addPrefix(message, prefix));
	}
	
	private static void logError(String message, Throwable e, String prefix, Logger log) {
		log.error(addPrefix(message, prefix), e);
	}
	
	private static void logWarn(String message, String prefix, Logger log) {
		log.warn(addPrefix(message, prefix));
	}
	
	private static void logTrace(String message, Throwable e, String prefix, Logger log) {
		log.trace(addPrefix(message, prefix), e);
	}
	
	private static void logDebug(String message, String prefix, Logger log) {
		log.debug(addPrefix(message, prefix));
	}
	
	private static void logDebug(String message, Throwable e, String prefix, Logger log) {
		log.debug(addPrefix(message, prefix), e);
	}
	
	/**
	 * A null or empty prefix leaves the message as it is; the prefix "Load" with the message
	 * "timeout" gives "Load: timeout".
	 */
	private static String addPrefix(String message, String prefix) {
		if (prefix != null && !prefix.isEmpty())
			message = prefix + ": " + message;
		
		return message;
	}
}
