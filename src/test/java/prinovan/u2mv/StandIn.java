/*
 * JUnit extension that runs the server in stubs/U2MvServer.java as a child JVM for one test class.
 * beforeAll picks free ports and launches that source file with the java launcher of the running
 * JDK. When secure, it first makes a JKS key store with keytool and passes it on. It returns once
 * the server's first output line reports that it is listening; tests then read port and keyStore
 * and open connections, and afterAll ends the process. The source path is relative, so tests must
 * run from the project root.
 */
package prinovan.u2mv;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Starts the stand-in server, stubs/U2MvServer.java, as a separate process on free consecutive
 * ports of this machine before a test class, over SSL with a new key store when secure, and stops
 * it after the class: {@code @RegisterExtension static final StandIn server = new StandIn(1, false);}
 */
final class StandIn implements BeforeAllCallback, AfterAllCallback {

	static final String HOST = "localhost";
	static final String USER = "demo";
	static final String PASSWORD = "secret";

	/**
	 * Number of consecutive ports; port is the first of them and is set in beforeAll.
	 */
	final int ports;
	final boolean secure;
	int port;
	/**
	 * Path of the generated key store; it stays null unless secure.
	 */
	String keyStore;
	private Process process;

	StandIn(int ports, boolean secure) {
		this.ports = ports;
		this.secure = secure;
	}

	@Override
	public void beforeAll(ExtensionContext context) throws Exception {
		port = freePorts(ports);
		List<String> command = new ArrayList<String>(Arrays.asList(jdkTool("java"), "stubs/U2MvServer.java",
				"--port", String.valueOf(port), "--ports", String.valueOf(ports), "--user", USER + ":" + PASSWORD));
		if (secure) {
			keyStore = makeKeyStore();
			command.addAll(Arrays.asList("--ssl", keyStore));
		}
		// Merging stderr into stdout means a startup failure comes back as the first line and ends
		// up in the exception message.
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line = output.readLine();
		if (line == null || !line.contains("listening")) {
			process.destroy();
			throw new IOException("The stand-in server did not start: " + line);
		}
		// The remaining output keeps being read so the server cannot block on a full pipe; the
		// daemon thread does not keep the test JVM alive.
		Thread drain = new Thread(() -> output.lines().forEach(System.err::println));
		drain.setDaemon(true);
		drain.start();
	}

	private static String jdkTool(String name) {
		return Paths.get(System.getProperty("java.home"), "bin", name).toString();
	}

	/** Makes a JKS key store (password "public") holding a new key pair for localhost. */
	private static String makeKeyStore() throws IOException, InterruptedException {
		// deleteOnExit works in reverse order of registration, so the key store file is removed
		// before its folder.
		File folder = Files.createTempDirectory("u2mv").toFile();
		folder.deleteOnExit();
		File keyStore = new File(folder, "server.jks");
		keyStore.deleteOnExit();
		// The store password "public" is the one the server's sslFactory loads with, and
		// CN=localhost matches HOST.
		Process keytool = new ProcessBuilder(jdkTool("keytool"), "-genkeypair", "-alias", "u2mv",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "30",
				"-storetype", "JKS", "-keystore", keyStore.getPath(), "-storepass", "public", "-keypass", "public")
				.redirectErrorStream(true).start();
		// The output is read to the end before waitFor, so keytool cannot stall on a full output
		// pipe.
		String output = new String(keytool.getInputStream().readAllBytes());
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed: " + output);
		}
		return keyStore.getPath();
	}

	Connection connect() {
		return new Connection(HOST, USER, PASSWORD, port, 5000);
	}

	/**
	 * Tries up to 50 random bases from 20000 to 49999. For a count of 3 and a base of 31000 it
	 * binds 31000 to 31002 on loopback; any failed bind moves on to a new base.
	 */
	private static int freePorts(int count) throws IOException {
		Random random = new Random();
		for (int attempt = 0; attempt < 50; attempt++) {
			int base = 20000 + random.nextInt(30000);
			List<ServerSocket> sockets = new ArrayList<ServerSocket>();
			try {
				for (int n = 0; n < count; n++) {
					sockets.add(new ServerSocket(base + n, 1, InetAddress.getLoopbackAddress()));
				}
				return base;
			} catch (IOException inUse) {
				// try another range
			} finally {
				// The sockets are closed whether or not all of them bound, which leaves a found
				// range free for the server to bind.
				for (ServerSocket socket : sockets) {
					socket.close();
				}
			}
		}
		throw new IOException("No " + count + " free consecutive ports found");
	}

	@Override
	public void afterAll(ExtensionContext context) throws InterruptedException {
		// Waiting for the exit lets the server's ports be released before the next class starts
		// its own server.
		process.destroy();
		process.waitFor();
	}
}
