package unnamed;

/**
 * A unit of a stream that a SessionHandler handles. Nothing builds one yet.
 */
public final class Packet {
}
