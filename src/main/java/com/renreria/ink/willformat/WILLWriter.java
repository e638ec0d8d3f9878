/*
 * Packs a WillDocument into a .will zip at outputFile. Generated parts (content types, properties,
 * paints) are first written to a "package" staging folder under the document's working folder,
 * then copied into the zip; section SVGs and .rels files are built in memory. Entries go in a
 * fixed order: content types, core and extended properties, paints, then for each section its
 * media files, SVG and section relationships, and last the root relationships. rootRels collects a
 * row for every top-level part along the way, so it can only be serialized at the end. Each node's
 * relId is set before its section is serialized.
 */
package com.renreria.ink.willformat;

import com.renreria.ink.serialization.BrushData;
import com.renreria.ink.serialization.BrushEncoder;
import com.renreria.ink.willformat.xml.XMLParseException;
import com.renreria.ink.willformat.xml.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a {@link WillDocument} as a <i>.will</i> package (a zip of parts with relationships),
 * the form {@link WILLReader} reads.
 */
public class WILLWriter {

    /**
     * Target zip; FileOutputStream without append truncates it on every write.
     */
    private final File outputFile;

    public WILLWriter(File outputFile) {
        this.outputFile = outputFile;
    }

    public void write(WillDocument document) throws IOException, WILLFormatException {
        // Staging is cleared and recreated here, and deleted again in finally.
        File staging = new File(document.getWorkingFolder(), "package");
        FileUtils.deleteRecursive(staging, true);
        staging.mkdirs();
        // Opened before the try, so a failure to open the output is thrown as it is, without being
        // wrapped.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(outputFile));
        try {
            File contentTypes = new File(staging, Format.CONTENT_TYPES_XML);
            // Built only from the target file, not from the document, so it is the same for every
            // package.
            ContentTypesResolver.createAllContentTypesXML(contentTypes);
            putFile(zip, Format.CONTENT_TYPES_XML, contentTypes);

            // Rows are {target, type} with no id, so relationships() numbers them by position:
            // with core, app, paints and one section they get rId1 to rId4.
            ArrayList<String[]> rootRels = new ArrayList<String[]>();
            if (document.getCoreProperties() != null) {
                File core = new File(staging, "core.xml");
                document.getCoreProperties().saveToFile(core);
                putFile(zip, entryName(Format.CORE_PROPERTIES_FILEPATH), core);
                rootRels.add(new String[]{Format.CORE_PROPERTIES_FILEPATH, Format.REL_TYPE_CORE_PROPERTIES});
            }
            if (document.getExtendedProperties() != null) {
                File app = new File(staging, "app.xml");
                document.getExtendedProperties().saveToFile(app);
                putFile(zip, entryName(Format.EXTENDED_PROPERTIES_FILEPATH), app);
                rootRels.add(new String[]{Format.EXTENDED_PROPERTIES_FILEPATH, Format.REL_TYPE_EXTENDED_PROPERTIES});
            }
            ArrayList<BrushData> brushes = document.getBrushesData();
            // A paints part is written only for a non-null, non-empty brush list; all brushes go
            // through one encoder, and only its first getEncodedDataSizeInBytes bytes are saved.
            if (brushes != null && !brushes.isEmpty()) {
                BrushEncoder encoder = new BrushEncoder();
                for (BrushData brush : brushes) {
                    encoder.encodeBrush(brush);
                }
                File paints = new File(staging, "paints.protobuf");
                FileUtils.saveFile(paints, encoder.getEncodedData(), 0, encoder.getEncodedDataSizeInBytes());
                putFile(zip, entryName(Format.PAINTS_FILEPATH), paints);
                rootRels.add(new String[]{Format.PAINTS_FILEPATH, Format.REL_TYPE_PAINTS});
            }
            // Shared by all sections, so media names are unique across the package even when two
            // sources have the same file name, e.g. 0_a.png and 1_a.png.
            int media = 0;
            for (int s = 0; s < document.getSections().size(); s++) {
                Section section = document.getSections().get(s);
                String sectionPath = "/" + Format.SECTIONS_FOLDER + "/section" + s + ".svg";
                ArrayList<String[]> sectionRels = new ArrayList<String[]>();
                ArrayList<BaseNode> nodes = section.findChildrenRecursivly(-1);
                // The background goes first so that, if it has data, it gets rId1 in its section.
                if (section.backgroundImage != null) {
                    nodes.add(0, section.backgroundImage);
                }
                for (BaseNode node : nodes) {
                    WillDocument.DataSource source = node.getDataSource();
                    // Nodes without data get no media entry and no relationship.
                    if (source == null) {
                        continue;
                    }
                    // Ids count only nodes with data: for [background with data, group without,
                    // paths with data] the ids are rId1 and rId2.
                    String relId = "rId" + (sectionRels.size() + 1);
                    String target = "/" + Format.MEDIA_FOLDER + "/" + (media++) + "_" + source.file.getName();
                    node.setRelId(relId);
                    putFile(zip, entryName(target), source.file);
                    // The id is stored as the third element so relationships() writes it as is;
                    // nodes that are not Paths get the image type.
                    sectionRels.add(new String[]{target, node instanceof Paths ? Format.REL_TYPE_PATHS : Format.REL_TYPE_IMAGE, relId});
                }
                ByteArrayOutputStream svg = new ByteArrayOutputStream();
                // Serialized after the loop above, once every node with data has its relId.
                section.serialize(svg);
                putBytes(zip, entryName(sectionPath), svg.toByteArray());
                // Built without entryName, starting from the folder name with no leading slash,
                // e.g. <sections>/<rels>/section0.svg<ext>.
                putBytes(zip, Format.SECTIONS_FOLDER + "/" + Format.RELS_FOLDER + "/section" + s + ".svg" + Format.RELS_EXT,
                        relationships(sectionRels));
                rootRels.add(new String[]{sectionPath, Format.REL_TYPE_SECTION});
            }
            // Written last because rootRels is complete only after all sections.
            putBytes(zip, entryName(Format.ROOT_RELS_FILE), relationships(rootRels));
        } catch (XMLParseException e) {
            // XML errors become format errors that keep only the message.
            throw new WILLFormatException(e.getMessage());
        } catch (Exception e) {
            // IO and format errors pass through unchanged; anything else is wrapped.
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            if (e instanceof WILLFormatException) {
                throw (WILLFormatException) e;
            }
            throw new WILLFormatException(e);
        } finally {
            // Runs on success and failure; the output file is closed but not deleted.
            zip.close();
            FileUtils.deleteRecursive(staging, true);
        }
    }

