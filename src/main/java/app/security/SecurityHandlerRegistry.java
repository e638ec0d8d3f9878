/*
 * Singleton, built once in the static initializer, that maps the security handler names "Standard"
 * and "Adobe.PubSec" to their handler classes. Registering a name that is already present throws
 * IllegalStateException.
 */
package app.security;

import java.util.HashMap;

public final class SecurityHandlerRegistry {

    public static final SecurityHandlerRegistry instance;
    public final HashMap handlersByName = new HashMap<>();

    public SecurityHandlerRegistry() {
        // Constructor-local map pairing key or info classes with handler classes; it is not kept
        // in a field.
        HashMap handlers = new HashMap();
        String standardName = "Standard";
        if (handlersByName.containsKey(standardName)) {
            throw new IllegalStateException("The security handler name is already registered");
        } 
        handlersByName.put(standardName, StandardSecurityHandler.class);
        handlers.put(StandardFilterKey.class, StandardSecurityHandler.class);
        String adobeName = "Adobe.PubSec";
        if (!handlersByName.containsKey(adobeName)) {
            handlersByName.put(adobeName, AdobePubSecSecurityHandler.class);
            handlers.put(CanvasInfo.class, AdobePubSecSecurityHandler.class);
        } else {
            throw new IllegalStateException("The security handler name is already registered");
        }
    }

    static {
        instance = new SecurityHandlerRegistry();
    }
}
