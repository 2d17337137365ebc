/*
 * Forwards get, put and remove straight to one public Hashtable and returns its results unchanged.
 */
package unnamed;

import java.util.Hashtable;

/*
* A thin wrapper around a Hashtable.
*/
public final class ObjectTable {
	public Hashtable map = new Hashtable();

	public final Object get(Object key) {
		return this.map.get(key);
	}

	/**
	 * Null keys or values throw NullPointerException, since Hashtable rejects them.
	 */
	public final Object put(Object key, Object value) {
		return this.map.put(key, value);
	}

	public final Object remove(Object key) {
		return this.map.remove(key);
	}
}
