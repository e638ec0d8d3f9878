package com.renreria.ink.willformat;

import com.renreria.ink.utils.Logger;
import com.renreria.ink.willformat.xml.XMLParseException;
import com.renreria.ink.willformat.xml.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Used to read a WILL file, parse it into {@link WillDocument} class and provide read-only access to its individual
 * parts.
 */
public class WILLReader {

    private static final Logger logger = new Logger(WILLReader.class);

    /** The {@link WillDocumentFactory} used to create the {@link WillDocument} */
    private WillDocumentFactory factory;
    /** Optional file input. */
    private File willFile;
    /** Optional input stream. */
    private InputStream inputStream;

    /**
     * Constructor that accepts both, document factory and the <i>.will</i> file that should be read.
     * <p>
     *
     * @param factory
     *            the {@link WillDocumentFactory} instance that will be used to create the document instance during the
     *            read process.
     * @param willFile
     *            the <i>.will</i> file that should be read.
     */
    public WILLReader(WillDocumentFactory factory, File willFile) {
        this.factory = factory;
        this.willFile = willFile;
    }

    /**
     * Constructor that accepts both, document factory and an {@link InputStream} instance that contains desired .will
     * file.
     * <p>
     * 
     * @param factory
     *            the {@link WillDocumentFactory} instance that will be used to create the document instance during the
     *            read process.
     * @param inputStream
     *            the {@link InputStream} instance that contains the desired .will file.
     */
    public WILLReader(WillDocumentFactory factory, InputStream inputStream) {
        this.factory = factory;
        this.inputStream = inputStream;
    }

