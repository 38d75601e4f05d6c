package com.example.samplesep2p_appsdk;

import java.util.LinkedList;

/**
 * A thread-safe queue of packets: the SDK callback thread adds, a play thread takes.
 */
public class FIFO {
	private final LinkedList<byte[]> m_list = new LinkedList<byte[]>();

	public FIFO()
	{
	}

	/**
	 * Queues a copy of the first size bytes, so the packet length is the array length.
	 */
	public synchronized void addLast(byte[] data, int size)
	{
		if(data == null || size < 0)
			return;
		byte[] packet = new byte[Math.min(size, data.length)];
		System.arraycopy(data, 0, packet, 0, packet.length);
		m_list.addLast(packet);
	}

	/**
	 * The oldest packet, or null if the queue is empty.
	 */
	public synchronized byte[] removeHead()
	{
		return m_list.pollFirst();
	}

	public synchronized boolean isEmpty()
	{
		return m_list.isEmpty();
	}

	public synchronized void removeAll()
	{
		m_list.clear();
	}
}
