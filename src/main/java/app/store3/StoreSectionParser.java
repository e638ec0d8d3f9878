/*
 * Flattens a store XML resource into one list, in document order, of StoreSection headers from
 * storeItems tags and StoreItem2 entries from storeItem tags. Items carry the type read at the
 * latest storeItems tag. proStyles decides which of the two pro packs is left out, and
 * storeItemsEnabled, true by default, decides whether storeItems tags add a section.
 */
package app.store3;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.renreria.bamboopapertab.R;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

import app.store2.StoreItem2;
import app.store2.StoreSection;

public final class StoreSectionParser extends android.support.v4.media.ResourceParser {
    /**
     * Chooses which pro pack is dropped: pack_pro_styles when true, pack_pro when false.
     */
    public boolean proStyles;
    /**
     * When false, storeItems tags add no StoreSection but still update the item type.
     */
    public boolean storeItemsEnabled = true;

    /**
     * Builds an item from the tag's resource attributes, resolving sku, name and description to
     * strings; previewImage stays a resource id.
     */
    public static StoreItem2 parseStoreItem(Context context, XmlResourceParser parser, int type) {
        StoreItem2 storeItem = new StoreItem2(parser.getAttributeResourceValue(null, "id", -1));
        parser.getAttributeIntValue(null, "index", -1);
        storeItem.type = type;
        // Items of type 3 get no sku.
        if (type != 3) {
            storeItem.sku = context.getResources().getString(parser.getAttributeResourceValue(null, "sku", -1));
        } else {
            context.getResources().getString(parser.getAttributeResourceValue(null, "link", -1));
        }
        storeItem.name = context.getResources().getString(parser.getAttributeResourceValue(null, "name", -1));
        storeItem.description = context.getResources().getString(parser.getAttributeResourceValue(null, "description", -1));
        storeItem.previewImage = parser.getAttributeResourceValue(null, "previewImage", -1);
        return storeItem;
    }

    @Override
    public final Object parse(Context context, XmlResourceParser parser) {
        try {
            ArrayList arrayList = new ArrayList();
            int itemType = -1;
            for (int next = parser.next(); next != 1; next = parser.next()) {
                // Both branches act only on start tags; when storeItemsEnabled is false, a
                // storeItems tag takes the first branch and adds nothing.
                if (!this.storeItemsEnabled || next != 2 || !parser.getName().equals("storeItems")) {
                    if (next == 2 && parser.getName().equals("storeItem")) {
                        StoreItem2 parseStoreItem = parseStoreItem(context, parser, itemType);
                        boolean pro = this.proStyles;
                        // With proStyles false, an item with id pack_pro is left out and
                        // pack_pro_styles is kept; with true, the reverse. Items with any other id
                        // are always kept.
                        if ((pro && parseStoreItem.id != R.id.pack_pro_styles) || (!pro && parseStoreItem.id != R.id.pack_pro)) {
                            arrayList.add(parseStoreItem);
                        }
                    }
                } else {
                    StoreSection storeSection = new StoreSection();
                    storeSection.type = parser.getAttributeIntValue(null, "type", -1);
                    storeSection.name = context.getResources().getString(parser.getAttributeResourceValue(null, "name", -1));
                    arrayList.add(storeSection);
                }
                // itemType is taken from the first event whose type attribute is not -1 and is
                // read again at each storeItems tag. It is read after the event is handled, so a
                // storeItem on that same event still gets the older value.
                if (itemType == -1 || (next == 2 && parser.getName().equals("storeItems"))) {
                    itemType = parser.getAttributeIntValue(null, "type", -1);
                }
            }
            // The list holds both StoreSection and StoreItem2 objects; a parse or read error
            // yields null instead.
            return arrayList;
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
