/*
 * Reads a pack definition from an XML resource: parse scans to the first pack start tag, and
 * readPack builds a Pack from that tag's children. A packSku child creates the Pack from the
 * pack's id resource and its first sku string. The styles and tools children then fill its lists
 * through readSkuList, which resolves each item's sku resource to a string.
 */
package app.store3;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

import app.pack.Pack;

public final class PackParser extends android.support.v4.media.ResourceParser {
    @Override
    public final Object parse(Context context, XmlResourceParser parser) {
        try {
            // Event codes are XmlPullParser's: 1 end of document, 2 start tag, 3 end tag. Only the
            // first pack is read, and null is returned when there is none.
            for (int next = parser.next(); next != 1; next = parser.next()) {
                if (next == 2 && parser.getName().equals("pack")) {
                    return readPack(context, parser);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // A parse or read error is printed and leads to a null result.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Collects strings until the end tag named endTag, adding one entry per item start tag; its
     * sku attribute is read as a string resource id, which is -1 when absent.
     */
    public static ArrayList readSkuList(Context context, XmlResourceParser parser, String endTag)
            throws XmlPullParserException, IOException {
        ArrayList arrayList = new ArrayList();
        for (int next = parser.next(); next != 3 || !parser.getName().equals(endTag); next = parser.next()) {
            if (next == 2 && parser.getName().equals("item")) {
                arrayList.add(context.getResources().getString(parser.getAttributeResourceValue(null, "sku", -1)));
            }
        }
        return arrayList;
    }

    public static Pack readPack(Context context, XmlResourceParser parser) throws XmlPullParserException, IOException {
        Pack pack = null;
        // Fails unless the parser sits on a pack start tag.
        parser.require(2, null, "pack");
        int attributeResourceValue = parser.getAttributeResourceValue(null, "id", -1);
        for (int next = parser.next(); next != 3 || !parser.getName().equals("pack"); next = parser.next()) {
            if (next == 2) {
                String name = parser.getName();
                name.getClass();
                // 65535 marks a tag name that matches none of the three cases, so the second
                // switch ignores it.
                char tagIndex = 65535;
                // Each hash case confirms the name with equals, giving 0 for styles, 1 for packSku
                // and 2 for tools.
                switch (name.hashCode()) {
                    case -891774750:
                        if (!name.equals("styles")) {
                            break;
                        } else {
                            tagIndex = 0;
                            break;
                        }
                    case -807075772:
                        if (!name.equals("packSku")) {
                            break;
                        } else {
                            tagIndex = 1;
                            break;
                        }
                    case 110545371:
                        if (!name.equals("tools")) {
                            break;
                        } else {
                            tagIndex = 2;
                            break;
                        }
                }
                switch (tagIndex) {
                    // styles and tools write into the Pack, so packSku has to come before them
                    // inside pack.
                    case 0:
                        ArrayList readSkuList = readSkuList(context, parser, "styles");
                        pack.getClass();
                        pack.styles = readSkuList;
                        break;
                    case 1:
                        // Only the first sku under packSku is used; an empty packSku list makes
                        // get(0) throw.
                        String sku = (String) readSkuList(context, parser, "packSku").get(0);
                        pack = new Pack(attributeResourceValue, sku);
                        break;
                    case 2:
                        ArrayList readSkuList2 = readSkuList(context, parser, "tools");
                        pack.getClass();
                        pack.tools = readSkuList2;
                        break;
                }
            }
        }
        // Null when the pack has no packSku child.
        return pack;
    }
}
