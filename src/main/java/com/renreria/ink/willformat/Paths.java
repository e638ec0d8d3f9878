/*
 * Keeps a set of ink strokes as a binary file in the document's media folder, linked to this node
 * through a data source. setInkPaths scales each stroke by document.density, encodes every stroke
 * with InkEncoder and saves the bytes to a temp file. getInkPaths does the reverse: it loads that
 * file, decodes the strokes one by one and divides by density to get pixels again. setInputStream
 * instead copies a ready-made stream into a temp file. The "r:id" attribute carries the relation
 * id when the node is parsed or serialized.
 */
package com.renreria.ink.willformat;

import com.renreria.ink.path.PathUtils;
import com.renreria.ink.serialization.InkDecoder;
import com.renreria.ink.serialization.InkEncoder;
import com.renreria.ink.serialization.InkPathData;
import com.renreria.ink.utils.Logger;
import com.renreria.ink.utils.Utils;
import com.renreria.ink.willformat.xml.XMLAttributeValue;
import com.renreria.ink.willformat.xml.XMLParseException;
import com.renreria.ink.willformat.xml.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Paths extends Group {
	
	private final static Logger logger = new Logger(Paths.class);
	
	public Paths(WillDocument document) {
		super(document);
	}
	
	public Paths(WillDocument document, Node xmlNode) throws XMLParseException {
		super(document,xmlNode);
	}

	public Paths(WillDocument document, LinkedList<InkPathData> inPaths, int inkType) throws IOException, WILLFormatException {
		super(document);
		setInkPaths(inPaths,inkType);
		
	}

	public Paths(WillDocument document, InputStream inputStream) throws IOException, WILLFormatException  {
		super(document);
		setInputStream(inputStream, ContentType.WILL_PATHS);
	}

	/**
	 * The temp file is created even for a null or empty list. That way the data source always
	 * names a file that exists.
	 */
	private void setInkPaths(LinkedList<InkPathData> inPaths, int inkType) throws IOException {
		File tempFile = File.createTempFile("strokes", "." + ContentType.WILL_PATHS.getExtension(),
				document.getMediaFolder());
		
		if((inPaths!=null)&&(inPaths.size()>0)){
			InkEncoder inkEncoder = new InkEncoder();
			FloatBuffer scaledPathPositionBuffer = null;
			for(InkPathData p:inPaths){

				// One native buffer is reused for every stroke and sized to this stroke's
				// capacity. Copying into it means scaling never touches the caller's point data.
				scaledPathPositionBuffer = Utils.reallocNativeFloatBuffer(scaledPathPositionBuffer, p.getPoints().capacity());
				Utils.copyFloatBuffer(p.getPoints(), scaledPathPositionBuffer, 0, 0, p.getPoints().capacity());
				// Copies the source buffer's position so that encoding starts at the same point as
				// the caller's data.
				scaledPathPositionBuffer.position(p.getPoints().position());
				PathUtils.scalePath(scaledPathPositionBuffer, document.density, p.getSize(), p.getStride(), p.getWidth());
				float w = p.getWidth();
				// A NaN width means the stroke has no width and is written as is. A real width is
				// scaled like the points: width 2 at density 1.5 is stored as 3.
				if(!Float.isNaN(w)){
					w*=document.density;
				}
				inkEncoder.encodePath(inkType, scaledPathPositionBuffer, p.getSize(), p.getStride(), w, p.getColor(), p.getTs(), p.getTf(), p.getBlendMode(), p.getPaintIndex(), p.getRandomSeed(), p.hasRandomSeed());
			}
			ByteBuffer encodedData = inkEncoder.getEncodedData();
		    int encodedDataLength = inkEncoder.getEncodedDataSizeInBytes();
		    FileUtils.saveFile(tempFile, encodedData, 0, encodedDataLength);
		}else{
			// A null or empty list gives a zero-byte file.
			FileUtils.saveFile(tempFile, ByteBuffer.allocate(0), 0, 0);
		}
	    setDataSource(document.createDataSource(inPaths,inkType,tempFile));
		
	}

	public LinkedList<InkPathData> getInkPaths() throws WILLFormatException {
		LinkedList<InkPathData> result = new LinkedList<InkPathData>();
		InkDecoder inkDecoder;

		ByteBuffer bb = null;
		try {
			bb = FileUtils.loadFile(this.getDataSource().file);
		} catch (IOException e) {
			throw new WILLFormatException(e);
		}
		// The decoder reads the whole loaded file, up to the buffer's limit.
		inkDecoder = new InkDecoder(bb, bb.limit());

		FloatBuffer positionsBuffer = null;
		while (inkDecoder.decodeNextPath()) {
			// Each stroke gets its own new native buffer, so the returned InkPathData objects do
			// not share point storage.
			positionsBuffer = Utils.createNativeFloatBuffer(inkDecoder.getDecodedPathData(), 0, inkDecoder.getDecodedPathSize());
			InkPathData inkPathData = new InkPathData(
					positionsBuffer, 
					inkDecoder.getDecodedPathSize(), 
					inkDecoder.getDecodedPathStride(), 
					inkDecoder.getDecodedPathWidth(), 
					inkDecoder.getDecodedPathIntColor(), 
	                inkDecoder.getDecodedPathTs(), 
	                inkDecoder.getDecodedPathTf(), 
	                inkDecoder.getDecodedBlendMode(),
	                inkDecoder.getDecodedPaintIndex(),
	                inkDecoder.getDecodedRandomSeed(),
	                inkDecoder.getDecodedHasRandomSeed());
			//scale to pixels
			PathUtils.scalePath(inkPathData.getPoints(),1f/document.density,inkPathData.getSize(),inkPathData.getStride(),inkPathData.getWidth());
			
			// Undoes the write-side scaling: a stored width of 3 at density 1.5 comes back as 2. A
			// NaN width is left unchanged.
			float w = inkPathData.getWidth();
			if(!Float.isNaN(w)){
				w/=document.density;
				inkPathData.setWidth(w);
			}
			
			result.add(inkPathData);
		}

		return result;
	}
	
	public InputStream getInputStream() throws IOException {
		// Returns null instead of throwing when the backing file is missing.
		if(FileUtils.fileExists(this.getDataSource().file)){
			return new FileInputStream(this.getDataSource().file);
		}else{
			return null;
		}
	}
	
	@Override
	public int getType() {
		return 6;
	}
	
	@Override
	public void parseNodeProperties(Node resourceNode, ArrayList<Part> parts) throws XMLParseException, WILLFormatException {
		super.parseNodeProperties(resourceNode, parts);
		XMLAttributeValue relId = XMLUtils.getAttributeValue(resourceNode, "r:id", 1, 1, document.density);
		// If the attribute is missing, the relation id stays as it was.
		if (relId != null) {
			this.setRelId(relId.strValue);
		}
	}
	
	@Override
	public void setNodeProperties(Document doc, Node resourceNode) throws XMLParseException {
		super.setNodeProperties(doc, resourceNode);
		XMLUtils.setAttributeValue(doc, (Element) resourceNode, "r:id", this.getRelId());
		
	}

	public void setInputStream(InputStream inputStream, ContentType contentType) throws IOException {
		// contentType only picks the file extension; the stream is copied into the file before the
		// data source is built.
		File tempFile = File.createTempFile("image", "." + contentType.getExtension(), document.getMediaFolder());
		FileUtils.createFileFromStream(inputStream, tempFile,false);
		setDataSource(document.createDataSource(inputStream,contentType,tempFile));
	}

}
