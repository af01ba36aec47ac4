package com.tormevex.trans;

import android.os.Message;

import com.tormevex.im.MainActivity;
import com.tormevex.service.IMService;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Socket and streams are static, so every instance shares one connection.
 */
public class NetTransportWorker extends Thread{
	/** Reconnect wait time */
	protected final static int RECONNECT_TIME = 30 * 1000;
	/** Connectserver's timeout */
	protected final static int CONNECT_TIMEOUT = 10* 1000;
	/** Waits for data transfer,timeout */
	protected final static int READ_TIMEOUT = 60* 1000;
	/** Network socket*/
	protected static Socket socket = null;
	/**
	 * Connection states; socket.isConnected alone is not reliable,
	 * so writes also check state
	 */
	protected final byte connect = 1, running = 2;
	/**
	 * 1 is connect, 2 is running; writeBuf writes only at 2, and close resets it to 1.
	 */
	public static byte state = 1;
	static {
		// Set at class load so IPv6 addresses are preferred when hosts are resolved.
		System.setProperty("java.net.preferIPv6Addresses", "true");
	}
	/**  update UI */
	protected IMService service;
	protected boolean onWork = true;
	String packet;
	public static final String sysError = "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u04f6\u03ff\ufffd\ufffd\u02e3\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u04e3\ufffd";
	protected MainActivity mainActivity;
	static DataInputStream input;
	static DataOutputStream output;
	/** reading data buffer */
	protected ByteArrayOutputStream readByte = new ByteArrayOutputStream();
	/** reading data, read receive  to store data */
	protected DataOutputStream readData = new DataOutputStream(readByte);
	protected Queue<String> receiveQueue = 
			new ConcurrentLinkedQueue<String>();
	
	protected NetTransportWorker()
	{
	}
	
	protected void setReceiver(IMService service)
	{
		this.service=service;
	}
	
	/**
	 * Connects to the server, hands what it sends to the service, and after each end or failed try
	 * waits up to RECONNECT_TIME, or until Communication.reconnect wakes it.
	 */
	@Override
	public void run()
	{
		while(onWork){
			try{
				socket = new Socket();
				socket.connect(new InetSocketAddress(ProtocolConst.ip, ProtocolConst.port), CONNECT_TIMEOUT);
				socket.setSoTimeout(READ_TIMEOUT);
				input = new DataInputStream(socket.getInputStream());
				output = new DataOutputStream(socket.getOutputStream());
				state = running;
				running();
			}catch(IOException e){
				// no server now: try again after the wait
			}
			close();
			synchronized(this){
				try{
					wait(RECONNECT_TIME);
				}catch(InterruptedException e){
					return;
				}
			}
		}
	}

	/**
	 * Each read of up to 1024 bytes becomes its own message, decoded with the default charset. The
	 * loop ends at end of stream (-1) or on any exception.
	 */
	private synchronized void running()
	{
		try{
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while(true){
				int number = input.read(buffer, 0, buffer.length);
				if(number > 0){
					baos.write(buffer, 0, number);
					byte reallyByte[] = baos.toByteArray();
					String info = new String(reallyByte);
					Message msg = new Message();
					msg.obj = info;
					service.handler.sendMessage(msg);
					// Cleared so the next message holds only the next chunk.
					baos.reset();
				}else{
					break;
				}
			}
		}catch(Exception e){
			// read failure ends the loop silently
		}
	}
	
	protected static boolean writeBuf(byte[] bytes) throws IOException
	{
		boolean flag = false;
		// Writes only when the socket is connected, output is open and state is 2; otherwise
		// returns false.
		if(socket != null && socket.isConnected() 
				&& output != null && !socket.isOutputShutdown() && state == 2)
		{
			output.write(bytes);
			output.flush();
			flag = true;
		}else if(state != 2)
		{
			// network connection failed
		}
		return flag;
	}
	
	private void sendInfoMessageToUI(String info)
	{
	}
	
	/** Reconnect network */
	protected synchronized void reconnect()
	{
		close();
	}
	
	public static void close()
	{
		// Reset first so writeBuf stops writing while the streams close.
		state = 1;
		try {
			if(socket != null){
				socket.close();
				socket = null;
			}
			if(input != null){
				input.close();
				input = null;
			}
			if(output != null){
				output.close();
				output = null;
			}
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	
}
