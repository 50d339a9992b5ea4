/*
 * Redirects standard output while Connection.main runs with no arguments, and checks that the
 * output begins with the version banner; the finally block restores System.out even if main
 * throws.
 */
package prinovan.u2mv;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class BannerTest {

	@Test
	void mainPrintsTheVersionBanner() {
		PrintStream original = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			Connection.main(new String[0]);
		} finally {
			System.setOut(original);
		}
		assertTrue(buffer.toString().startsWith("U2Mv Java Connector API 3.12.0"), buffer.toString());
	}
}
