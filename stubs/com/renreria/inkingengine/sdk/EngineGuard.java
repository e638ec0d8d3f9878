/*
 * Stand-in for the inking engine SDK's guard (the maker's library, which can't be had): it stops a
 * call on an engine that is not in a usable state.
 */
package com.renreria.inkingengine.sdk;

final class EngineGuard {

    private EngineGuard() {
    }

    static void fail() {
        throw new IllegalStateException("Inking engine is not in a usable state");
    }
}
