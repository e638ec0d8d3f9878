/*
 * Abstract base for PDF color spaces: each subclass supplies its name and the number of components
 * in one color.
 */
package app.pdf.color;

import com.tom_roush.pdfbox.pdmodel.common.COSObjectable;

public abstract class ColorSpace implements COSObjectable {
    public abstract int getComponentCount();

    public abstract String getName();
}
