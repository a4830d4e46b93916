/*
 * Shares one process-wide instance that holds waiting and running connections in two lists, both
 * guarded by the instance lock. push and didComplete each start at most one queued connection, so
 * the number running never exceeds MAX_CONNECTIONS.
 */
package de.quataro.lattoflex.lattoflex.net.httpclient;

import java.util.ArrayList;

/**
 * Queues {@link HttpConnection}s and runs at most MAX_CONNECTIONS of them at once, each on its
 * own worker thread. A connection calls didComplete when it is done, which starts the next one.
 */
public class ConnectionManager {
	
	public static final int MAX_CONNECTIONS = 5;
	
	/**
	 * Created lazily on first use, under the class lock.
	 */
	private static ConnectionManager instance;
	
	/**connections that are running*/
	private ArrayList<Runnable> active = new ArrayList<Runnable>();
	/**connections waiting for a free slot*/
	private ArrayList<Runnable> queue = new ArrayList<Runnable>();
	
	public static synchronized ConnectionManager getInstance() {
		if (instance == null)
			instance = new ConnectionManager();
		return instance;
	}
	
	/**
	 * Queues the connection and starts it as soon as a slot is free.
	 */
	public synchronized void push(HttpConnection connection) {
		queue.add(connection);
		startNext();
	}
	
	/**
	 * Frees the connection's slot and starts the next queued one.
	 */
	public synchronized void didComplete(HttpConnection connection) {
		active.remove(connection);
		startNext();
	}
	
	private void startNext() {
		if (!queue.isEmpty() && active.size() < MAX_CONNECTIONS) {
			// Waiting connections start in the order they were pushed.
			Runnable next = queue.remove(0);
			active.add(next);
			new Thread(next, "HttpConnection").start();
		}
	}
}
