package unnamed;

import java.util.Vector;

/**
 * Runs work off the caller's thread, one task at a time in the order given: an AccountDataCache
 * replays its pending Tx, anything else is a Runnable.
 */
public final class Dispatcher implements Runnable {
	private static Dispatcher instance;
	private final Logger logger = Logger.getInstance();
	private final Vector queue = new Vector();

	public static synchronized Dispatcher getInstance() {
		if (instance == null) {
			instance = new Dispatcher();
			new Thread(instance).start();
		}
		return instance;
	}

	public void submit(Object task) {
		synchronized (this.queue) {
			this.queue.addElement(task);
			this.queue.notify();
		}
	}

	// a task that runs again
	public void schedule(Object task) {
		submit(task);
	}

	public void run() {
		while (true) {
			Object task;
			synchronized (this.queue) {
				while (this.queue.isEmpty()) {
					try {
						this.queue.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				task = this.queue.elementAt(0);
				this.queue.removeElementAt(0);
			}
			try {
				if (task instanceof AccountDataCache) {
					((AccountDataCache) task).processPendingTx();
				} else {
					((Runnable) task).run();
				}
			} catch (Throwable t) {
				this.logger.error("Task failed", t);
			}
		}
	}
}
