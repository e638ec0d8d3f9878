/*
 * A single-method contract whose implementers report a boolean through isBackBlocked.
 */
package app.ui2;

public interface BackInterceptor {
    boolean isBackBlocked();
}
