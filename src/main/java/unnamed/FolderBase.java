package unnamed;

/**
 * A mail folder as the sync engine sees it.
 */
public interface FolderBase {
	public String getName();
}
