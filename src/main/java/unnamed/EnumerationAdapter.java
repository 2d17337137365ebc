/*
 * Lets an Enumeration, such as a Vector's elements, be walked as an AccountIterator; each element
 * is read only once.
 */
package unnamed;

import java.util.Enumeration;

/**
 * An AccountIterator over an Enumeration.
 */
public final class EnumerationAdapter implements AccountIterator {
	private final Enumeration enumeration;

	public EnumerationAdapter(Enumeration enumeration) {
		this.enumeration = enumeration;
	}

	public boolean hasNext() {
		return this.enumeration.hasMoreElements();
	}

	public Object next() {
		return this.enumeration.nextElement();
	}
}
