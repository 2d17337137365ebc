/*
 * Wraps a Vector so an account list can be walked by index or by AccountIterator; get and
 * elementAt read the same slot.
 */
package unnamed;

import java.util.Vector;

/**
 * A list of objects in insertion order.
 */
public final class AccountList {
	public final Vector items = new Vector();

	public void add(Object item) {
		this.items.addElement(item);
	}

	/**
	 * Only the first element equal to item goes; an absent item leaves the list as it was.
	 */
	public void remove(Object item) {
		this.items.removeElement(item);
	}

	public int size() {
		return this.items.size();
	}

	public Object get(int index) {
		return this.items.elementAt(index);
	}

	public Object elementAt(int index) {
		return this.items.elementAt(index);
	}

	public AccountIterator iterator() {
		return new EnumerationAdapter(this.items.elements());
	}
}
