package app.store2;

/**
 * A section header of the store list; its name is the section title.
 */
public final class StoreSection extends StoreItem {
    @Override
    public boolean isHeader() {
        return true;
    }
}
