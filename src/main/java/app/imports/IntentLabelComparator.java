/*
 * Sorts chooser intents by their EXTRA_TITLE label, ignoring case, and breaks ties by component
 * name, so the order stays stable when two apps share one label.
 */
package app.imports;

import android.content.Intent;

import java.util.Comparator;

/**
 * Orders intents by the label they carry (EXTRA_TITLE), then by their component.
 */
public final class IntentLabelComparator<T extends Intent> implements Comparator<T> {
    @Override
    public int compare(T first, T second) {
        // String.valueOf turns a missing title into the text "null", which then sorts like any
        // other word instead of throwing.
        String a = String.valueOf(first.getStringExtra(Intent.EXTRA_TITLE));
        String b = String.valueOf(second.getStringExtra(Intent.EXTRA_TITLE));
        int byLabel = a.compareToIgnoreCase(b);
        if (byLabel != 0) {
            return byLabel;
        }
        // Two null components both become "null" and compare equal.
        return String.valueOf(first.getComponent()).compareTo(String.valueOf(second.getComponent()));
    }
}
