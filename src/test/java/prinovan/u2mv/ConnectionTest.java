/*
 * Each test connects to one shared server registered as an extension, either through
 * server.connect or from settings built by config. Each checks what reaches the caller: request
 * results and the Contingency, ServerError, UnexpectedResult and ConnectionTimeout that can be
 * raised, and whether the connection survives. ConnectionPoolTest also uses the map and properties
 * helpers.
 */
package prinovan.u2mv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import prinovan.config.PropertiesWrapper;
import prinovan.u2mv.result.OKResult;
import prinovan.u2mv.result.ResponseResult;
import prinovan.u2mv.result.TagResult;
import prinovan.util.Convert;
import prinovan.util.Decimal;
import prinovan.util.xml.Tag;

/** Jobs 2, 3 and 11: log-in, request and response, and the errors that reach the caller. */
class ConnectionTest {

	@RegisterExtension
	static final StandIn server = new StandIn(1, false);

	/**
	 * A LinkedHashMap keeps the pairs in the given order; only keys are cast, so null values and
	 * nested maps pass through unchanged.
	 */
	static Map<String, Object> map(Object... keyValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int n = 0; n < keyValues.length; n += 2) {
			map.put((String) keyValues[n], keyValues[n + 1]);
		}
		return map;
	}

	static PropertiesWrapper config(String... keyValues) {
		return new PropertiesWrapper(properties(keyValues));
	}

	/** Settings that log in to the stand-in, with the given keys added or replaced. */
	static Properties properties(String... keyValues) {
		// host and user sit under U2MvConnection while password and timeout are bare, so both
		// lookup forms are used; keyValues are set last and replace any of these.
		Properties props = new Properties();
		props.setProperty("U2MvConnection.host", StandIn.HOST);
		props.setProperty("U2MvConnection.user", StandIn.USER);
		props.setProperty("password", StandIn.PASSWORD);
		props.setProperty("timeout", "5000");
		for (int n = 0; n < keyValues.length; n += 2) {
			props.setProperty(keyValues[n], keyValues[n + 1]);
		}
		return props;
	}

	@Test
	void logsInFromArgumentsAndFromConfiguration() throws Exception {
		Connection byArguments = server.connect();
		assertTrue(byArguments.isReady());
		assertEquals(1, byArguments.requestResponse("U2MV_SERVER_COUNT", map()).getInt("Count"));
		byArguments.close();
		// close on a plain Connection disconnects it, unlike the pooled one in ConnectionPoolTest.
		assertFalse(byArguments.isConnected());

		// A maxDelimLevel of 12 under U2MvConnection is accepted, while the bare 200 below makes
		// the constructor throw ConnectionFault.
		Connection byConfig = new Connection(config("U2MvConnection.maxDelimLevel", "12"), server.port);
		// The same count read through getString comes back as the text "1".
		assertEquals("1", byConfig.requestResponse("U2MV_SERVER_COUNT", map()).getString("Count"));
		byConfig.close();
	}

	@Test
	void aWrongCredentialOrMaxDelimLevelFails() {
		ServerError denied = assertThrows(ServerError.class,
				() -> new Connection(StandIn.HOST, StandIn.USER, "wrong", server.port));
		assertEquals("ACCESS_DENIED", denied.getCode());
		// A set "authenticate" is sent in place of the password.
		assertThrows(ServerError.class, () -> new Connection(
				config("authenticate", "01234567890123456789"), server.port));
		ConnectionFault level = assertThrows(ConnectionFault.class,
				() -> new Connection(config("maxDelimLevel", "200"), server.port));
		assertEquals("Maximum delimiter level 200 is invalid.", level.getMessage());
	}

	@Test
	void nestedValuesRoundTripThroughARequest() throws Exception {
		Date date = Convert.toDate("2026-12-16 08:30:00");
		Map<String, String> unit = new HashMap<String, String>();
		unit.put("unit", "kg");
		// One request carries each value kind checked below: String, Boolean, Decimal, Date, null,
		// a list, nested maps, a list of maps, a Tag and a list of Tags.
		Map<String, Object> request = map("Name", "Widget", "Active", Boolean.TRUE,
				"Price", Convert.toDecimal("12.50"), "Made", date, "Missing", null,
				"Sizes", Arrays.asList("S", "M", "L"),
				"Address", map("City", "Oslo", "Zip", map("Code", "0150")),
				"Lines", Arrays.asList(map("Item", "A", "Qty", "1"), map("Item", "B")),
				"Weight", new Tag("12", unit),
				"Notes", Arrays.asList(new Tag("first", unit), new Tag("second", new HashMap<String, String>())));
		Connection conn = server.connect();
		ResponseResult echo = conn.requestResponse("ECHO", request);

		assertEquals("Widget", echo.getString("Name"));
		assertTrue(echo.getBool("Active"));
		// The Decimal keeps its trailing zero, so 12.50 does not come back as 12.5.
		assertEquals("12.50", echo.getDecimal("Price").toString());
		assertEquals(date, echo.getDate("Made"));
		assertTrue(echo.isValueEmpty("Missing"));
		assertEquals(Arrays.asList("S", "M", "L"), echo.getSubValueList("Sizes"));
		assertEquals("0150", echo.getSubMap("Address").getSubMap("Zip").getString("Code"));
		// getRowResult is 0-based: index 1 is the second line, the one without Qty.
		assertEquals("B", echo.getSubTable("Lines").getRowResult(1).getString("Item"));
		assertInstanceOf(Tag.class, echo.getValue("Weight"));
		TagResult weight = echo.getSubTag("Weight");
		assertEquals("12", weight.getValue());
		assertEquals("kg", weight.getAttributes().get("unit"));
		assertEquals("second", echo.getTagSet("Notes").get(1).value());
		assertTrue(echo.isTagSet("Notes") && echo.isTag("Weight") && echo.isTable("Lines"));

		// uploadRow sends a single row map holding a list value, and the reply counts it as "1"
		// row.
		ResponseResult added = conn.uploadRow("ADD.requestRows", map("Id", "1", "Tags", Arrays.asList("a", "b")));
		assertEquals("1", added.getString("Rows"));
		conn.close();
	}

	@Test
	void serverErrorsContingenciesAndWrongRepliesReachTheCaller() throws Exception {
		Connection conn = server.connect();
		// A Contingency leaves the connection usable, so the same conn goes on to the next
		// requests.
		Contingency missing = assertThrows(Contingency.class, () -> conn.requestTable("GET.nothing", map()));
		assertEquals("(NOT_FOUND) nothing not found", missing.getFullMessage());

		List<Map<String, Object>> rows = Arrays.asList(map("Id", "1"));
		// The server answers SAVE.errors with an OK result that uploadTable does not expect;
		// UnexpectedResult carries it with code SAVED, and the save still took effect, since one
		// row is read back.
		UnexpectedResult wrongType = assertThrows(UnexpectedResult.class, () -> conn.uploadTable("SAVE.errors", rows));
		assertEquals("SAVED", ((OKResult) wrongType.getResult()).code());
		assertEquals(1, conn.requestTable("GET.errors", map()).rowCount());

		// A short wait that runs out gives the socket its own timeout back.
		assertThrows(ConnectionTimeout.class, () -> conn.connector.waitForTransfer(100));
		// 5000 is the bare timeout from properties, not the 100 of the wait that failed.
		assertEquals(5000, conn.connector.timeout());

		ServerError unknown = assertThrows(ServerError.class, () -> conn.requestResponse("BOGUS", map()));
		assertEquals("UNKNOWN_CLASS", unknown.getCode());
		// Unlike a Contingency, the UNKNOWN_CLASS ServerError leaves the connection disconnected.
		assertFalse(conn.isConnected());
	}
}
