package app.store2;

/**
 * One row of the store list as the store XML resources describe it: a section header or an item
 * with its sku, texts and preview image.
 */
public class StoreItem {
    public int id;
    public int type = -1;
    public String sku;
    public String name;
    public String description;
    public int previewImage = -1;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getSku() {
        return sku;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getImageResId() {
        return previewImage;
    }

    public boolean isHeader() {
        return false;
    }
}
