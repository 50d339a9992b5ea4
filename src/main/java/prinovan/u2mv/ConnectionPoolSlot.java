package prinovan.u2mv;

import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.config.ConfigurableLogFactory;
import org.slf4j.config.ConfigurableLogger;

import prinovan.config.PropertiesWrapper;

/**
 * Each PooledConnection object is assigned to a single slot of the Connection
 * Pool. This storage allows for the connection to be renewed without losing
 * its' place in the pool.
 */
class ConnectionPoolSlot {
  /**
   * Logs through the logger of ConnectionPool, so one configuration call covers pool and slot
   * messages alike.
   */
  static private final ConfigurableLogger log = 
    ConfigurableLogFactory.getClassLogger(ConnectionPool.class);
  static void useConfiguration(PropertiesWrapper config) {
    log.useConfiguration(config);
  }
  
  //The owning Pool object
  private final ConnectionPool pool;
  //The position of this Slot in the Pool
  private final int index;

  //A live connection, if currently held by this slot
  //Guarded by the slot's token
  private volatile PooledConnection conn = null;
  //The checker task assigned to this slot
  private final ConnectionChecker checker = new ConnectionChecker();
  //Lock used for synchronizing access to this slot and its' connection
  final ReentrantLock token = new ReentrantLock();
  //Whether the connection is in use by another thread
  //Guarded by the slot's token
  private volatile boolean inUse = false;
  /**
   * Null unless the server reported RESTARTING; then it holds the millisecond deadline for the
   * restart wait. setConnection clears it, so does a check that finds the connection valid again,
   * and so does openConnection once it has passed.
   */
  private volatile Long restartExpireTime = null;
  /**
   * Starts at 0 so the first checker run always checks. Only a successful check moves it forward.
   */
  private volatile Long nextCheckTime = 0L;

  /**
   * 
   * @param pool The pool that owns this Slot 
   * @param index The position in the pool of this Slot
   */
  public ConnectionPoolSlot(ConnectionPool pool, int index) {
    this.pool = pool;
    this.index = index;
  }

  /**
   * 
   * @param pool The pool that owns this Slot
   * @param index The position in the pool of this Slot
   * @param conn The connection to store in the slot
   */
  ConnectionPoolSlot(ConnectionPool pool, int index, PooledConnection conn) {
    this(pool, index);
    setConnection(conn);
  }

  ConnectionChecker getChecker() {
    return checker;
  }

  protected boolean isReady() {
    return (conn != null && conn.isReady());
  }
  
  /**
   * Makes this slot available for lending out again if its' connection is
   * still active.
   */
  void checkIn(PooledConnection conn) {
    token.lock();
    try {
      // Check to make sure this conn object is the one assigned to this slot
      if (conn == this.conn) {
        if (conn.isConnected()) {
          //If the connection is still valid, make it available again
          log.debug("Checking in connection " + index);
          // Requeued only while still connected. A dead one leaves the slot empty, and the next
          // checkOut or checker run reopens it.
          pool.queueConnection(conn);
        } else {
          //Otherwise remove the connection from the slot
          log.debug("Connection " + index + " is no longer active.");
          this.conn = null;
        }
        //Regardless, connection is no longer in use, and the checker
        //can now safely test it
        inUse = false;
      } else if (this.conn != null) {
        //If another Connection object has been assigned to this slot
        //then disconnect this object, as it is no longer valid
        log.warn("Connection " + index + " was checked back in after" +
            " being reopened.");
        conn.disconnect();
      }
      // Covers both a connection emptied just above and a slot that was already empty.
      if (this.conn == null) {
        //If the connection is null then signal the pool so the slot will
        //be periodically checked until a Connection can be re-established.
        pool.runConnectionChecker(checker);
      }
    } finally {
      token.unlock();
    }
  }

  /**
   * Marks the slot's connection as in use and returns it.
   * Opens a new connection if needed.
   * @return A U2 Connection
   */
  PooledConnection checkOut() {
    token.lock();
    try {
      // The open happens under the token, so two callers cannot open two connections for one slot.
      // If the open throws, inUse is left unchanged.
      if (conn == null) {
        // Connection previously dropped, attempt to reopen
        setConnection(pool.openPooledConnection(index));
      }
      log.debug("Checking out connection " + index);
      inUse = true;
      return conn;
    } finally {
      token.unlock();
    }
  }

  /**
   * Designed to be called by the connection if it determines it has become
   * invalid. Will ensure the connection is properly disconnected, after
   * which the slot's checker will periodically attempt to reopen it.
   */
  void dropConnection() {
    log.debug("Dropping connection " + index);
    token.lock();
    try {
      // Only disconnects; the slot is cleared in respondToDrop. The token is reentrant, so a
      // callback on this thread does not deadlock.
      if (conn != null) {
        conn.disconnect();
      }
    } finally {
      token.unlock();
    }
  }
  
