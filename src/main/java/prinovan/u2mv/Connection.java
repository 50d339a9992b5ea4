/*
 * Client-side wrapper around a ConnectionMechanism. The constructors fill a ConnectionContext,
 * either from explicit arguments or from a PropertiesWrapper. They then create the mechanism by
 * reflection with that context and open it on the given port. Request and upload calls first send
 * through the mechanism and then read its reply. The typed request, upload, transfer and submit
 * wrappers check the reply's runtime class and throw UnexpectedResult, carrying the reply, when it
 * is not the expected type. Lifecycle and status calls go straight to the single connector field,
 * which is the only instance state.
 */
package prinovan.u2mv;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.config.ConfigurableLogFactory;
import org.slf4j.config.ConfigurableLogger;

import prinovan.config.PropertiesWrapper;
import prinovan.u2mv.result.BinaryResult;
import prinovan.u2mv.result.BinarySetResult;
import prinovan.u2mv.result.HeaderDetailCollection;
import prinovan.u2mv.result.HeaderDetailResult;
import prinovan.u2mv.result.NestedCollection;
import prinovan.u2mv.result.OKResult;
import prinovan.u2mv.result.ResponseResult;
import prinovan.u2mv.result.Result;
import prinovan.u2mv.result.ResultHandler;
import prinovan.u2mv.result.TableCollection;
import prinovan.u2mv.result.TableResult;
import prinovan.util.WriteHandler;
import prinovan.util.WriteSetHandler;

/**
 * U2Mv Connection
 *
 */
public class Connection {
	
    public static final String VERSION = "3.12.0";
    public static final String DEFAULT_MODE = "1";
	public static final int DEFAULT_PORT = 60100;
	public static final int DEFAULT_TIMEOUT = 60000;
    /**
     * Static and shared by every Connection. Its settings are swapped by useConfiguration.
     */
    private static final ConfigurableLogger log = ConfigurableLogFactory.getClassLogger(Connection.class,
    												new String[]{"U2MvConnection"});
    
	/**
	 * Set once by each constructor and never reassigned in this class. Every send, reply, status
	 * and disconnect call goes through it.
	 */
	ConnectionMechanism connector;
	
	/**
	 * Prints a banner only and opens no connection.
	 */
	public static void main(String[] args) {
	    System.out.println("U2Mv Java Connector API " + VERSION);
	    System.out.println("Copyright 2008-2014 Acme Widgets Inc.");
	    System.out.println("All Rights Reserved");
	}
	
	/**
	 * Called from ConnectionPool.configureLoggers. Because the logger is static, the pool's
	 * settings apply to all Connection instances.
	 */
	static void useConfiguration(PropertiesWrapper config) {
		log.useConfiguration(config);
	}
	
	/**
	 * Uses DEFAULT_TIMEOUT (60000) and no server key store.
	 */
	public Connection(String host, String login, String password, int port) {
	    this(host, login, password, port, DEFAULT_TIMEOUT, null);
	}
	    
	public Connection(String host, String login, String password, int port, int timeout) {
	    this(host, login, password, port, timeout, null);
	}
    
	/**
	 * The context must be complete before createMechanism, because the mechanism is built from it;
	 * openConnection then gets the same context. The password is hashed here, so the context
	 * receives only the hash bytes.
	 */
	public Connection(String host, String login, String password,
                     int port, int timeout, String serverKeyStore) {
		ConnectionContext clientContext = new ConnectionContext(VERSION);
	    clientContext.host = host;
	    clientContext.login = login;
	    clientContext.byteAuth = Security.hashPassword(password);
	    clientContext.keyStore = serverKeyStore;
	    connector = createMechanism(ConnectionMechanism.class, clientContext);
	    openConnection(clientContext, port, timeout);
	}
    
