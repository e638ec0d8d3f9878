/*
 * Declares one no-argument, no-result dispose operation that implementers provide.
 */
package app.ui2;

public interface Disposable2 {
    void dispose();
}
