/*
 * Holds the values a connection mechanism is built and opened with: version, host, login,
 * credential bytes, key-store location, proxy flag and a bounded delimiter level. It also provides
 * a numeric comparison of dotted versions. Connection writes the package-private fields directly
 * before creating the mechanism.
 */
package prinovan.u2mv;

import prinovan.util.Convert;

final class ConnectionContext {

	String version = "";
	String desc = "";
	String host = "";
	String login = "";
	byte[] byteAuth = null;
	String salt = "";
	String account = "";
	String keyStore = ""; // remote cert location
	boolean isProxy = false;
	private int maxDelimLevel = 16;
	
	ConnectionContext(String version, String desc, boolean isProxy) {
		this.version = version;
		this.desc = desc;
		this.isProxy = isProxy;
	}
	ConnectionContext(String version) {
		this.version = version;
	}
	ConnectionContext() {
		// do nothing
	}
	
	/**
	 * Compares dot-separated parts numerically, left to right, and the first differing part
	 * decides. If all shared parts match, the version with more parts is greater. For example,
	 * version "1.10" against "1.9" gives 1, because 10 > 9 as numbers. Version "1.10.0" against
	 * "1.10" also gives 1.
	 */
	int compareVersion(String referenceVersion) throws NumberFormatException {
	    String[] versionParts = version.split("\\.");
	    String[] referenceParts = referenceVersion.split("\\.");

	    int compareCount;
	    int defaultResult;
	    if (versionParts.length < referenceParts.length) {
	        compareCount = versionParts.length;
	        defaultResult = -1;
	    } else if (versionParts.length > referenceParts.length) {
	        compareCount = referenceParts.length;
	        defaultResult = 1;
	    } else {
	        compareCount = versionParts.length;
	        defaultResult = 0;
	    }
	    for (int i = 0; i < compareCount; i++) {
	        int versionNumber = Convert.toInt(versionParts[i]);
	        int referenceNumber = Convert.toInt(referenceParts[i]);
	        if (versionNumber < referenceNumber) {
	            return -1;
	        }
	        if (versionNumber > referenceNumber) {
	            return 1;
	        }
	     }
	     return defaultResult;
	}
	
	public int maxDelimLevel() {
		return maxDelimLevel;
	}
	
	/**
	 * Accepts 8 to 127 inclusive. Any other value throws ConnectionFault and leaves the old value
	 * (initially 16) in place.
	 */
	public void setMaxDelimLevel(int maxDelimLevel) {
		if ((maxDelimLevel < 8) || (maxDelimLevel > 127)) {
			throw new ConnectionFault("Maximum delimiter level " + maxDelimLevel + " is invalid.");
		}
		this.maxDelimLevel = maxDelimLevel;
	}
}
