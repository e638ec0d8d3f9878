package app.undo;

/**
 * A tool of the editor whose changes the undo manager records: started and stopped with the page,
 * and refreshed after an undo or redo changed what it shows.
 */
public interface ToolHandler {

    void start();

    void stop();

    void refreshState();

    Object getState();
}