	public Connection(PropertiesWrapper config, int port) {
	    this(config, port, ConnectionMechanism.class);
	}
	/**
	 * Reads its settings in two configuration contexts. The connection context supplies host,
	 * login (falling back to "user"), credentials, proxy, timeout and maxDelimLevel (default 16;
	 * outside 8..127 throws ConnectionFault). mechanismClass lets ConnectionPool pass its
	 * configured connector class.
	 */
	Connection(PropertiesWrapper config, int port, Class<? extends ConnectionMechanism> mechanismClass) {
		ConnectionContext clientContext = new ConnectionContext(VERSION);
		
		config.setContext(Connection.class,  new String[]{"U2MvConnection"});
		clientContext.host = config.getString("host");
		clientContext.login = config.getString("login", config.getString("user"));
		clientContext.byteAuth = getByteAuth(config);
		clientContext.isProxy = config.getBool("proxy");
		int timeout = config.getInt("timeout", DEFAULT_TIMEOUT);
	    clientContext.setMaxDelimLevel(config.getInt("maxDelimLevel", 16));

		// Switching context first makes the key-store keys resolve in the security sections.
		// "certificate" is preferred, then "serverKeyStore", then null.
		config.setContext(new String[]{"secureConnection", "U2MvSecurity"});
		clientContext.keyStore = config.getString("certificate", config.getString("serverKeyStore", null));

	    connector = createMechanism(mechanismClass, clientContext);
	        
	    openConnection(clientContext, port, timeout);
	}
    
	/**
	 * Uses the mechanism as given: no context is built and openConnection is not called here.
	 */
	Connection(ConnectionMechanism connector) {
	    this.connector = connector;
	}
	
	/**
	 * A non-empty "authenticate" value is sent as its raw bytes in the platform default charset,
	 * and no hashing is done. Otherwise the "password" setting is hashed exactly as in the
	 * argument-based constructor.
	 */
	private byte[] getByteAuth(PropertiesWrapper config) {
        String authent = config.getString("authenticate");
        if (!authent.isEmpty()) {
            return authent.getBytes();
        }
        return Security.hashPassword(config.getString("password"));
	}
	
	/**
	 * mechanismClass must declare a constructor taking just a ConnectionContext. Any reflective
	 * failure, including an exception thrown inside that constructor, is rethrown as
	 * ConnectionFault with the original exception as its cause.
	 */
	private ConnectionMechanism createMechanism(Class<? extends ConnectionMechanism> mechanismClass, ConnectionContext context) {

        try {
            Constructor<? extends ConnectionMechanism> constructor = mechanismClass.getDeclaredConstructor(ConnectionContext.class);
            return constructor.newInstance(context);
        } catch (Exception e) {
            throw new ConnectionFault("Error instantiating connector - " + e.getMessage(), e);
        }
    }

    /**
     * Only SecurityException is translated, and only its message survives, not its cause. Other
     * runtime exceptions from the mechanism propagate unchanged.
     */
    private void openConnection(ConnectionContext context, int port, int timeout) {
        try {
        	connector.openConnection(context, port, timeout);
        } catch (SecurityException e) {
            throw new ConnectionFault(e.getMessage());
        }
    }
	
    /**
     * Calls disconnect at garbage collection whether or not close already ran.
     */
    @Override
	protected void finalize() {
	    disconnect();
	}
	
	public void close() {
        disconnect();
	}
	
	void disconnect() {
	    connector.disconnect();
	}
	
	/**
	 * The status checks that follow forward to the mechanism; nothing is cached here.
	 */
	protected boolean isConnected() {
	    return connector.isConnected();
	}
	
	protected boolean isReady() {
		return connector.isReady();
	}
    
	protected boolean isStale() {
		return connector.isStale();
	}
    
	protected ConnectionMechanism.ConnectionStatus validate() {
		return connector.validate();
	}
	
	protected void respondToDrop() {
	
	}
    
    /**
     * Same as the three-argument form with a null handler.
     */
    public Result sendRequest(String requestClass, Map<String, Object> request) throws Contingency {
        return sendRequest(requestClass, request, null);
    }
	
    /**
     * Writes the request with type code '2' through sendReqResp, then reads the reply through the
     * given handler. The reply is read only after the request has been sent.
     */
    public Result sendRequest(String requestClass, Map<String, Object> request, ResultHandler handler)
    		throws Contingency {
        log.debug("Sending request");
        connector.sendReqResp('2', requestClass, request);
        log.debug("Getting reply");
        return connector.getReply(handler);
    }
	    
