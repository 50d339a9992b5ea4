/*
 * Process-wide pool held in one static instance: init builds it, getConnection lends connections,
 * and close shuts it down. With pooling on, the first connection asks the server for its
 * connection count. That count caps the slot array and the blocking queue of idle connections.
 * Each slot uses port basePort + index and has a checker scheduled at a fixed delay of half the
 * timeout. With pooling off, each getConnection opens a new unpooled Connection on basePort.
 */
package prinovan.u2mv;

import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.config.ConfigurableLogFactory;
import org.slf4j.config.ConfigurableLogger;

import prinovan.config.PropertiesWrapper;
import prinovan.u2mv.result.ResponseResult;
import prinovan.util.ConfiguredThreadFactory;

/**
 * U2Mv Connection Pool
 */
public class ConnectionPool {
		
	protected static final int DEFAULT_LIFE_TIME = 3600_000;   // 1 hour (in ms)
	
	/**
	 * Stays null until the first init, which is why getConnection tests it before warning.
	 */
	private static ConfigurableLogger log = null; // Log not initialized until init() called
	/**
	 * Volatile so the unsynchronized read in getConnection sees what the synchronized init and
	 * close publish.
	 */
	private static volatile ConnectionPool pool = null;
	/**
	 * Indexed by slot number. Entries past 0 are created by checkPool.
	 */
	private ConnectionPoolSlot[] cache;
	private ArrayBlockingQueue<PooledConnection> available;
	private PropertiesWrapper config;
	private final int basePort;
	private int maxSize = 0;
	private final boolean poolingEnabled;
	final int timeout;
	final int checkWait;
	final int lifeTime;
	final int maxInactive;
	final int maxRestart;
	final Class<? extends ConnectionMechanism> mechanismClass;
	protected volatile boolean isRunning = false;
	/**
	 * Earliest time the next checkPool may run. compareAndSet lets only one caller start a check
	 * per 5-second window.
	 */
	private final AtomicLong nextPoolCheck = new AtomicLong(0);
	private ScheduledExecutorService validationExecutor;
	
	public static void init(String resourceName) {
		if (resourceName == null) {
			throw new NullPointerException("init(String resourceName) resourceName is null");
		}
		init(new PropertiesWrapper(resourceName));
	}
	
	public static void init(Properties props) {
		if (props == null) {
			throw new NullPointerException("init(Properties props) props is null");
		}
		init(new PropertiesWrapper(props));
	}
	
	/**
	 * While a pool exists, later init calls are ignored until close clears it. The logger is
	 * created once and kept across close and re-init.
	 */
	public static synchronized void init(PropertiesWrapper config) {
		if (config == null) {
			throw new NullPointerException("init(PropertiesWrapper config) config is null");
		}
		if (pool == null) {
			if (log == null) {
				log = ConfigurableLogFactory.getClassLogger(ConnectionPool.class, config,
						new String[]{"U2MvConnectionPool"});
				configureLoggers(config);
			}
			pool = new ConnectionPool(config);
		}
	}
	
	/**
	 * Gives the other classes' static loggers the same configuration as the pool.
	 */
	private static void configureLoggers(PropertiesWrapper config) {
		Logging.useConfiguration(config);
		Connection.useConfiguration(config);
		ConnectionMechanism.useConfiguration(config);
	}
	
	// Call while synchronized
	private ConnectionPool(PropertiesWrapper config) {
		this.config = config;
		config.setContext(Connection.class, new String[]{"U2MvConnection"});
		// Read in the Connection context so the pool and its connections share one timeout. With
		// the default 60000: checkWait is 30000, maxInactive 120000 and maxRestart 60000.
		timeout = config.getInt("timeout", Connection.DEFAULT_TIMEOUT);
		checkWait = timeout / 2;
		
		config.setContext(ConnectionPool.class, new String[]{"U2MvConnectionPool"});
		// Falls back from "basePort" to "port", then to DEFAULT_PORT.
		basePort = config.getInt("basePort", config.getInt("port", Connection.DEFAULT_PORT));
		lifeTime = config.getInt("lifeTime", DEFAULT_LIFE_TIME);
		// Only an upper bound; initializePool lowers it to the server's count.
		maxSize = config.getInt("maxConnections", 999);
		poolingEnabled = !config.getBool("disablePooling", false);
		maxInactive = timeout * 2;
		maxRestart = timeout;
				
		log.info("U2Mv Java API " + Connection.VERSION);
		
		String mechanismClassName = config.getValue("connectorClass");
		if (mechanismClassName == null) {
			mechanismClassName = "prinovan.u2mv.ConnectionMechanism";
		}
        try {
            // A class that is not a ConnectionMechanism subclass makes asSubclass throw
            // ClassCastException, which is not wrapped.
            mechanismClass = Class.forName(mechanismClassName).asSubclass(ConnectionMechanism.class);
        } catch (ClassNotFoundException e) {
            throw new ConnectionFault("Connector class " + mechanismClassName + "not found.");
        }
		
		if (poolingEnabled) {
			initializePool();
		}
	}
	
