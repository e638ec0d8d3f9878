package app.pdf.color;

import app.pdf.cos.PdfName;

public final class DeviceGrayColorSpace extends NamedColorSpace {
    /**
     * Shared instance; colors in this space hold exactly one component.
     */
    public static final DeviceGrayColorSpace INSTANCE = new DeviceGrayColorSpace();

    @Override
    public final String getName() {
        return PdfName.DEVICE_GRAY.name;
    }

    @Override
    public final int getComponentCount() {
        return 1;
    }
}
