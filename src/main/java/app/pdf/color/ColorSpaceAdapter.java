package app.pdf.color;

import app.pdf.cos.CosArray;
import app.pdf.cos.CosBase;
import app.pdf.model.HasCosObject;

public final class ColorSpaceAdapter implements HasCosObject {
    public final CosArray cosArray;

    public ColorSpaceAdapter(CosArray cosArray) {
        this.cosArray = cosArray;
    }

    @Override
    public final CosBase getCosObject() {
        // Returns the wrapped array itself, so changes to it show through here.
        return this.cosArray;
    }
}
