/*
 * Final subclass of BasePreferences that only forwards its writer.
 */
package app.prefs3;

import w5.r_2;

public final class DefaultPreferences extends BasePreferences {

    public DefaultPreferences(r_2 writer){
        super(writer);
    }
}