    public Result sendTable(String uploadClass, List<Map<String, Object>> table) throws Contingency {
        log.debug("Uploading table");
    	connector.sendTable(uploadClass, table, 0);
        log.debug("Getting reply");
        // Uses the getReply overload without a handler, unlike sendRequest.
        return connector.getReply();
    }
    
    public Result sendHeaderDetail(String uploadClass, Map<String, Object> header, 
    		List<Map<String, Object>> detail) throws Contingency {
        log.debug("Uploading header-detail");
        connector.sendHeaderDetail(uploadClass, header, detail, 0);
        log.debug("Getting reply");
        return connector.getReply();
    }
    
    /**
     * Delegates binary output to the handler; no Result is read or returned here.
     */
    public void getBinary(WriteHandler handler) {
        connector.getBinary(handler);
    }

    public void getBinarySet(WriteSetHandler handler) {
        connector.getBinarySet(handler);
    }
    
    /**
     * Each request* method follows this pattern. It sends with no handler and returns the reply
     * cast to the expected type. If the type does not match, it throws UnexpectedResult holding
     * the reply. For example, a TableResult reply here gives "Expected ResponseResult but received
     * prinovan.u2mv.result.TableResult".
     */
    public ResponseResult requestResponse(String requestClass, Map<String, Object> request) throws Contingency {
        Result result = sendRequest(requestClass, request);
        if (result instanceof ResponseResult) {
            return (ResponseResult) result;
        }
        String resultClass = result.getClass().getName();
        throw new UnexpectedResult("Expected ResponseResult but received " + resultClass, result);
    }
    
    public TableResult requestTable(String requestClass, Map<String, Object> request) throws Contingency {
        Result result = sendRequest(requestClass, request);
        if (result instanceof TableResult) {
            return (TableResult) result;
        }
        String resultClass = result.getClass().getName();
        throw new UnexpectedResult("Expected TableResult but received " + resultClass, result);
    }
    
    public TableCollection requestTableCollection(String requestClass, Map<String, Object> request)
    		throws Contingency {
        Result result = sendRequest(requestClass, request);
        if (result instanceof TableCollection) {
            return (TableCollection) result;
        }
        String resultClass = result.getClass().getName();
        throw new UnexpectedResult("Expected TableCollection but received " + resultClass, result);
    }
    
    public HeaderDetailResult requestHeaderDetail(String requestClass, Map<String, Object> request)
    		throws Contingency {
        Result result = sendRequest(requestClass, request);
        if (result instanceof HeaderDetailResult) {
            return (HeaderDetailResult) result;
        }
        String resultClass = result.getClass().getName();
        throw new UnexpectedResult("Expected HeaderDetailResult but received " + resultClass, result);
    }
    
    public HeaderDetailCollection requestHeaderDetailCollection(String requestClass,
    		Map<String, Object> request) throws Contingency {
        Result result = sendRequest(requestClass, request);
        if (result instanceof HeaderDetailCollection) {
            return (HeaderDetailCollection) result;
        }
        String resultClass = result.getClass().getName();
        throw new UnexpectedResult("Expected HeaderDetailCollection but received " + resultClass, result);
    }
    
    public NestedCollection requestNestedCollection(String requestClass, Map<String, Object> request)
    		throws Contingency {
        Result result = sendRequest(requestClass, request);
        if (result instanceof NestedCollection) {
            return (NestedCollection) result;
        }
        String resultClass = result.getClass().getName();
        throw new UnexpectedResult("Expected NestedCollection but received " + resultClass, result);
    }
    
    public BinaryResult requestBinary(String requestClass, Map<String, Object> request)
            throws Contingency {
        Result result = sendRequest(requestClass, request);
        if (result instanceof BinaryResult) {
            return (BinaryResult) result;
        }
        String resultClass = result.getClass().getName();
        throw new UnexpectedResult("Expected BinaryResult but received " + resultClass, result);
    }
    
