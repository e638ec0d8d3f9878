package app.store2;

/**
 * A purchasable entry of the store list (a style, tool or pack), identified by its resource id.
 */
public final class StoreItem2 extends StoreItem {
    public StoreItem2(int id) {
        this.id = id;
    }
}