  /**
   * Called by a connection object that has disconnected itself. Ensures
   * that the slot is updated to reflect that the connection is closed.
   */
  void respondToDrop() {
    log.debug("Connection " + index + " dropped");
    token.lock();
    try {
      if (conn != null) {
        // Withdrawn from lending before being forgotten, so a dead connection is never handed out.
        pool.removeFromAvailable(conn);
      }
      conn = null;
      inUse = false; //Ensures a connection check will occur
    } finally {
      token.unlock();
    }
  }

  /**
   * Assigns a connection to this slot and links the connection back to it.
   */
  private void setConnection(PooledConnection conn) {
    this.conn = conn;
    conn.linkToSlot(this);
    inUse = false;
    // A newly assigned connection ends any restart wait.
    restartExpireTime = null;
  }

  /**
   * Fetches a Connection from its' ConnectionPoolSlot and tests it for
   * validity.
   */
  class ConnectionChecker implements Runnable {
    @Override
    public void run() {
      // Lock the slot manager
      if (token.tryLock()) {
          // This return sits outside the try below, so it must release the token itself.
          if (System.currentTimeMillis() < nextCheckTime) {
              //If a check was just performed, don't do it again quite so soon
              token.unlock();
              return;
          }
        try {
          log.debug("Checking connection " + index);
          checkConnection();
          log.debug("Connection " + index + " valid.");
          // A failed check does not set this, so it is retried on the next run.
          nextCheckTime = System.currentTimeMillis() + 10000L;
        } catch (ConnectionFault e) {
          // During a restart wait, failures are expected and logged only at trace.
          if (restartExpireTime != null) {
            log.trace("Connection  " + index +
              " waiting for server restart");            
          } else {
            Logging.logException(e);
          }
        } catch (InterruptedException e) {
          // Thread killed so exit
        } catch (Exception e) {
          // Some other exception so shut down
          Logging.logException(e);
        } finally {
          token.unlock();
        }
      }
    }

    /**
     * Checks the slot's connection according to its state: renews a stale
     * in-use connection, tests an idle one, or opens a missing one.
     * 
     * @throws InterruptedException
     *             The checking thread was interrupted.
     */
    private void checkConnection() throws InterruptedException {
      // checkOut sets inUse only after a connection is assigned, so conn is non-null here.
      if (inUse) {
        // A connection exists and another thread is using it
        log.trace("Connection " + index + " is in-use");
        if (conn.isStale()) {
          // However, the connection is actually stale
          log.warn("Connection " + index + " is no longer active. " +
              "Connection abandoned.");
          // The new connection resets inUse. The borrower's old object then no longer matches, and
          // its later checkIn disconnects it.
          renewConnection();
        }
      } else if (conn != null) {
        // The connection was used already and is now available
        log.trace("Testing connection " + index);
        testConnection();
      } else {
        // No connection's ever moved in, so bring it in now
        log.trace("Opening connection " + index);
        pool.queueConnection(openConnection());
      }
    }

    /**
     * Disconnects any previous connection and opens a new one
     */
    private void renewConnection() {
      log.trace("Renewing connection...");
      if (conn != null) {
          /*
           * Make sure the old connection is disconnected and will not
           * be reused
           */
        conn.disconnect();
      }
      openConnection();
      if (conn != null) {
        pool.queueConnection(conn);
      }
    }

    /**
     * Tests a forward connection in some implementation appropriate manner
     */
    private void testConnection() {
      ConnectionMechanism.ConnectionStatus status = conn.validate();
      if (status == ConnectionMechanism.ConnectionStatus.VALID) {
        if (conn.hasExpired()) {
            //Connection is good but has lived too long
            pool.removeFromAvailable(conn);
            renewConnection();
        } else if (restartExpireTime != null) {
            // Valid again after a restart report: the wait ends and the connection is lent again.
            restartExpireTime = null;
            pool.queueConnection(conn);
        }
      } else if (status == ConnectionMechanism.ConnectionStatus.RESTARTING ) {
          // The connection stays in the slot but is not lent out until a later check finds it
          // valid again.
          pool.removeFromAvailable(conn);
          restartExpireTime = System.currentTimeMillis() + pool.maxRestart;
      } else if (status == ConnectionMechanism.ConnectionStatus.TIMEDOUT) {
          //A timed-out connection does not need to be disconnected, so
          //we will just leave it be.
      }
    }
    
    /**
     * Opens a new connection for the slot and assigns it.
     * @return The connected Connection object.
     */
    private PooledConnection openConnection() {
      long currentTime = System.currentTimeMillis();
      // Warn once and clear it, so later failures are logged in full again.
      if (restartExpireTime != null && restartExpireTime <= currentTime) {
        // Integer division truncates, e.g. maxRestart 90500 ms reports 90 seconds.
        int waitSeconds = pool.maxRestart / 1000;
        log.warn("Wait period of " +waitSeconds+
            " seconds expired during server restart.");
        restartExpireTime = null;
      }
      PooledConnection connection = pool.openPooledConnection(index);
      setConnection(connection);
      return connection;
    }
    
  } //end ConnectionChecker inner class
} //end ConnectionPoolSlot outer class
