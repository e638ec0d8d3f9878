package androidx.navigation.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.graphics.RectF;
import android.os.Environment;

import app.drawing.BufferUtils;
import app.ink.BrushSelection;
import app.ink.StrokeInfo;
import app.storage.PageData;
import app.vector.bpvg.BpvgReader;
import app.vector.bpvg.BpvgReaderV14;
import app.vector.bpvg.BpvgReaderV15;
import app.vector.parser.ParserUtils;

import com.renreria.ink.rasterization.BlendMode;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class that the app's code reaches under this name: static helpers of the app's screens.
 */
public final class AppHelpers {
    private AppHelpers() {
    }

    /**
     * Opens the app's store listing, in the store app when inStoreApp, else in the browser. False
     * when nothing can show it.
     */
    public static boolean openStoreListing(Activity activity, boolean inStoreApp) {
        String page = (inStoreApp ? "market://details?id=" : "https://play.google.com/store/apps/details?id=")
                + activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(page)));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** True when external storage is mounted for reading and writing. */
    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Opens a page's vector graphics file, before the stroke count. */
    private static final int VECTOR_MAGIC = 0x42505647;

    /**
     * The strokes in the page's vector graphics format (little-endian): magic, the scale they were
     * drawn at, bounds, stroke count, then each stroke's attributes and point floats.
     */
    public static ByteBuffer writeVectorGraphics(List<StrokeInfo> strokes, RectF bounds, float scale) {
        int size = 4 * 8;
        for (StrokeInfo stroke : strokes) {
            size += 4 * 16 + 4 * stroke.size;
        }
        ByteBuffer out = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(VECTOR_MAGIC).putFloat(scale);
        RectF box = bounds != null ? bounds : new RectF();
        out.putFloat(box.left).putFloat(box.top).putFloat(box.right).putFloat(box.bottom);
        out.putInt(strokes.size());
        for (StrokeInfo stroke : strokes) {
            out.putFloat(stroke.width).putFloat(stroke.originX).putFloat(stroke.originY);
            out.putInt(stroke.stride).putInt(stroke.color).putInt(stroke.blendMode == null ? -1 : stroke.blendMode.ordinal());
            out.putInt(stroke.startIndex).putInt(stroke.endIndex).putFloat(stroke.startT).putFloat(stroke.endT);
            out.putFloat(stroke.bounds.left).putFloat(stroke.bounds.top).putFloat(stroke.bounds.right).putFloat(stroke.bounds.bottom);
            out.putInt(stroke.size);
            for (int i = 0; i < stroke.size; i++) {
                out.putFloat(stroke.buffer.get(i));
            }
            out.putInt(0);
        }
        out.flip();
        return out;
    }

    /**
     * Reads what writeVectorGraphics wrote. Coordinates and widths are rescaled from the stored
     * scale to scale; box grows to cover the strokes' bounds and becomes the result's bounds.
     */
    public static PageData readVectorGraphics(ByteBuffer data, RectF box, float scale) throws IOException {
        ByteBuffer in = data.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        in.position(0);
        if (in.remaining() < 4 * 7 || in.getInt() != VECTOR_MAGIC) {
            throw new IOException("not a vector graphics file");
        }
        float savedScale = in.getFloat();
        float factor = savedScale > 0f ? scale / savedScale : 1f;
        RectF bounds = new RectF(in.getFloat() * factor, in.getFloat() * factor, in.getFloat() * factor, in.getFloat() * factor);
        int count = in.getInt();
        List<StrokeInfo> strokes = new ArrayList<>(Math.max(0, Math.min(count, in.remaining() / (4 * 16))));
        BlendMode[] modes = BlendMode.values();
        for (int n = 0; n < count; n++) {
            if (in.remaining() < 4 * 16) {
                throw new IOException("truncated vector graphics file");
            }
            StrokeInfo stroke = new StrokeInfo(in.getFloat() * factor, in.getFloat() * factor, in.getFloat() * factor, in.getInt(), in.getInt());
            int mode = in.getInt();
            stroke.blendMode = mode >= 0 && mode < modes.length ? modes[mode] : null;
            stroke.startIndex = in.getInt();
            stroke.endIndex = in.getInt();
            stroke.startT = in.getFloat();
            stroke.endT = in.getFloat();
            stroke.bounds.set(in.getFloat() * factor, in.getFloat() * factor, in.getFloat() * factor, in.getFloat() * factor);
            int size = in.getInt();
            if (size < 0 || (long) size * 4 + 4 > in.remaining()) {
                throw new IOException("truncated vector graphics file");
            }
            FloatBuffer points = BufferUtils.allocateFloatBuffer(size);
            int stride = Math.max(1, stroke.stride);
            for (int i = 0; i < size; i++) {
                // x, y and the width of each point scale; further components (alpha) do not
                int component = i % stride;
                float value = in.getFloat();
                points.put(component < 3 ? value * factor : value);
            }
            points.position(0);
            stroke.buffer = points;
            stroke.size = size;
            in.getInt();
            strokes.add(stroke);
        }
        if (box != null) {
            box.union(bounds);
            bounds = box;
        }
        return new PageData(strokes, bounds);
    }

    /**
     * Reads an older bpvg file, whose first line names its version, into strokes of points
     * (x, y, width) centred in box; the shapes take the colour stored with them.
     */
    public static PageData readBpvg(FileInputStream stream, RectF box, float scale, BrushSelection brushes) throws IOException {
        StringBuilder tag = new StringBuilder();
        int c;
        while ((c = stream.read()) >= 0 && tag.length() < 32) {
            tag.append((char) c);
            if (tag.toString().endsWith(ParserUtils.TAG_SUFFIX)) {
                break;
            }
        }
        String version = tag.toString();
        BpvgReader reader;
        if (version.equals(BpvgReaderV15.VERSION_TAG3)) {
            reader = new BpvgReaderV15(stream, scale, box);
        } else if (version.equals(BpvgReaderV14.VERSION_TAG2)) {
            reader = new BpvgReaderV14(stream, scale, box);
        } else if (version.equals(BpvgReader.VERSION_TAG)) {
            reader = new BpvgReader(stream, scale, box);
        } else {
            throw new IOException("unknown vector graphics version " + version.trim());
        }
        List<StrokeInfo> strokes = new ArrayList<>();
        if (reader.readHeader()) {
            while (reader.readNextShape()) {
                StrokeInfo stroke = new StrokeInfo(Float.NaN, 0f, 0f, reader.segmentKind, reader.argbColor);
                stroke.buffer = reader.buffer;
                stroke.size = reader.pointCount * reader.segmentKind;
                stroke.startIndex = 0;
                // drawn as the renderer draws a stroke: with the solid colour brush (key -1, see
                // SolidColorBrushSpec) in the normal blend mode
                stroke.endIndex = -1;
                stroke.blendMode = BlendMode.BLENDMODE_NORMAL;
                for (int p = 0; p < reader.pointCount; p++) {
                    float x = reader.buffer.get(p * reader.segmentKind);
                    float y = reader.buffer.get(p * reader.segmentKind + 1);
                    if (p == 0) {
                        stroke.bounds.set(x, y, x, y);
                    } else {
                        stroke.bounds.union(x, y);
                    }
                }
                strokes.add(stroke);
            }
        }
        return new PageData(strokes, reader.bounds != null ? reader.bounds : box);
    }
}