    /**
     * Turns a part path into a zip entry name: platform separators become '/' and one leading
     * slash is dropped, e.g. "/x/y.png" gives "x/y.png".
     */
    private static String entryName(String path) {
        String name = path.replace(File.separatorChar, '/');
        return name.startsWith("/") ? name.substring(1) : name;
    }

    /** A .rels file; each row is target, type and, optionally, the id. */
    private static byte[] relationships(ArrayList<String[]> rels) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement(Format.TAG_RELATIONSHIPS);
        doc.appendChild(root);
        // The relationships namespace is set as an attribute on the root element.
        XMLUtils.setAttributeValue(doc, root, Format.NS_XMLNS, Format.NS_RELATIONSHIPS);
        for (int i = 0; i < rels.size(); i++) {
            String[] rel = rels.get(i);
            Element element = doc.createElement(Format.TAG_RELATIONSHIP);
            // An id from the row wins; otherwise the position is used, starting at rId1.
            XMLUtils.setAttributeValue(doc, element, Format.ATTR_ID, rel.length > 2 ? rel[2] : "rId" + (i + 1));
            // Only separators are normalized; unlike entryName, the leading slash stays in Target.
            XMLUtils.setAttributeValue(doc, element, Format.ATTR_TARGET, rel[0].replace(File.separatorChar, '/'));
            XMLUtils.setAttributeValue(doc, element, Format.ATTR_TYPE, rel[1]);
            root.appendChild(element);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLUtils.serializeNode(out, doc);
        return out.toByteArray();
    }

    /**
     * Streams the file into a new entry; the input is closed even if the copy throws.
     */
    private static void putFile(ZipOutputStream zip, String name, File file) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        InputStream in = new FileInputStream(file);
        try {
            FileUtils.copy(in, zip);
        } finally {
            in.close();
        }
        zip.closeEntry();
    }

    /**
     * Writes an in-memory part as a single entry.
     */
    private static void putBytes(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }
}
