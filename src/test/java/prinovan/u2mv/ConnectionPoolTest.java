/*
 * The tests run in @Order sequence against one shared server and the static ConnectionPool, which
 * closePool shuts after each test so that the next init starts anew. Both mechanism subclasses are
 * chosen through the connectorClass setting. They count, in static fields, the connections opened
 * and the validations run by the pool's checker threads. Those counters are never reset, so each
 * is read only by the one test that uses its class.
 */
package prinovan.u2mv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static prinovan.u2mv.ConnectionTest.map;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.RegisterExtension;

import prinovan.config.PropertiesWrapper;

/** Job 12: the connection pool. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConnectionPoolTest {

	@RegisterExtension
	static final StandIn server = new StandIn(3, false);

	/** A mechanism that counts the connections opened and the validations run through it. */
	static class CountingMechanism extends ConnectionMechanism {
		static final AtomicInteger created = new AtomicInteger();
		static final AtomicInteger validated = new AtomicInteger();

		CountingMechanism(ConnectionContext context) {
			super(context);
			created.incrementAndGet();
		}

		@Override
		ConnectionStatus validate() {
			validated.incrementAndGet();
			return super.validate();
		}
	}

	/** A mechanism whose first validation reports a server restart while it keeps its socket. */
	static class RestartingMechanism extends ConnectionMechanism {
		static final AtomicInteger validated = new AtomicInteger();

		RestartingMechanism(ConnectionContext context) {
			super(context);
		}

		@Override
		ConnectionStatus validate() {
			// getAndIncrement makes only the first call made through this class report RESTARTING;
			// every later call validates normally.
			return validated.getAndIncrement() == 0 ? ConnectionStatus.RESTARTING : super.validate();
		}
	}

	@AfterEach
	void closePool() {
		ConnectionPool.close();
	}

	/** The stand-in's settings, as login, password and timeout under U2MvConnection, and the pool's. */
	static Properties settings(String... keyValues) {
		// The pool keys come first in the joined array, so a key repeated in keyValues, such as
		// U2MvConnection.password in the init-failure test, overrides them.
		String[] pool = {"U2MvConnection.login", StandIn.USER, "U2MvConnection.password", StandIn.PASSWORD,
				"U2MvConnection.timeout", "1000", "U2MvConnectionPool.basePort", String.valueOf(server.port)};
		return ConnectionTest.properties(Stream.of(pool, keyValues).flatMap(Arrays::stream).toArray(String[]::new));
	}

	@Test
	@Order(1)
	void getConnectionBeforeInitFails() {
		// Ordered first, so it runs before any test has called init.
		ConnectionFault fault = assertThrows(ConnectionFault.class, ConnectionPool::getConnection);
		assertEquals("Connection pool not initialized.", fault.getMessage());
	}

	@Test
	@Order(2)
	void lendsReturnsReusesValidatesAndCloses() throws Exception {
		File file = File.createTempFile("pool", ".properties");
		file.deleteOnExit();
		try (FileWriter writer = new FileWriter(file)) {
			// The settings go to a temporary file so that the path form of init is used; created
			// then shows that the pool opened both connections during init.
			settings("U2MvConnectionPool.maxConnections", "2",
					"connectorClass", CountingMechanism.class.getName()).store(writer, null);
		}
		ConnectionPool.init(file.getPath());
		assertEquals(2, ConnectionPool.maxConnections());
		assertEquals(2, CountingMechanism.created.get());

		Connection first = ConnectionPool.getConnection();
		Connection second = ConnectionPool.getConnection();
		assertNotSame(first, second);
		assertEquals(3, first.requestResponse("U2MV_SERVER_COUNT", map()).getInt("Count"));
		first.close();
		// After close the same Connection object is lent again and is still connected, so close on
		// a pooled connection gives it back instead of disconnecting.
		assertSame(first, ConnectionPool.getConnection());
		assertTrue(first.isConnected());
		first.close();

		// Validation happens in the background, so the test polls up to five seconds for the first
		// one.
		long deadline = System.currentTimeMillis() + 5000;
		while (CountingMechanism.validated.get() == 0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		assertTrue(CountingMechanism.validated.get() > 0);
		assertEquals(3, first.requestResponse("U2MV_SERVER_COUNT", map()).getInt("Count"));

		ConnectionPool.close();
		// Closing the pool disconnects its connections, and within five seconds ends every
		// U2MvConnCheck thread.
		assertFalse(first.isConnected());
		deadline = System.currentTimeMillis() + 5000;
		while (checkerThreadsAlive() && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		assertFalse(checkerThreadsAlive());
	}

	static boolean checkerThreadsAlive() {
		return Thread.getAllStackTraces().keySet().stream()
				.anyMatch(thread -> thread.getName().startsWith("U2MvConnCheck"));
	}

	@Test
	@Order(3)
	void takesItsSizeFromTheServerAndFailsWhenAllAreLent() throws Exception {
		// init also takes a PropertiesWrapper; the bare maxConnections of 5 yields a size of 3,
		// the count this server reports.
		ConnectionPool.init(new PropertiesWrapper(settings("maxConnections", "5")));
		assertEquals(3, ConnectionPool.maxConnections());
		for (int n = 0; n < 3; n++) {
			ConnectionPool.getConnection();
		}
		// With all three lent and none returned, a fourth request fails instead of opening another
		// connection.
		ConnectionFault fault = assertThrows(ConnectionFault.class, ConnectionPool::getConnection);
		assertEquals("No connection available from pool", fault.getMessage());
	}

	@Test
	@Order(4)
	void withPoolingDisabledEachCallOpensItsOwnConnection() throws Exception {
		// With pooling disabled the port is given directly and basePort is removed; each call then
		// returns a new Connection that is not a PooledConnection.
		Properties props = settings("disablePooling", "true", "port", String.valueOf(server.port));
		props.remove("U2MvConnectionPool.basePort");
		ConnectionPool.init(props);
		Connection first = ConnectionPool.getConnection();
		Connection second = ConnectionPool.getConnection();
		assertNotSame(first, second);
		assertFalse(first instanceof PooledConnection);
		assertEquals(3, second.requestResponse("U2MV_SERVER_COUNT", map()).getInt("Count"));
		first.close();
		second.close();
	}

	@Test
	@Order(5)
	void aWrongPasswordOrUnknownConnectorFailsInit() {
		ServerError denied = assertThrows(ServerError.class,
				() -> ConnectionPool.init(settings("U2MvConnection.password", "wrong")));
		assertEquals("ACCESS_DENIED", denied.getCode());
		assertThrows(ConnectionFault.class,
				() -> ConnectionPool.init(settings("connectorClass", "prinovan.u2mv.NoSuchMechanism")));
		// Neither failed init leaves a pool behind: maxConnections reads 0 afterwards.
		assertEquals(0, ConnectionPool.maxConnections());
	}

	@Test
	@Order(6)
	void aConnectionReportedRestartingIsLentAgainOnceValid() throws Exception {
		// With a single connection, the test waits up to 15000 ms for exactly two validations; the
		// connection first reported RESTARTING must then be lent and connected.
		ConnectionPool.init(settings("maxConnections", "1", "connectorClass", RestartingMechanism.class.getName()));
		// A successful check holds off the next one for ten seconds.
		long deadline = System.currentTimeMillis() + 15000;
		while (RestartingMechanism.validated.get() < 2 && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		assertEquals(2, RestartingMechanism.validated.get());
		assertTrue(ConnectionPool.getConnection().isConnected());
	}
}
