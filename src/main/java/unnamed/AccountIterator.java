/*
 * Walks a collection forward once; AccountList hands one out through EnumerationAdapter.
 */
package unnamed;

public interface AccountIterator {
	public boolean hasNext();

	public Object next();
}
