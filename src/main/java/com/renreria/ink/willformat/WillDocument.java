package com.renreria.ink.willformat;

import android.graphics.Bitmap;

import com.renreria.ink.serialization.BrushData;
import com.renreria.ink.serialization.InkPathData;
import com.renreria.ink.willformat.xml.XMLParseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;

import org.w3c.dom.Document;

/**
 * A WILL document: its properties, sections and paints. It is the factory of its nodes, and keeps
 * their data (images, paths) as files in its own working folder until {@link #recycle()}.
 */
public class WillDocument {

    /** A part's data on disk. */
    public static class DataSource {
        public final File file;
        public final ContentType contentType;

        public DataSource(File file, ContentType contentType) {
            this.file = file;
            this.contentType = contentType;
        }
    }

    /** Pixels per document unit: lengths are multiplied by it when read and divided when written. */
    public final float density;
    private final File workingFolder;
    private CoreProperties coreProperties;
    private ExtendedProperties extendedProperties;
    private ArrayList<BrushData> brushesData;
    private final ArrayList<Section> sections = new ArrayList<Section>();

    public WillDocument(float density, File workingFolder) {
        this.density = density;
        this.workingFolder = workingFolder;
        workingFolder.mkdirs();
    }

    public File getWorkingFolder() {
        return workingFolder;
    }

    /** The folder that holds the data of images and paths. */
    public File getMediaFolder() {
        File folder = new File(workingFolder, Format.MEDIA_FOLDER);
        folder.mkdirs();
        return folder;
    }

    public CoreProperties getCoreProperties() {
        return coreProperties;
    }

    public void setCoreProperties(CoreProperties coreProperties) {
        this.coreProperties = coreProperties;
    }

    public ExtendedProperties getExtendedProperties() {
        return extendedProperties;
    }

    public void setExtendedProperties(ExtendedProperties extendedProperties) {
        this.extendedProperties = extendedProperties;
    }

    public ArrayList<BrushData> getBrushesData() {
        return brushesData;
    }

    public void setBrushesData(ArrayList<BrushData> brushesData) {
        this.brushesData = brushesData;
    }

    /** The paints part of a read document: nothing reads its file, so it is not kept. */
    public void setBrushes(File paintsFile) {
    }

    public ArrayList<Section> getSections() {
        return sections;
    }

    public void addSection(Section section) {
        section.setDocument(this);
        sections.add(section);
    }

    public Section createSection() {
        return new Section(this);
    }

    public Section createSection(Document xmlDocument, ArrayList<Part> parts) throws XMLParseException, WILLFormatException {
        return new Section(this, xmlDocument, parts);
    }

    public Group createGroup() {
        return new Group(this);
    }

    public View createView() {
        return new View(this);
    }

    public Paths createPaths(InputStream inputStream) throws IOException, WILLFormatException {
        return new Paths(this, inputStream);
    }

    public Paths createPaths(LinkedList<InkPathData> paths, int inkType) throws IOException, WILLFormatException {
        return new Paths(this, paths, inkType);
    }

    /** An image whose data is the bitmap, compressed as the content type says. */
    public Image createImage(Bitmap bitmap, ContentType contentType) throws IOException {
        File file = File.createTempFile("image", "." + contentType.getExtension(), getMediaFolder());
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(contentType == ContentType.IMAGE_PNG ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        Image image = new Image(this);
        image.setDataSource(new DataSource(file, contentType));
        return image;
    }

    /** An image whose data is copied from the stream. */
    public Image createImage(InputStream inputStream, ContentType contentType) throws IOException {
        File file = File.createTempFile("image", "." + contentType.getExtension(), getMediaFolder());
        FileUtils.createFileFromStream(inputStream, file, false);
        Image image = new Image(this);
        image.setDataSource(new DataSource(file, contentType));
        return image;
    }

    public DataSource createDataSource(LinkedList<InkPathData> paths, int inkType, File file) {
        return new DataSource(file, ContentType.WILL_PATHS);
    }

    public DataSource createDataSource(InputStream inputStream, ContentType contentType, File file) {
        return new DataSource(file, contentType);
    }

    /** Drops the sections and deletes the working folder with all data files. */
    public void recycle() {
        sections.clear();
        FileUtils.deleteRecursive(workingFolder, true);
    }
}
