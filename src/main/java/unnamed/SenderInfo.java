package unnamed;

/**
 * One sender of a mail. Types 1 and 2 mark mail to this phone's user, 3 mail from another.
 */
public final class SenderInfo {
	public final int type;
	public final Address address;
	public final String name;
	public final int count;

	public SenderInfo(int type, Address address, String name, int count) {
		this.type = type;
		this.address = address;
		this.name = name;
		this.count = count;
	}
}