    public BinarySetResult requestBinarySet(String requestClass, Map<String, Object> request)
            throws Contingency {
        Result result = sendRequest(requestClass, request);
        if (result instanceof BinarySetResult) {
            return (BinarySetResult) result;
        }
        String resultClass = result.getClass().getName();
        throw new UnexpectedResult("Expected BinarySetResult but received " + resultClass, result);
    }
    
    /**
     * Uploads a single row.
     */
    public ResponseResult uploadRow(String uploadClass, Map<String, Object> row) throws Contingency {
    	// Goes through the ordinary request path, not sendTable, so the row is sent as the request
    	// map.
    	return requestResponse(uploadClass, row);
    }
    
    /**
     * Wraps the row in a one-element list and uses the table-upload path, unlike uploadRow.
     */
    public ResponseResult uploadTable(String uploadClass, Map<String, Object> row) throws Contingency {
        ArrayList<Map<String, Object>> rowList = new ArrayList<Map<String, Object>>(1);
        rowList.add(row);
        return uploadTable(uploadClass, rowList);
    }
    
    /**
     * Expects a ResponseResult for a table upload. transferTable and submitTable send the same
     * data but require OKResult and TableResult respectively.
     */
    public ResponseResult uploadTable(String uploadClass, List<Map<String, Object>> rows) throws Contingency {
        Result result = sendTable(uploadClass, rows);
        if (result instanceof ResponseResult) {
            return (ResponseResult) result;
        }
        String resultClass = result.getClass().getName();
        throw new UnexpectedResult("Expected ResponseResult but received " + resultClass, result);
    }
    
    /**
     * Header-detail counterpart of uploadTable, again requiring a ResponseResult.
     */
    public ResponseResult uploadHeaderDetail(String uploadClass, Map<String, Object> header,
    		List<Map<String, Object>> detail) throws Contingency {
        Result result = sendHeaderDetail(uploadClass, header, detail);
        if (result instanceof ResponseResult) {
            return (ResponseResult) result;
        }
        String resultClass = result.getClass().getName();
        throw new UnexpectedResult("Expected ResponseResult but received " + resultClass, result);
    }
    
    /**
     * One-row convenience form, wrapped in a list as in uploadTable.
     */
    public OKResult transferTable(String uploadClass, Map<String, Object> row) throws Contingency {
        ArrayList<Map<String, Object>> rowList = new ArrayList<Map<String, Object>>(1);
        rowList.add(row);
        return transferTable(uploadClass, rowList);
    }
    
    public OKResult transferTable(String uploadClass, List<Map<String, Object>> rows) throws Contingency {
        Result result = sendTable(uploadClass, rows);
        if (result instanceof OKResult) {
            return (OKResult) result;
        }
        String resultClass = result.getClass().getName();
        throw new UnexpectedResult("Expected OKResult but received " + resultClass, result);
    }
    
    public OKResult transferHeaderDetail(String uploadClass, Map<String, Object> header,
    		List<Map<String, Object>> detail) throws Contingency {
        Result result = sendHeaderDetail(uploadClass, header, detail);
        if (result instanceof OKResult) {
            return (OKResult) result;
        }
        String resultClass = result.getClass().getName();
        throw new UnexpectedResult("Expected OKResult but received " + resultClass, result);
    }
    
    /**
     * Unlike uploadTable and transferTable, requires the reply to be a TableResult.
     */
    public TableResult submitTable(String uploadClass, List<Map<String, Object>> rows) throws Contingency {
        Result result = sendTable(uploadClass, rows);
        if (result instanceof TableResult) {
            return (TableResult) result;
        }
        String resultClass = result.getClass().getName();
        throw new UnexpectedResult("Expected TableResult but received " + resultClass, result);
    }
    
    public HeaderDetailResult submitHeaderDetail(String uploadClass, Map<String, Object> header,
    		List<Map<String, Object>> detail) throws Contingency {
        Result result = sendHeaderDetail(uploadClass, header, detail);
        if (result instanceof HeaderDetailResult) {
            return (HeaderDetailResult) result;
        }
        String resultClass = result.getClass().getName();
        throw new UnexpectedResult("Expected HeaderDetailResult but received " + resultClass, result);
    }
    
}
