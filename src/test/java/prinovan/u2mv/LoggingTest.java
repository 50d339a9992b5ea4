/*
 * Checks that Logging writes exceptions and messages to standard error at a level chosen by
 * exception type, and that the configured level filters them. Each test sets a level through a
 * Properties configuration and captures stderr around the calls. A finally block then restores the
 * info level, since the level set through Logging.useConfiguration outlives the test.
 */
package prinovan.u2mv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import prinovan.config.PropertiesWrapper;
import prinovan.u2mv.result.OKResult;

class LoggingTest {

	/**
	 * Swaps a buffer in for System.err only while the action runs; the finally puts the original
	 * stream back even if the action throws, so later output is not lost in the buffer.
	 */
	private static String stderrOf(Runnable action) {
		PrintStream original = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buffer, true));
		try {
			action.run();
		} finally {
			System.setErr(original);
		}
		return buffer.toString();
	}

	private static void useLevel(String key, String level) {
		Properties props = new Properties();
		props.setProperty(key, level);
		Logging.useConfiguration(new PropertiesWrapper(props));
	}

	@Test
	void logExceptionRoutesByTypeAtTheConfiguredLevel() {
		// The level is set through "logging.logLevel" here and through "logLevel" elsewhere, so
		// both keys are expected to set it.
		useLevel("logging.logLevel", "warn");
		try {
			String out = stderrOf(() -> {
				Logging.logException(new Contingency("NOT_FOUND", "no such set"));
				Logging.logException("pool", new ServerError("UNKNOWN_CLASS", "bad class"));
				Logging.logException(new UnexpectedResult("Expected TableResult", new OKResult("OK", "")));
				Logging.logException(new Disconnect(false));
				Logging.info("not shown at warn");
			});
			assertTrue(out.contains("WARN prinovan.u2mv.Logging - Contingency - (NOT_FOUND) no such set"), out);
			assertTrue(out.contains("ERROR prinovan.u2mv.Logging - pool: Server Error - bad class"), out);
			assertTrue(out.contains("ERROR prinovan.u2mv.Logging - Expected TableResult"), out);
			// Three lines, not five: the disconnect and the info message stay below warn, so only
			// the first three calls print.
			assertEquals(3, out.lines().filter(line -> line.contains(" prinovan.u2mv.Logging - ")).count(), out);
		} finally {
			useLevel("logLevel", "info");
		}
	}

	@Test
	void debugLevelAddsDetailAndOffSilences() {
		useLevel("logLevel", "debug");
		try {
			String debug = stderrOf(() -> {
				Logging.logException(new UnexpectedResult("Expected TableResult", new OKResult("SAVED", "2")));
				Logging.logException(new Disconnect(false));
			});
			// At debug, the unexpected result also shows the code of the result it carried.
			assertTrue(debug.contains("code = SAVED"), debug);
			assertTrue(debug.contains("DEBUG prinovan.u2mv.Logging - Unexpected server disconnect"), debug);
			useLevel("logLevel", "off");
			assertEquals("", stderrOf(() -> Logging.error("never")));
		} finally {
			useLevel("logLevel", "info");
		}
	}
}
