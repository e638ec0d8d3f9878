package app.listeners;

/**
 * Holds the editor's controller.
 */
public interface CreationModeOwner {
}
