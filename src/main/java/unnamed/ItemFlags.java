/*
 * Flags of a synced item; unread is the only one kept.
 */
package unnamed;

public final class ItemFlags {
	public final boolean unread;

	public ItemFlags(boolean unread) {
		this.unread = unread;
	}
}
