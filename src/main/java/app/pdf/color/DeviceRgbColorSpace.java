package app.pdf.color;

import app.pdf.cos.PdfName;

public final class DeviceRgbColorSpace extends NamedColorSpace {
    public static final DeviceRgbColorSpace INSTANCE = new DeviceRgbColorSpace();
    /**
     * Black; built from this, so each instance's default points back to that same instance.
     */
    public final PdColor defaultColor = new PdColor(new float[]{0.0f, 0.0f, 0.0f}, this);

    @Override
    public final String getName() {
        return PdfName.DEVICE_RGB.name;
    }

    @Override
    public final int getComponentCount() {
        return 3;
    }
}
