/*
 * Logs in over TLS to a server started with a new key store, passing the key store either to the
 * constructor or through configuration. Each way, a key store file that does not exist is expected
 * to fail as a ConnectionFault from the constructor.
 */
package prinovan.u2mv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static prinovan.u2mv.ConnectionTest.config;
import static prinovan.u2mv.ConnectionTest.map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Job 13: a secure connection through a server key store. */
class SecureConnectionTest {

	@RegisterExtension
	static final StandIn server = new StandIn(1, true);

	@Test
	void logsInOverSslWithTheKeyStoreGivenOrSet() throws Exception {
		Connection given = new Connection(StandIn.HOST, StandIn.USER, StandIn.PASSWORD, server.port, 5000, server.keyStore);
		assertEquals(1, given.requestResponse("U2MV_SERVER_COUNT", map()).getInt("Count"));
		given.close();

		// "U2MvSecurity.serverKeyStore" names a missing file here, so a successful log-in shows
		// that "secureConnection.certificate" is the setting used when both are set.
		Connection set = new Connection(config("secureConnection.certificate", server.keyStore,
				"U2MvSecurity.serverKeyStore", "no-such.jks"), server.port);
		assertEquals("x", set.requestResponse("ECHO", map("Value", "x")).getString("Value"));
		set.close();
	}

	@Test
	void aMissingKeyStoreIsAConnectionFault() {
		assertThrows(ConnectionFault.class, () -> new Connection(config("U2MvSecurity.serverKeyStore", "no-such.jks"), server.port));
		assertThrows(ConnectionFault.class, () -> new Connection(StandIn.HOST, StandIn.USER, StandIn.PASSWORD,
				server.port, 5000, "no-such.jks"));
	}
}
