/*
 * A Connection owned by a pool slot: close hands it back to the slot instead of tearing it down,
 * and drops are reported to the slot. The slot is set through linkToSlot; until then close and
 * respondToDrop do nothing. expireTime is an absolute millisecond timestamp, compared against the
 * system clock in hasExpired.
 */
package prinovan.u2mv;

import prinovan.config.PropertiesWrapper;

public class PooledConnection extends Connection {

    ConnectionPoolSlot slot = null;
    private long expireTime;

    public PooledConnection(String host, String user, String password,
            int port, int timeout, long expireTime, int maxInactive){
        super(host, user, password, port, timeout);
        this.expireTime = expireTime;
        // Gives the connector a reference to this instance.
        connector.setConnection(this);
    }

    public PooledConnection(PropertiesWrapper config,
            int port, int timeout, long expireTime, int maxInactive){
        this(config, port, timeout, expireTime, maxInactive, ConnectionMechanism.class);
    }

    PooledConnection(PropertiesWrapper config, int port, int timeout, long expireTime,
            int maxInactive, Class<? extends ConnectionMechanism> mechanismClass){
            super(config, port, mechanismClass);
        this.expireTime = expireTime;
        connector.setConnection(this);
    }

    void linkToSlot(ConnectionPoolSlot slot){
        this.slot = slot;
    }

    /**
     * Returns this Connection to the pool for reuse.  It is
     * equivalent to <code> slot.checkIn(this); </code>
     */
    @Override
    public void close(){
        if (slot != null){
            slot.checkIn(this);
        }
    }

    @Override
    protected void respondToDrop(){
        if (slot != null){
            slot.respondToDrop();
        }
    }

    boolean hasExpired(){
        return System.currentTimeMillis() >= expireTime;
    }

}
