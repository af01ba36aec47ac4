/*
 * Runs a sending thread: addPacket copies the current frame into a concurrent queue and wakes the
 * thread. run writes each queued frame through MainActivity.writeBuf, then sleeps on its own
 * monitor until the next wakeUp. start_check_in skips the queue and writes a session ID line at
 * once through NetTransportWorker.
 */
package com.tormevex.trans;

import com.tormevex.im.ChatFragment;
import com.tormevex.im.MainActivity;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Sends the queued device frames over MainActivity's connection, one after another.
 */
public class MessageWorker extends Thread {
	protected NetTransportWorker transportWorker;
	protected Queue<byte[]> sendQueue = new ConcurrentLinkedQueue<byte[]>();

	protected MessageWorker(NetTransportWorker transportWorker)
	{
		this.transportWorker = transportWorker;
	}

	/**
	 * Queues the frame as ChatFragment.SendData holds it now, since callers change it right after.
	 * Nothing is queued while MainActivity.SendEnable is false.
	 */
	public void addPacket(byte cs)
	{
		if (MainActivity.SendEnable) {
			sendQueue.add(ChatFragment.SendData.clone());
			wakeUp();
		}
	}

	public synchronized void wakeUp()
	{
		notify();
	}

	/** Answers the server's "start" with a new session ID line. */
	public void start_check_in()
	{
		try {
			NetTransportWorker.writeBuf((Communication.newInstance().newSessionID() + "\n").getBytes("UTF8"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run()
	{
		while (true) {
			byte[] packet;
			while ((packet = sendQueue.poll()) != null) {
				try {
					MainActivity.writeBuf(packet);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			synchronized (this) {
				try {
					// The check and the wait happen under the same lock that wakeUp's notify
					// needs. So a frame queued just after the check still wakes the thread,
					// because its notify must wait until wait releases the lock.
					if (sendQueue.isEmpty())
						wait();
				} catch (InterruptedException e) {
					// Interrupting the thread ends it.
					return;
				}
			}
		}
	}
}
