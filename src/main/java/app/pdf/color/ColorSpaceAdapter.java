/*
 * Wraps a COS array so it can be passed where a COSObjectable is expected; getCOSObject returns
 * that same array instance.
 */
package app.pdf.color;

import com.tom_roush.pdfbox.cos.COSArray;
import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.pdmodel.common.COSObjectable;

public final class ColorSpaceAdapter implements COSObjectable {
    public final COSArray cosArray;

    public ColorSpaceAdapter(COSArray cosArray) {
        this.cosArray = cosArray;
    }

    @Override
    public final COSBase getCOSObject() {
        return this.cosArray;
    }
}
