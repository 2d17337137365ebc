package unnamed;

/**
 * A named block of data in the resource store.
 */
public final class Resource {
	public String uri;
	public byte[] data;

	public Resource(String uri, byte[] data) {
		this.uri = uri;
		this.data = data;
	}
}
