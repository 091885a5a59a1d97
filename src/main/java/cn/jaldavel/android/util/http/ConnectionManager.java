package cn.jaldavel.android.util.http;

import java.util.ArrayList;

/**
 * Request queue of HttpConnectionAsync: runs each pushed task on its own thread, at most
 * MAX_CONNECTIONS at a time; the rest wait in order until a running one calls didComplete.
 */
public class ConnectionManager {

	public static final int MAX_CONNECTIONS = 5;

	private static ConnectionManager instance;

	private final ArrayList<Runnable> active = new ArrayList<Runnable>();
	private final ArrayList<Runnable> queue = new ArrayList<Runnable>();

	public static synchronized ConnectionManager getInstance() {
		if (instance == null) {
			instance = new ConnectionManager();
		}
		return instance;
	}

	/**
	 * Queues a task and starts it when a slot is free.
	 */
	public synchronized void push(Runnable runnable) {
		queue.add(runnable);
		if (active.size() < MAX_CONNECTIONS) {
			startNext();
		}
	}

	/**
	 * Called by a task when it has finished; frees its slot for the next queued task.
	 */
	public synchronized void didComplete(Runnable runnable) {
		active.remove(runnable);
		startNext();
	}

	private void startNext() {
		if (!queue.isEmpty()) {
			Runnable next = queue.remove(0);
			active.add(next);
			new Thread(next).start();
		}
	}
}
