package unnamed;

/**
 * Identifies a synchronized container (a folder) on the phone.
 */
public interface ContainerIdentifier {
}