	/**
	 * Connection 0 is opened first because the array, queue and thread pool sizes depend on the
	 * count it fetches; on failure it is disconnected before the throw. isRunning must be true
	 * before checkPool, which throws when it is false. For example, maxConnections 999 with a
	 * server count of 10 gives maxSize 10.
	 */
	private void initializePool() {
		int index = 0;
		PooledConnection conn = openPooledConnection(index);
		log.debug("Getting connection count from server");
		ResponseResult result;
		int serverCount;
		try {
			result = conn.requestResponse("U2MV_SERVER_COUNT", new HashMap<String, Object>(0));
			serverCount = result.getInt("Count");
		} catch (Contingency c) {
			conn.disconnect();
			throw new ConnectionFault("Unable to determine connection count", c);
		}
		if (serverCount == 0) {
			conn.disconnect();
			throw new ConnectionFault("Unable to determine connection count - "
					+ result.toString());
		}
		if (maxSize > serverCount) {
			maxSize = serverCount;
		}
		this.cache = new ConnectionPoolSlot[maxSize];
		this.available = new ArrayBlockingQueue<PooledConnection>(maxSize);
		// Rounds half up, so maxSize 10 gives 5 threads and maxSize 7 gives 4.
		int coreThreadPoolSize = (maxSize + 1) / 2;
		ConfiguredThreadFactory threadFactory = new ConfiguredThreadFactory("U2MvConnCheck");
		validationExecutor = Executors.newScheduledThreadPool(coreThreadPoolSize, 
								threadFactory);
		cache[index] = newConnectionPoolSlot(index, conn);
		queueConnection(conn);
		isRunning = true;
		try {
			// Skips index 0, which already holds the connection used for the count.
			checkPool(true);
			if (!verifyConnections()) {
				shutdown();
				throw new ConnectionFault("Unable to establish connections.");
			}
		} catch (InterruptedException e) {
			shutdown();
			throw new CancellationException(Thread.currentThread().getName() + " Interrupted.");
		}
		log.info("Connection pool established with " + maxSize + " ports starting at " 
				+ basePort);
	}
	
	// Call while synchronized
	private void shutdown() {
		// Cleared first so that running checkPool loops stop and getConnection rejects new
		// borrowers.
		isRunning = false;
		validationExecutor.shutdownNow();
		for (int index = 0; index < maxSize; index++) {
			if (cache[index] != null) {
				cache[index].dropConnection();
			}
		}
	}

	/**
	 * The reference is dropped even when the pool was not running, so init can build a new pool
	 * afterwards.
	 */
	public static synchronized void close() {
		if (pool != null) {
			if (pool.isRunning) {
				log.info("Shutting down connection pool");
				pool.shutdown();
			}
			pool = null;
		}
	}
	
	public static int maxConnections() {
		if (pool != null) {
			return pool.maxSize;
		} else {
			return 0;
		}
	}
	
