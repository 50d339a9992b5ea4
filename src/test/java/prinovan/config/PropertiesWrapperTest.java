/*
 * Tests PropertiesWrapper's lookup order, its per-thread context, the typed getters with their
 * defaults, and loading from the class path or from a file. Each test builds its own wrapper from
 * key-value pairs through wrapper.
 */
package prinovan.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class PropertiesWrapperTest {

	/**
	 * Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException on the
	 * last key.
	 */
	private static PropertiesWrapper wrapper(String... keyValues) {
		Properties props = new Properties();
		for (int n = 0; n < keyValues.length; n += 2) {
			props.setProperty(keyValues[n], keyValues[n + 1]);
		}
		return new PropertiesWrapper(props);
	}

	@Test
	void contextNamesComeBeforeTheBareKey() {
		PropertiesWrapper config = wrapper("host", "bare", "U2MvConnection.host", "named",
				"secureConnection.certificate", "first", "U2MvSecurity.certificate", "second",
				"U2MvSecurity.serverKeyStore", "store", "prinovan.config.PropertiesWrapperTest.port", "1");
		// With no context set on this thread, only the bare key is read.
		assertEquals("bare", config.getString("host"));
		config.setContext(PropertiesWrapperTest.class, new String[] {"U2MvConnection"});
		assertEquals("named", config.getString("host"));
		// The class's full name is the first context name, so
		// prinovan.config.PropertiesWrapperTest.port gives 1 instead of the default 9.
		assertEquals(1, config.getInt("port", 9));
		// The string-only form leaves out the class name; certificate is found under
		// secureConnection first, so U2MvSecurity's value is never reached, and host falls back to
		// bare once U2MvConnection is out of the context.
		config.setContext(new String[] {"secureConnection", "U2MvSecurity"});
		assertEquals("first", config.getString("certificate"));
		assertEquals("store", config.getString("serverKeyStore"));
		assertEquals("bare", config.getString("host"));
	}

	@Test
	void theContextHoldsForTheThreadThatSetIt() throws Exception {
		PropertiesWrapper config = wrapper("host", "bare", "U2MvConnection.host", "named");
		config.setContext(new String[] {"U2MvConnection"});
		AtomicReference<String> seen = new AtomicReference<String>();
		Thread other = new Thread(() -> seen.set(config.getString("host")));
		other.start();
		other.join();
		// The other thread starts with an empty context, so it reads the bare value while this
		// thread still sees the named one.
		assertEquals("bare", seen.get());
		assertEquals("named", config.getString("host"));
	}

	@Test
	void defaultsAndParsing() {
		PropertiesWrapper config = wrapper("proxy", "1", "pooling", "TRUE", "off", "no",
				"timeout", " 500 ", "bad", "many");
		assertEquals("", config.getString("missing"));
		assertEquals("x", config.getString("missing", "x"));
		assertNull(config.getValue("missing"));
		assertTrue(config.getBool("proxy"));
		assertTrue(config.getBool("pooling", false));
		// Any set value other than true or 1 is false, so the default true is ignored for "no".
		assertFalse(config.getBool("off", true));
		assertTrue(config.getBool("missing", true));
		// The value is trimmed before parsing, so " 500 " gives 500.
		assertEquals(500, config.getInt("timeout", 0));
		assertEquals(60000, config.getInt("missing", 60000));
		assertThrows(NumberFormatException.class, () -> config.getInt("bad", 0));
	}

	@Test
	void loadsFromTheClassPathElseAFile() throws Exception {
		// Needs wrapper-test.properties with source=classpath on the test class path.
		assertEquals("classpath", new PropertiesWrapper("wrapper-test.properties").getString("source"));
		File file = File.createTempFile("wrapper", ".properties");
		file.deleteOnExit();
		Files.writeString(file.toPath(), "source=file\n");
		assertEquals("file", new PropertiesWrapper(file.getPath()).getString("source"));
		assertThrows(UncheckedIOException.class, () -> new PropertiesWrapper("no-such.properties"));
	}
}
