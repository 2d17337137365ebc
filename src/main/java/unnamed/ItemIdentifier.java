package unnamed;

/**
 * Identifies a synchronized item on the phone.
 */
public interface ItemIdentifier {
}