	public static Connection getConnection() {
		// Read once, so a close() while this call waits cannot null it midway.
		ConnectionPool pool = ConnectionPool.pool;
		if (pool != null) {
			if (!pool.poolingEnabled) {
				return pool.openConnection();
			}
			if (!pool.isRunning) {
				throw new ConnectionFault("Connection pool not running.");
			}
			log.trace("Getting connection");
			PooledConnection conn = null;
			try {
				// Waits 1 second first. Then it runs a pool check (at most one per 5 seconds
				// across callers) and waits up to timeout milliseconds more. With timeout 60000, a
				// caller can wait about 61 seconds before ConnectionFault.
				conn = pool.available.poll(1, TimeUnit.SECONDS);
				if (conn == null) {
					pool.checkPool(false);
					log.trace("Attempting to get connection again");
					conn = pool.available.poll(pool.timeout, TimeUnit.MILLISECONDS);
					if (conn == null) {
						throw new ConnectionFault("No connection available from pool");
					}
				}
			} catch (InterruptedException e) {
				throw new CancellationException(Thread.currentThread().getName() + " Interrupted.");
			}
			// Marked checked out only after the connection has left the queue.
			conn.slot.checkOut();
			return conn;
		} else {
			String msg = "Connection pool not initialized.";
			if (log != null) log.warn("getConnection(): " + msg);
			throw new ConnectionFault(msg);
		}
	}
	
	/**
	 * Each pooled connection gets its own port, for example basePort 60100 and index 3 give port
	 * 60103. It also gets an expiry time of now plus lifeTime and timeout * 2, the same as
	 * maxInactive.
	 */
	PooledConnection openPooledConnection(int index) {
		log.debug("Opening connection " + index);
		return new PooledConnection(config, basePort + index, timeout, 
										System.currentTimeMillis() + lifeTime, timeout * 2, mechanismClass);
	}
	
	Connection openConnection() {
		log.debug("Opening connection");
		// The unpooled path always uses basePort.
		return new Connection(config, basePort, mechanismClass);
	}
	
	void queueConnection(PooledConnection conn) {
		try {
			// put blocks while the queue is full; an interrupt there becomes
			// CancellationException.
			available.put(conn);
		} catch (InterruptedException e) {
			throw new CancellationException(Thread.currentThread().getName() + " Interrupted.");
		}
	}
	
	boolean removeFromAvailable(PooledConnection conn) {
		return available.remove(conn);
	}
	
	/**
	 * Callers that lose the compareAndSet, or arrive before the window ends, return at once
	 * without checking. Missing slots are created with an immediately starting checker. Existing
	 * slots get one extra immediate run on top of their scheduled one.
	 */
	void checkPool(boolean skipFirst) throws InterruptedException {
		long nextCheck = nextPoolCheck.get();
		if (System.currentTimeMillis() >= nextCheck) {
			long newNextCheck = System.currentTimeMillis() + 5_000;
			if (nextPoolCheck.compareAndSet(nextCheck, newNextCheck)) {
				log.debug("Checking connection pool");
				for (int index = skipFirst ? 1 : 0; index < maxSize; index++) {
					// Thread.interrupted clears the flag, so it is re-signalled as
					// InterruptedException.
					if (Thread.interrupted() || !isRunning) {
						throw new InterruptedException();
					}
					if (cache[index] == null) {
						cache[index] = newConnectionPoolSlot(index);
					} else {
						runConnectionChecker(cache[index].getChecker());
					}
				}
			}
		}
	}
	
	private ConnectionPoolSlot newConnectionPoolSlot(int index, PooledConnection conn) {
		ConnectionPoolSlot slot = new ConnectionPoolSlot(this, index, conn);
		// The slot already has a connection, so its first check waits checkWait.
		scheduleConnectionChecker(slot.getChecker(), false);
		return slot;
	}
	
	private ConnectionPoolSlot newConnectionPoolSlot(int index) {
		ConnectionPoolSlot slot = new ConnectionPoolSlot(this, index);
		scheduleConnectionChecker(slot.getChecker(), true);
		return slot;
	}
	
	void runConnectionChecker(Runnable checker) {
		validationExecutor.submit(checker);
	}
	
	void scheduleConnectionChecker(Runnable checker, boolean startImmediately) {
		int initialDelay = startImmediately ? 0 : checkWait;
		validationExecutor.scheduleWithFixedDelay(checker, initialDelay, checkWait, 
						TimeUnit.MILLISECONDS);
	}

	// Call while synchronized
	boolean verifyConnections() throws InterruptedException {
		long timeLimit = System.currentTimeMillis() + timeout * 3;
		boolean connOk = false;
		while (System.currentTimeMillis() < timeLimit) {
			int n;
			for (n = 1; n < maxSize; n++) {
				if (!cache[n].isReady()) {
					break;
				}
			}
			connOk = (n == maxSize);
			if (connOk) {
				break;
			}
			Thread.sleep(1_000);
		}
		return connOk;
	}
	
}
