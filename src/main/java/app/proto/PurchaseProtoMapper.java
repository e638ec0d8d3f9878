/*
 * Converts a c0_2 message into a d0_2 message. It copies the id from y(), then for each entry of
 * x() builds a d0_2.b_2 with the entry's name (x().y()), its A() state, its z() kind and its y()
 * id, appending each one in source order.
 */
package app.proto;

import a5.c0_2;
import a5.d0_2;
import a5.i0_2;
import a5.z;

import b5.x;

import java.nio.charset.Charset;

public final class PurchaseProtoMapper {

    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
        Charset.forName("UTF-8");
    }

    public static d0_2 toProto(c0_2 data) {
        x.a_2 purchases = d0_2.w();
        int id = data.y();
        // m() is called on the builder before every setter on its b message, including the setter
        // that appends each built entry.
        purchases.m();
        d0_2.t((d0_2) purchases.b, id);
        for (c0_2.b_2 entry : data.x()) {
            x.a_2 purchase = d0_2.b_2.y();
            String name = entry.x().y();
            purchase.m();
            d0_2.b_2.t((d0_2.b_2) purchase.b, name);
            z state = entry.A();
            purchase.m();
            d0_2.b_2.v((d0_2.b_2) purchase.b, state);
            i0_2 kind = entry.z();
            purchase.m();
            d0_2.b_2.u((d0_2.b_2) purchase.b, kind);
            int entryId = entry.y();
            purchase.m();
            d0_2.b_2.w((d0_2.b_2) purchase.b, entryId);
            d0_2.b_2 built = (d0_2.b_2) purchase.k();
            purchases.m();
            d0_2.u((d0_2) purchases.b, built);
        }
        return (d0_2) purchases.k();
    }
}
