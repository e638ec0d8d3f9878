/*
 * Singleton gray color space with one component per color, named by PDFBox's DeviceGray constant;
 * its COS form comes from NamedColorSpace.
 */
package app.pdf.color;

import com.tom_roush.pdfbox.cos.COSName;

public final class DeviceGrayColorSpace extends NamedColorSpace {
    public static final DeviceGrayColorSpace INSTANCE = new DeviceGrayColorSpace();

    @Override
    public final String getName() {
        return COSName.DEVICEGRAY.getName();
    }

    @Override
    public final int getComponentCount() {
        return 1;
    }
}
