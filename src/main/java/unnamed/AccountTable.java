/*
 * Pairs a Hashtable for lookup with a Vector of keys for order, both holding the same boxed
 * Integer keys and guarded by the table's own lock. The typed getters give their default, or null,
 * when a key is missing or holds another type.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A table keyed by int that keeps its entries in insertion order for elementAt. Putting null
 * removes the key. Encoded on the wire and in the stores by ObjectCodec.
 */
public final class AccountTable {
	private final Hashtable values;
	private final Vector order;

	public AccountTable() {
		this(11);
	}

	public AccountTable(int capacity) {
		// A capacity below 1 is raised to 1, so copy of an empty table still passes a valid size.
		this.values = new Hashtable(capacity < 1 ? 1 : capacity);
		this.order = new Vector(capacity < 1 ? 1 : capacity);
	}

	public synchronized void put(int key, Object value) {
		Integer k = new Integer(key);
		if (value == null) {
			remove(key);
		} else if (this.values.put(k, value) == null) {
			this.order.addElement(k);
		}
	}

	public synchronized Object get(int key) {
		return this.values.get(new Integer(key));
	}

	public synchronized Object remove(int key) {
		Integer k = new Integer(key);
		// The order and the map change together, so size, keys and elementAt stay in step with
		// get.
		this.order.removeElement(k);
		return this.values.remove(k);
	}

	public synchronized boolean containsKey(int key) {
		return this.values.containsKey(new Integer(key));
	}

	public synchronized int size() {
		return this.order.size();
	}

	public synchronized Object elementAt(int index) {
		// The index counts insertion order, not keys: elementAt(0) is the value of the oldest key
		// still present.
		return this.values.get(this.order.elementAt(index));
	}

	public synchronized int[] keys() {
		int[] keys = new int[this.order.size()];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = ((Integer) this.order.elementAt(i)).intValue();
		}
		return keys;
	}

	public int[] getKeys() {
		return keys();
	}

	public synchronized AccountTable copy() {
		// The copy shares the values; putting keys in their stored order keeps the same order in
		// the copy.
		AccountTable copy = new AccountTable(this.order.size());
		for (int i = 0; i < this.order.size(); i++) {
			Integer k = (Integer) this.order.elementAt(i);
			copy.put(k.intValue(), this.values.get(k));
		}
		return copy;
	}

	public int getInt(int key, int defaultValue) {
		Object value = get(key);
		if (value instanceof Integer) return ((Integer) value).intValue();
		// Short and Long values are also read as int; a Long beyond the int range keeps only its
		// low 32 bits.
		if (value instanceof Short) return ((Short) value).shortValue();
		if (value instanceof Long) return (int) ((Long) value).longValue();
		return defaultValue;
	}

	public boolean getBoolean(int key, boolean defaultValue) {
		Object value = get(key);
		return value instanceof Boolean ? ((Boolean) value).booleanValue() : defaultValue;
	}

	public byte[] getBytes(int key) {
		Object value = get(key);
		return value instanceof byte[] ? (byte[]) value : null;
	}

	public String getString(int key, String defaultValue) {
		Object value = get(key);
		return value instanceof String ? (String) value : defaultValue;
	}

	public ProtocolException getError(int key) {
		Object value = get(key);
		return value instanceof ProtocolException ? (ProtocolException) value : null;
	}
}
