package app.undo;

import android.content.Context;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The editor's undo history, served by the application as the "UndoManager" service: strokes are
 * queued as they are drawn, undo and redo move them between two stacks, and a new stroke drops
 * what could be redone. At most {@link #MAX_STEPS} strokes are kept. Listeners hear whether undo
 * and redo are possible after each change.
 */
public class UndoManager {

    public static final int MAX_STEPS = 20;

    public interface Listener {
        void onUndoStateChanged(boolean canUndo, boolean canRedo);
    }

    private final Context context;
    private final Deque<StrokeJob> undoStack = new ArrayDeque<>();
    private final Deque<StrokeJob> redoStack = new ArrayDeque<>();
    private final List<Listener> listeners = new ArrayList<>();

    public UndoManager(Context context) {
        this.context = context;
    }

    public synchronized void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void enqueue(StrokeJob job) {
        synchronized (this) {
            undoStack.push(job);
            while (undoStack.size() > MAX_STEPS) {
                undoStack.removeLast().release();
            }
            dropRedo();
        }
        notifyListeners();
    }

    public boolean undo() {
        StrokeJob job;
        synchronized (this) {
            job = undoStack.poll();
            if (job == null) {
                return false;
            }
            redoStack.push(job);
        }
        job.undo();
        notifyListeners();
        return true;
    }

    public boolean redo() {
        StrokeJob job;
        synchronized (this) {
            job = redoStack.poll();
            if (job == null) {
                return false;
            }
            undoStack.push(job);
        }
        job.redo();
        notifyListeners();
        return true;
    }

    public synchronized boolean canUndo() {
        return !undoStack.isEmpty();
    }

    public synchronized boolean canRedo() {
        return !redoStack.isEmpty();
    }

    /**
     * Forgets the whole history, as when another page is shown.
     */
    public void clear() {
        synchronized (this) {
            for (StrokeJob job : undoStack) {
                job.release();
            }
            undoStack.clear();
            dropRedo();
        }
        notifyListeners();
    }

    private void dropRedo() {
        for (StrokeJob job : redoStack) {
            job.release();
        }
        redoStack.clear();
    }

    private void notifyListeners() {
        boolean canUndo;
        boolean canRedo;
        List<Listener> copy;
        synchronized (this) {
            canUndo = !undoStack.isEmpty();
            canRedo = !redoStack.isEmpty();
            copy = new ArrayList<>(listeners);
        }
        for (Listener listener : copy) {
            listener.onUndoStateChanged(canUndo, canRedo);
        }
    }
}
