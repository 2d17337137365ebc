package unnamed;

/**
 * Bookkeeping of work handed to the Dispatcher: who it is for and since when.
 */
public final class PendingTask {
	public Object owner;
	public long startTime = System.currentTimeMillis();
	private int flags;

	public void setFlags(int flags) {
		this.flags = flags;
	}
}
