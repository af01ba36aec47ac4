package com.tormevex.trans;

public class ProtocolConst {

	/**
	 * Fixed server address; another server needs a change here.
	 */
	protected static final String ip = "192.168.1.120";// Settings of ip addresses for connecting to servers
	protected static final int port = 25000;
	
}
