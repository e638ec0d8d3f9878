package app.util;

import android.view.KeyEvent;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import app.preview.ShortcutAction;
import app.preview.ShortcutPredicate;

/**
 * Either a list of menu items, or a registry of shortcut listeners guarded by a lock.
 */
public final class ItemList<T> {
    private static final int MODIFIERS = KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON | KeyEvent.META_ALT_ON;

    public Object list;
    public Object lock = new ReentrantLock();
    public Object items = new LinkedHashSet<ShortcutPredicate>();

    public ItemList() {
    }

    public ItemList(List list) {
        this.list = list;
    }

    /**
     * Maps the key to its shortcut action and offers it to the registered listeners until one
     * accepts it. A key with no action is not handled.
     */
    public boolean handleKey(KeyEvent event) {
        int meta = event.getMetaState() & MODIFIERS;
        for (ShortcutAction action : ShortcutAction.values()) {
            for (ShortcutAction.KeyCombo combo : action.getCombos()) {
                if (combo.getKeyCode() == event.getKeyCode() && combo.getMeta() == meta) {
                    return offer(action);
                }
            }
        }
        return false;
    }

    private boolean offer(ShortcutAction action) {
        ReentrantLock reentrantLock = (ReentrantLock) lock;
        Object[] listeners;
        reentrantLock.lock();
        try {
            listeners = ((LinkedHashSet) items).toArray();
        } finally {
            reentrantLock.unlock();
        }
        for (Object listener : listeners) {
            if (((ShortcutPredicate) listener).accepts(action)) {
                return true;
            }
        }
        return false;
    }
}
