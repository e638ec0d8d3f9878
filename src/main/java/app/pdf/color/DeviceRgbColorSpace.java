/*
 * Singleton RGB color space with three components per color, named by PDFBox's DeviceRGB constant;
 * defaultColor is black, with all three components at zero.
 */
package app.pdf.color;

import com.tom_roush.pdfbox.cos.COSName;

public final class DeviceRgbColorSpace extends NamedColorSpace {
    public static final DeviceRgbColorSpace INSTANCE = new DeviceRgbColorSpace();
    public final PdColor defaultColor = new PdColor(new float[]{0.0f, 0.0f, 0.0f}, this);

    @Override
    public final String getName() {
        return COSName.DEVICERGB.getName();
    }

    @Override
    public final int getComponentCount() {
        return 3;
    }
}
