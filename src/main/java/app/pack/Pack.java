package app.pack;

import java.util.ArrayList;
import java.util.List;

/**
 * A store pack as its XML resource describes it: the pack's own sku and the skus of the styles
 * and tools that buying it unlocks.
 */
public final class Pack {
    public final int id;
    public final String sku;
    public ArrayList styles = new ArrayList();
    public ArrayList tools = new ArrayList();

    public Pack(int id, String sku) {
        this.id = id;
        this.sku = sku;
    }

    /**
     * The skus of every item the pack includes, styles first.
     */
    public List<String> includedSkus() {
        ArrayList<String> skus = new ArrayList<String>(styles);
        skus.addAll(tools);
        return skus;
    }
}
