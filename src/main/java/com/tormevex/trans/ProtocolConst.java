package com.tormevex.trans;

public class ProtocolConst {

	/**
	 * Server address: the system property device.ip, else the device's fixed address.
	 */
	protected static final String ip = System.getProperty("device.ip", "192.168.1.120");// Settings of ip addresses for connecting to servers
	protected static final int port = 25000;
	
}
