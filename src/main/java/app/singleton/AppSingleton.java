/*
 * Enum with one constant, INSTANCE, and no state or behavior, so it works as a single shared
 * instance.
 */
package app.singleton;

public enum AppSingleton {
    INSTANCE;


    private AppSingleton() {

    }
}
