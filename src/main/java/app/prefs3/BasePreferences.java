/*
 * Subclass that passes its writer to the superclass with a fixed constant.
 */
package app.prefs3;

import i6.c_2;
import w5.j_2;
import w5.r_2;

public class BasePreferences extends c_2 {

    public BasePreferences(r_2 writer){
        super(writer, j_2.e0);
    }
}