    /**
     * Representation of the parts stored as
     * <p>
     *
     * @param targetPart
     *            the {@link Part} instance to create nested parts in.
     * @param relXmlFile
     *            the file containing the <i>.rels</i> file that holds the requested part information.
     * @throws ParserConfigurationException
     *             thrown if there is a serious configuration error when creating new instances of
     *             {@link javax.xml.parsers.DocumentBuilder}.
     * @throws SAXException
     *             thrown if an error was detected when reading the input XML file.
     * @throws IOException
     *             thrown if there was an I/O error when reading the <i>.rels</i> file.
     * @throws WILLFormatException
     *             thrown if the parsed parts are not valid.
     */
    private static File resolveEntryFile(File workingFolder, ZipEntry ze) throws IOException, WILLFormatException {
        String basePath = workingFolder.getCanonicalPath();
        File entryFile = new File(workingFolder + File.separator + ze.getName().toString());
        String entryPath = entryFile.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!entryPath.equals(basePath) && !entryPath.startsWith(prefix)) {
            throw new WILLFormatException("Invalid entry name: " + ze.getName());
        }
        return entryFile;
    }

    private void loadRelsXML(Part targetPart, File relXmlFile)
            throws ParserConfigurationException, SAXException, IOException, WILLFormatException {
        Document parse = XMLUtils.getDOM(relXmlFile);
        NodeList relationshipNodes = parse.getElementsByTagName("Relationship");
        for (int i = 0; i < relationshipNodes.getLength(); i++) {
            Node child = relationshipNodes.item(i);
            Part part = new Part(XMLUtils.getAttributeAsString(child, "Id"),
                    XMLUtils.getAttributeAsString(child, "Target"), XMLUtils.getAttributeAsString(child, "Type"));
            part.validateDefinition();
            targetPart.addPart(part);

            part.validateContentType();
        }
    }

    /**
     * Reads the <i>.will</i> file.
     * <p>
     *
     * @return the {@link WillDocument} instance representation of the read <i>.will</i> file.
     * @throws FileNotFoundException
     *             thrown if the requested <i>.will</i> file is not found.
     * @throws WILLFormatException
     *             thrown if the read document is in any way malformed.
     */
    public WillDocument read() throws WILLFormatException, FileNotFoundException {

        WillDocument newWillDocument = factory.newDocument();

        boolean willFileInput = false;

        try {
            ZipInputStream zis;
            if (willFile != null) {
                willFileInput = true;
                zis = new ZipInputStream(new FileInputStream(willFile));
            } else {
                zis = new ZipInputStream(inputStream);
            }
            try {

            /** Delete contents of the working folder */
            FileUtils.deleteRecursive(newWillDocument.getWorkingFolder(), false);

            ZipEntry ze;

            while ((ze = zis.getNextEntry()) != null) {

                File newFile = resolveEntryFile(newWillDocument.getWorkingFolder(), ze);
                if (ze.isDirectory()) {
                    newFile.mkdirs();
                } else {
                    if ((newFile.getParentFile() != null) && (!newFile.getParentFile().exists())) {
                        newFile.getParentFile().mkdirs();
                    }
                }
                if (!ze.isDirectory()) {
                    FileOutputStream fos = new FileOutputStream(newFile);
                    try {
                    byte[] buffer = new byte[16 * 1024];
                    int len;
                    while ((len = zis.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    } finally {
                        fos.close();
                    }
                }
            }

            } finally {
                if (willFileInput)
                    zis.close();
            }

            String workingFolderPath = newWillDocument.getWorkingFolder().getCanonicalPath();

            /** Resolve content types. */
            String contentTypesFileName = "[Content_Types].xml";
            ContentTypesResolver ctResolver = ContentTypesResolver
                    .createFromFile(new File(workingFolderPath + File.separator + contentTypesFileName));

            /** Start with the root rels */
            File relFile = new File(workingFolderPath + Format.ROOT_RELS_FILE);
            Part rootPart = new Part(ctResolver);
            loadRelsXML(rootPart, relFile);

            /** Implicit relationship to the core properties part from the package root */
            for (Part part : rootPart.getRelationships()) {

                /** CORE PROPERTIES */
                if ("http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties"
                        .equals(part.type)) {
                    CoreProperties coreProps = CoreProperties
                            .createFromFile(new File(workingFolderPath + part.target));
                    newWillDocument.setCoreProperties(coreProps);
                }
                /** EXTENDED PROPERTIES */
                else if ("http://schemas.willfileformat.org/2015/relationships/extended-properties"
                        .equals(part.type)) {
                    ExtendedProperties extProps = ExtendedProperties.createFromFile(
                            new File(workingFolderPath + part.target));
                    newWillDocument.setExtendedProperties(extProps);
                }
                /** SECTIONS */
                else if ("http://schemas.willfileformat.org/2015/relationships/section".equals(part.type)) {
                    File ink = new File(workingFolderPath + part.target);
                    if (!ink.exists())
                        throw new WILLFormatException("Section file not found.");

                    File inkRelsXML = new File(
                            ink.getParentFile().getCanonicalPath() + File.separator + "_rels" + File.separator
                                    + ink.getName() + ".rels");
                    if (!inkRelsXML.exists())
                        throw new WILLFormatException("Section rels file not found.");

                    loadRelsXML(part, inkRelsXML);
                    Section section = newWillDocument.createSection(XMLUtils.getDOM(ink), part.getRelationships());
                    part.setPartContent(section);

                    /**
                     * Resolve View targets. The only supported target is the Group element.
                     */
                    ArrayList<BaseNode> viewChildren = section.findChildren(8);

                    for (BaseNode baseNode : viewChildren) {
                        View view = (View) baseNode;

                        /** Resolve reference to viewTarget Group element. */
                        ArrayList<BaseNode> references = section.findChildrenById(view.viewTargetId);
                        if (references.size() == 1) {
                            BaseNode baseNodeGroup = references.get(0);
                            if (baseNodeGroup.getType() != 2) {
                                throw new WILLFormatException(
                                        "The only currently supported view target is the group element.");
                            }
                            view.viewTarget = (Group) baseNodeGroup;
                        }

                    }

                    newWillDocument.addSection(section);
                }
                /** PAINTS RESOURCES */
                else if ("http://schemas.willfileformat.org/2015/relationships/style/paints".equals(part.type)) {
                    /** Create paints from file */
                    File paintsFile = new File(workingFolderPath + part.target);

                    if (!(ContentType
                            .getContentTypeByFileName(paintsFile.getCanonicalPath()) == ContentType.WILL_PAINTS)) {
                        throw new WILLFormatException(
                                "Invalid paints file. The expected content type couldn't be resolved from its filename: "
                                        + paintsFile.getCanonicalPath());
                    }
                    newWillDocument.setBrushes(paintsFile);
                }
                /** Unsupported parts are ignored. */
            }
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new WILLFormatException(e);
        } catch (ParserConfigurationException e) {
            throw new WILLFormatException(e);
        } catch (SAXException e) {
            throw new WILLFormatException(e);
        } catch (XMLParseException e) {
            throw new WILLFormatException(e);
        }

        return newWillDocument;
    }

}
