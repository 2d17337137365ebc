/*
 * A folder id that serves as both container and item identifier; ids that are equal compare equal,
 * and the id is its hash.
 */
package unnamed;

public final class ContainerId implements ContainerIdentifier, ItemIdentifier {
	public final int folderId;

	public ContainerId(int folderId) {
		this.folderId = folderId;
	}

	public boolean equals(Object other) {
		return other instanceof ContainerId && ((ContainerId) other).folderId == this.folderId;
	}

	public int hashCode() {
		return this.folderId;
	}

	public String toString() {
		return "folder " + this.folderId;
	}
}
