/*
 * Holds a property map and builds elements from one, picking a subclass from a single property
 * value.
 */
package element;

import b6.c_2;

import w5.b_2;
import w5.d_2;
import w5.j_2;

public class BaseElement implements c_2 {

    public final d_2 properties;

    public BaseElement() {
        this.properties = new d_2();
    }

    public static BaseElement create(d_2 properties) {
        // The value read under j_2.f1 selects m6.a_2 when it equals j_2.B0 and m6.b_2 when it
        // equals j_2.C0; anything else gives a plain BaseElement.
        b_2 type = properties.w0(j_2.f1);
        if (j_2.B0.equals(type)) {
            return new m6.a_2(properties);
        }
        if (j_2.C0.equals(type)) {
            return new m6.b_2(properties);
        }
        return new BaseElement(properties);
    }

    @Override
    public d_2 e() {
        return properties;
    }

    public BaseElement(d_2 properties) {
        this.properties = properties;
    }

}
