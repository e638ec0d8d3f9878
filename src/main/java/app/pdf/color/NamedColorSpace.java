package app.pdf.color;

import app.pdf.cos.CosBase;
import app.pdf.cos.PdfName;

public abstract class NamedColorSpace extends ColorSpace {
    /**
     * The COS form is just a name built from getName().
     */
    @Override
    public final CosBase getCosObject() {
        return PdfName.of(getName());
    }

    @Override
    public final String toString() {
        return getName();
    }
}
