/*
 * A lazily created singleton that starts two worker threads in its constructor: a
 * NetTransportWorker that connects and reads, and a MessageWorker that is given that transport.
 * Its public methods delegate to one of these two workers.
 */
package com.tormevex.trans;

import com.tormevex.service.IMService;

import java.io.IOException;
import java.util.Queue;

public class Communication {
	private static Communication instance = null;
	private NetTransportWorker transportWorker;
	private MessageWorker messageWorker;
	
	private Communication()
	{
		transportWorker = new NetTransportWorker();
		transportWorker.start();
		messageWorker = new MessageWorker(transportWorker);
		messageWorker.start();
	}
	
	public static Communication newInstance()
	{
		// The first call builds the instance and starts both threads; each later call returns that
		// same instance.
		if(instance==null)
		{
			instance = new Communication();
		}
		return instance;
	}
	
	public NetTransportWorker getTransportWorker()
	{
		return transportWorker;
	}
	
	public MessageWorker getMessageWorker()
	{
		return messageWorker;
	}
	
	/**
	*Settings receiving message processing interface
	* @param service Recipient
	*/
	public void setReceiver(IMService service) {
		transportWorker.setReceiver(service);
	}
	
	/**
	 * reconnect
	 */
	public void reconnect()
	{
		synchronized (transportWorker) {
			// The caller must hold the worker's monitor to call notify. This ends the
			// RECONNECT_TIME wait in run early, so the next connect attempt starts at once.
			transportWorker.notify();
		}
	}
	
	private boolean sendDataToServer(String data) 
	{
		try {
			// writeBuf returns false unless the socket is connected and in the running state. An
			// IOException is printed and also yields false.
			if(NetTransportWorker.writeBuf(data.getBytes("UTF8")))
				return true;
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
		return false;
	}
	
	public Queue<String> getReceivePackets()
	{
		return transportWorker.receiveQueue;
	}
	
	public void addPacket(byte cs)
	{
		messageWorker.addPacket(cs);
	}
	
	public void wakeUp()
	{
		messageWorker.wakeUp();
	}
	
	public void start_check_in()
	{
		messageWorker.start_check_in();
	}
	
	/**
	* Generate new session ID
	* @return session ID
	*/
	public String newSessionID() {
		// The ID is the current time in milliseconds since the epoch, as a decimal string.
		return String.valueOf(System.currentTimeMillis());
	}
}
