/*
 * Base for color spaces identified only by a name: the COS object is a PDF name built from
 * getName(), and toString prints that name.
 */
package app.pdf.color;

import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.cos.COSName;

public abstract class NamedColorSpace extends ColorSpace {
    @Override
    public final COSBase getCOSObject() {
        return COSName.getPDFName(getName());
    }

    @Override
    public final String toString() {
        return getName();
    }
}
