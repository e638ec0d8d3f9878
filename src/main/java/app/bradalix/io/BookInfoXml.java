/*
 * Reads and writes the info.xml manifest that describes a notebook: its book attributes, its pages
 * and each page's image layer. readBookInfo only scans book attributes and two legacy flags into a
 * Bundle. parseBook builds a full Notebook and records in the ImportManifest which page and image
 * files each parsed object refers to. writeInfo goes the other way, serializing a Notebook and
 * filling a map from archive paths to local files. Image positions are multiplied by the
 * notebook's device scale on read and divided by the scaler's density on write.
 */
package app.bradalix.io;

import android.content.Context;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Xml;

import app.device.CancellationUtils;
import app.device.LayerScaler;
import app.ink.ImageItem;
import app.ink.Notebook;
import app.ink.NotebookFactory;
import app.ink.Page;
import app.storage.PathResolver;
import observable.FlagUtils;
import observable.ObservableArrayList;

import app.bradalix.io.BookImportTask.ImportManifest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public final class BookInfoXml {
	
	/**
	 * Supplies the density and default page center used by writeBookXml; it starts null and must
	 * be assigned before any page is written.
	 */
	public LayerScaler scaler = null;
	
	// Helper method to provide default values
	public static String valueOrZero(String value) {
		// Null and empty attribute values become "0", so numeric parses yield zero and yes/no
		// checks compare false instead of failing.
		return (value == null || value.equals("")) ? "0" : value;
	}
	
	// Parse the info.xml to retrieve the info of the nb 
	public static Bundle readBookInfo(File infoFile) throws XmlPullParserException, IOException, InterruptedException {
    	// The stream is closed in the finally block whatever the parse outcome; close errors are
    	// swallowed so they never replace the result or a parse exception.
    	InputStream xmlStream = new FileInputStream(infoFile);
    	Bundle info = new Bundle();
		try  {
			XmlPullParser xmlParser = XmlPullParserFactory.newInstance().newPullParser();
			xmlParser.setInput(xmlStream, "UTF-8");
			// Only the flag scan runs here, so the Bundle holds book attributes plus
			// book.hasLastViewedPage and book.hasLegacyDrawings when found.
			scanLegacyFlags(xmlParser, info);
		}
		finally {
			try {
				xmlStream.close();
			}
			catch(Exception ex) {}
		}
		
		return info;
	}

	/**
	 * Walks the whole document once, building pages and images, and records in the manifest each
	 * page's file names and each image's asset path for the caller to resolve.
	 */
	public static Notebook parseBook(Context context, File infoFile, ImportManifest manifest) 
			throws XmlPullParserException, IOException, InterruptedException {
		Notebook book = new Notebook();
    	// readImageAttributes multiplies image positions and scales by this device scale.
    	book.scale = NotebookFactory.getScaleForDevice(context);
		XmlPullParser xmlParser = XmlPullParserFactory.newInstance().newPullParser();
		FileReader infoReader = new FileReader(infoFile);
		try {
		xmlParser.setInput(infoReader);
		
		int event = xmlParser.getEventType();
		
		// Starts at Float.MAX_VALUE so that, when the book tag has no version attribute, the
		// legacy bare-image branches below never match; only an explicit version below 7 enables
		// them.
		float version = Float.MAX_VALUE;
		Bundle bookInfo = new Bundle();
		Page currentPage = null;
		ImageItem currentImage = null;
		
		while(event != XmlPullParser.END_DOCUMENT) {
			// Checked on every event so an interrupted worker thread stops parsing with
			// InterruptedException.
			CancellationUtils.checkInterrupted();
			
			String name = xmlParser.getName();

			switch(event) {
			case XmlPullParser.START_TAG:
				if(name.equalsIgnoreCase("book")) {
					readBookAttributes(xmlParser, bookInfo);
					// The manifest shares this Bundle, so callers see the same attributes
					// readBookAttributes stored.
					manifest.infoBundle = bookInfo;
					version = bookInfo.getFloat("book.version", version);
				} else if(name.equalsIgnoreCase("page")) {
					currentPage = new Page(book);
					
					boolean isLastViewedPage = false;
					int attCount = xmlParser.getAttributeCount();
					// Index 0 holds the page image path and index 1 the vectors path; an absent
					// attribute leaves its slot null.
					String[] filenames = new String[2];
					for(int i = 0; i < attCount; ++i) {
						CancellationUtils.checkInterrupted();
						
						String attrName = xmlParser.getAttributeName(i);
						if(attrName.equalsIgnoreCase("number")) {
							currentPage.number = Integer.valueOf(valueOrZero(xmlParser.getAttributeValue(i)));
						} else if(attrName.equalsIgnoreCase("bookmarked")) {
							boolean bookmarked = valueOrZero(xmlParser.getAttributeValue(i)).equalsIgnoreCase("yes");
							// The bookmark state is folded into the layout flags under mask 1, the
							// same mask writeBookXml tests with hasFlag.
							currentPage.layout = FlagUtils.mergeFlags(currentPage.layout, 1, bookmarked);
						} else if(attrName.equalsIgnoreCase("lastModified")) {
							// Stored in seconds; for example 1700 becomes 1700000 milliseconds.
							currentPage.creationTime = 
									Long.valueOf(valueOrZero(xmlParser.getAttributeValue(i))) * 1000;
						} else if(attrName.equalsIgnoreCase("lastViewed")) {
							isLastViewedPage = valueOrZero(xmlParser.getAttributeValue(i)).equalsIgnoreCase("yes");
						} else if(attrName.equalsIgnoreCase("path")) {
							filenames[0] = valueOrZero(xmlParser.getAttributeValue(i));
						} else if(attrName.equalsIgnoreCase("vectorsPath")) {
							filenames[1] = valueOrZero(xmlParser.getAttributeValue(i));
						}
					}
					
					if(isLastViewedPage) {
						currentPage.notebook.setLastViewedPage(currentPage);
					}
					
					// Recorded at the start tag, so the page is in the manifest even though it
					// only joins the book at its end tag.
					manifest.pageFiles.put(currentPage, filenames);
				} else if(name.equalsIgnoreCase("imageLayer")) {
					int attCount = xmlParser.getAttributeCount();
					// Stays non-null while inside the layer; setting it to null at the closing
					// imageLayer tag is the signal that ends the inner loop.
					PointF offset = new PointF();
					for(int i = 0; i < attCount; ++i) {
						CancellationUtils.checkInterrupted();
						
						String attrName = xmlParser.getAttributeName(i);
						if(attrName.equalsIgnoreCase("centerX")) {
							offset.x = Float.parseFloat(valueOrZero(xmlParser.getAttributeValue(i)));
						} else if(attrName.equalsIgnoreCase("centerY")) {
							offset.y = Float.parseFloat(valueOrZero(xmlParser.getAttributeValue(i)));
						}
					}
					
					// The inner loop consumes events itself up to the closing imageLayer tag, so
					// the outer loop resumes after the layer without seeing its image tags.
					int subEvent = xmlParser.next();
					ImageItem layerImage = null;
					while(subEvent != XmlPullParser.END_DOCUMENT) {
						CancellationUtils.checkInterrupted();
						
						String subName = xmlParser.getName();
						switch(subEvent) {
						case XmlPullParser.START_TAG:
							if(subName.equalsIgnoreCase("image")) {
								layerImage = new ImageItem(currentPage);
								readImageAttributes(xmlParser, layerImage, manifest);
							}
							break;
						case XmlPullParser.END_TAG:
							if(subName.equalsIgnoreCase("image") && layerImage != null) {
								// Layer images are added at their end tag, after their attributes
								// were read at the start tag.
								currentPage.addImage(layerImage);
							}
							if(subName.equalsIgnoreCase("imageLayer")) {
								currentPage.offset = offset;
								offset = null;
							}
							break;
						}
						// The closing imageLayer tag ends the layer scan
						if(offset == null) {
							break;
						}
						subEvent = xmlParser.next();
					}
					
				} else if(version < 7.0f && name.equalsIgnoreCase("image")) {
					// Documents below version 7 place image tags directly in the page; they are
					// created here and added at their end tag below.
					currentImage = new ImageItem(currentPage);
					readImageAttributes(xmlParser, currentImage, manifest);
				}
				break;
			case XmlPullParser.END_TAG:
				if(name.equalsIgnoreCase("page")) {
					if(currentPage != null) {
						// Sorting at the page end renumbers zOrder densely before the page joins
						// the book.
						sortPageImages(currentPage);
						book.addPage(currentPage);
					}
				} else if(version < 7.0f && name.equalsIgnoreCase("image")) {
					if(currentImage != null && currentPage != null) {
						currentPage.addImage(currentImage);
					}
				}
				break;
			}
			
			event = xmlParser.next();
		}
		
		return book;
		}
		finally {
			try {
				infoReader.close();
			}
			catch(IOException ex) {}
		}
	}

	/**
	 * Copies recognized book attributes into Bundle keys with the book. prefix, skipping empty
	 * values. A value that fails to parse is logged and only that attribute is skipped. styleID
	 * and style share the key book.style, so whichever comes later wins, as an int or a string.
	 */
	public static void readBookAttributes(XmlPullParser xmlParser, Bundle extras) throws InterruptedException {
		int attCount = xmlParser.getAttributeCount();
		for(int i = 0; i < attCount; i++) {
			CancellationUtils.checkInterrupted();
			
			String attrName = xmlParser.getAttributeName(i);
			String attrValue = xmlParser.getAttributeValue(i);
			
			if(attrValue == null || attrValue.length() == 0) {
				continue;
			}
			
			try {
				if(attrName.equalsIgnoreCase("styleID")) {
					int styleId = Integer.parseInt(attrValue);
					extras.putInt("book.style", styleId);
				} else if(attrName.equalsIgnoreCase("style")) {
					extras.putString("book.style", attrValue);
				} else if(attrName.equalsIgnoreCase("lastModified")) {
				  	// Seconds to milliseconds: 1500 becomes 1500000.
				  	long lastModified = Long.valueOf(attrValue) * 1000;
					extras.putLong("book.lastModified", lastModified);
				} else if(attrName.equalsIgnoreCase("title")) {
					extras.putString("book.title", attrValue);
				} else if(attrName.equalsIgnoreCase("coverTypeID") || attrName.equalsIgnoreCase("coverType_v2")) {
					int coverType = Integer.parseInt(attrValue);
					extras.putInt("book.coverType", coverType);
				} else if(attrName.equalsIgnoreCase("paperTypeID") || attrName.equalsIgnoreCase("paperType_v2")) {
					int paperType = Integer.parseInt(attrValue);
					extras.putInt("book.paperType", paperType);
				} else if(attrName.equalsIgnoreCase("version")) {
					float version = Float.parseFloat(attrValue);
					extras.putFloat("book.version", version);
				}
			} catch (NumberFormatException e1) {
				e1.printStackTrace();
			}
		}
		
	}

	/**
	 * Fills an image from its attributes and records its path in the manifest, or null if the tag
	 * had no path attribute.
	 */
	public static void readImageAttributes(XmlPullParser xmlParser, ImageItem image, 
			ImportManifest manifest) throws InterruptedException 
	{
		int attCount = xmlParser.getAttributeCount();
		
		PointF position = null;
		float scal;
		String path = null;
		
		// Requires the image's page to belong to a notebook. With a scale of 2, a position of (10,
		// 20) becomes (20, 40) and an image scale of 1.5 becomes 3.
		scal = image.pageObject.notebook.scale;
		for(int i = 0; i < attCount; ++i) {
			CancellationUtils.checkInterrupted();
			
			String attrName = xmlParser.getAttributeName(i);
			
			if(attrName.equalsIgnoreCase("zPosition")) {
				image.zOrder = Integer.parseInt(valueOrZero(xmlParser.getAttributeValue(i)));
			} else if(attrName.equalsIgnoreCase("position")) {
				position = PointFormat.parsePointF(valueOrZero(xmlParser.getAttributeValue(i)));
				position.x *= scal;
				position.y *= scal;
				image.position = position;
			} else if(attrName.equalsIgnoreCase("rotation")) {
				image.rotation = Float.parseFloat(valueOrZero(xmlParser.getAttributeValue(i)));
			} else if(attrName.equalsIgnoreCase("scale")) {
				image.scale = scal * Float.parseFloat(valueOrZero(xmlParser.getAttributeValue(i)));
			} else if(attrName.equalsIgnoreCase("format")) {
				image.extension = valueOrZero(xmlParser.getAttributeValue(i));
			} else if(attrName.equalsIgnoreCase("path")) {
				path = valueOrZero(xmlParser.getAttributeValue(i));
			} else if(attrName.equalsIgnoreCase("width")) {
				image.width = Float.parseFloat(valueOrZero(xmlParser.getAttributeValue(i)));
			} else if(attrName.equalsIgnoreCase("height")) {
				image.height = Float.parseFloat(valueOrZero(xmlParser.getAttributeValue(i)));
			}
		}
		
		// The asset map is created lazily on the first image.
		if(manifest.assetFiles == null) {
			manifest.assetFiles = new HashMap<ImageItem, String>();
		}
		manifest.assetFiles.put(image, path);
	}

	/**
	 * Orders images by ascending zOrder by subtracting the two values.
	 */
	public static Comparator zOrderComparator = new Comparator() {
		@Override
		public int compare(Object lhs, Object rhs) {
			ImageItem li = (ImageItem)lhs;
			ImageItem ri = (ImageItem)rhs;
			return li.zOrder - ri.zOrder;
		}
	};
	
	/**
	 * Sorts page images in place by zOrder, then renumbers them from 0. For example, zOrders 5, 2,
	 * 9 end up in the order 2, 5, 9 and are renumbered 0, 1, 2. Pages without images are left
	 * untouched.
	 */
	public static void sortPageImages(Page page) {
		if(!page.hasImages()) {
			return;
		}
		
		ArrayList<ImageItem> images = page.images;
		Collections.sort(images, zOrderComparator);
		for(int i = 0; i < images.size(); ++i) {
			images.get(i).zOrder = i;
		}
	}

	/**
	 * Streams the whole document, reading book attributes and, on each page tag, setting
	 * book.hasLastViewedPage when lastViewed is yes and book.hasLegacyDrawings when a path
	 * attribute is present. A page's attribute loop stops early once both flags are true, while
	 * the outer loop still runs to the end of the document.
	 */
	public static void scanLegacyFlags(XmlPullParser xmlParser, Bundle extras) 
			throws XmlPullParserException, IOException, InterruptedException {
		
		int event = xmlParser.getEventType();
		
		while(event != XmlPullParser.END_DOCUMENT) {
			CancellationUtils.checkInterrupted();
			
			String name = xmlParser.getName();
			
			switch(event) {
			case XmlPullParser.START_TAG:
				if(name.equalsIgnoreCase("book")) {
					readBookAttributes(xmlParser, extras);
					xmlParser.next();
				} else if(name.equalsIgnoreCase("page")) {
					
					int attCount = xmlParser.getAttributeCount();
					for(int i = 0; i < attCount; ++i) {
						CancellationUtils.checkInterrupted();
						
						String attrName = xmlParser.getAttributeName(i);
						if(attrName.equalsIgnoreCase("lastViewed")) {
							String value = xmlParser.getAttributeValue(i);
							if("yes".equalsIgnoreCase(value)) {
								extras.putBoolean("book.hasLastViewedPage", true);
								if(extras.getBoolean("book.hasLegacyDrawings")) {
									break;
								}
							}
						} else if(attrName.equalsIgnoreCase("path")) {
							extras.putBoolean("book.hasLegacyDrawings", true);
							if(extras.getBoolean("book.hasLastViewedPage")) {
								break;
							}
						}
					}
				}
				
				break;
			}
			
			event = xmlParser.next();
		}
	}
	
	public BookInfoXml() {}
	
	/**
	 * Creates or overwrites info.xml in the given directory with an indented UTF-8 document from
	 * writeBookXml and returns that file; fileList collects the files the XML refers to.
	 */
	public final File writeInfo(String version, Notebook nb, PathResolver fileStore, File directory, HashMap<String, File> fileList, float scal)
	 throws IOException {
		
		File infoFile = new File(directory, "info.xml");
		
		// Serialize into info.xml
		FileOutputStream infoStream = null;
		try {
			infoStream = new FileOutputStream(infoFile);
			XmlSerializer xmlSerializer = Xml.newSerializer();
	
			xmlSerializer.setOutput(infoStream, "UTF-8");
			xmlSerializer.startDocument("UTF-8", true);
			xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			writeBookXml(xmlSerializer, version, nb, fileStore, fileList);
			xmlSerializer.endDocument();
		}
		finally {
			// Flush and close the stream
			try {
				if (infoStream != null) {
					// Closing in finally releases the file even when serialization throws; a close
					// failure is only logged.
					infoStream.close();
				}
			} catch (IOException ioe_) {
				ioe_.printStackTrace();
			}
		}
		
		return infoFile;
	}

	/**
	 * Writes the book element with fixed unlocked, not-read-only attributes, then one page element
	 * per page with its image layer. fileList maps archive-relative paths under pages/ and
	 * page_images/ to the local files the XML names.
	 */
	@SuppressWarnings("rawtypes")
	public final void writeBookXml(XmlSerializer serializer, String version, Notebook nb, PathResolver fileStore, HashMap fileList) 
					throws IOException {
		
		// Serialize book
		serializer.startTag(null, "book");
		serializer.attribute(null, "version", version);
		serializer.attribute(null, "styleID", String.valueOf(nb.bookId));	
		serializer.attribute(null, "pageCount", String.valueOf(nb.pages.size()));
		
		// Milliseconds to seconds, the reverse of the multiplication on read; 1500999 becomes
		// 1500.
		long timestamp = nb.lastModified / 1000;
		serializer.attribute(null, "lastModified", String.valueOf(timestamp));
		serializer.attribute(null, "title", nb.title);
		// paperTypeID is taken from nb.height and coverTypeID from nb.width; readBookAttributes
		// reads them back as book.paperType and book.coverType.
		serializer.attribute(null, "paperTypeID", String.valueOf(nb.height));
		serializer.attribute(null, "coverTypeID", String.valueOf(nb.width));
		serializer.attribute(null, "locked", "no");
		serializer.attribute(null, "lockPassword", "");
		serializer.attribute(null, "readOnly", "no");

		serializer.startTag(null, "pages");
		
		Page lastViewedPage = nb.lastViewedPage;
		// Serialize each page
		for(Page currentPage : (ObservableArrayList<Page>) nb.pages) {
		  // Compared by equals with the notebook's last viewed page, which may be null, so that
		  // parseBook can restore it from lastViewed.
		  boolean isLastViewed = currentPage.equals(lastViewedPage);
		     
		  serializer.startTag(null, "page");
		  
			serializer.attribute(null, "number", String.valueOf(currentPage.number));
			String isBookmarked = FlagUtils.hasFlag(currentPage.layout, 1) ? "yes" : "no";
			serializer.attribute(null, "bookmarked", isBookmarked);
			serializer.attribute(null, "lastModified", String.valueOf(currentPage.creationTime / 1000));
			serializer.attribute(null, "lastViewed", isLastViewed ? "yes" : "no");

			// Export image page
			int imageCount = currentPage.images.size();
			Uri backgroundUri = currentPage.legacyImageUri;
			File background = fileStore.toFile(backgroundUri);
			// The background and vectors attributes are written only when the resolved file exists
			// as a regular file, so both are optional in the output.
			if(background.exists() && background.isFile()) {
				String backgroundName = background.getName();
				// format is the text after the last dot; for a.png it is png.
				int dotIdx = backgroundName.lastIndexOf('.');
				String backgroundId = "pages/" + backgroundName;
				serializer.attribute(null, "format", backgroundName.substring(dotIdx+1));
				serializer.attribute(null, "path", backgroundId);
				fileList.put(backgroundId, background);
			}
			
			// Export vector data
			Uri vectorsUri = currentPage.vectorGraphicsUri;
			File vectorsFile = fileStore.toFile(vectorsUri);
			if(vectorsFile.exists() && vectorsFile.isFile()) {
				String vectorsId = "pages/" + vectorsFile.getName();
				serializer.attribute(null, "vectorsPath", vectorsId);
				fileList.put(vectorsId, vectorsFile);
			}
			
			// Renumbering first makes written zPosition values follow sorted order from 0; skipped
			// deleted images leave gaps.
			sortPageImages(currentPage);

			// Serialize image layer
			serializer.startTag(null, "imageLayer");
			PointF offset = currentPage.offset;
			if(offset == null) {
				// Pages without their own offset fall back to the scaler's center.
				offset = scaler.center;
			}
			serializer.attribute(null, "centerX", PointFormat.formatFloat(offset.x));
			serializer.attribute(null, "centerY", PointFormat.formatFloat(offset.y));
			
			for(ImageItem currentImage : (ArrayList<ImageItem>) currentPage.images) {
				if(currentImage.deleted) {
					continue;
				}
				
				
				// Export image
				Uri imageUri = currentImage.imageUri;
				File imageFile = fileStore.toFile(imageUri);
				// A missing image file aborts the whole write with IOException, unlike a missing
				// background or vectors file, which is just left out.
				if(!imageFile.exists() || !imageFile.isFile()) {
					throw new IOException("No image file for page image uri : " + imageUri);
				}
				serializer.startTag(null, "image");
				serializer.attribute(null, "zPosition", String.valueOf(currentImage.zOrder));
				PointF convertedPos = new PointF();
				// Dividing by density reverses the device scaling applied on read; with a density
				// of 2, (20, 40) is written as (10, 20).
				convertedPos.x = currentImage.position.x / scaler.density;
				convertedPos.y = currentImage.position.y / scaler.density;
				serializer.attribute(null, "position", PointFormat.formatPointF(convertedPos));
				serializer.attribute(null, "rotation", PointFormat.formatFloat(currentImage.rotation));
				serializer.attribute(null, "scale", PointFormat.formatFloat(currentImage.scale));
				serializer.attribute(null, "width", PointFormat.formatFloat(currentImage.width));
				serializer.attribute(null, "height", PointFormat.formatFloat(currentImage.height));
				
				String fileName = imageFile.getName();
				String imageId = "page_images/" + fileName;
				String imageFormat;
				// A file name without a dot gets no format attribute.
				int dotIdx = fileName.lastIndexOf('.');
				if(dotIdx!=-1) {
					imageFormat = fileName.substring(dotIdx+1);
				} else {
					imageFormat = null;
				}
				if(imageFormat != null) {
					serializer.attribute(null, "format", imageFormat);
				}

				serializer.attribute(null, "path", imageId);
				// Images sharing a file name map to the same archive path, so the later one
				// replaces the earlier entry in fileList.
				fileList.put(imageId, imageFile);

				serializer.endTag(null, "image");
			}
			
			serializer.endTag(null, "imageLayer");
			
			// Serialize page end
			serializer.endTag(null, "page");
		}
		
		// Serialize pages end
		serializer.endTag(null, "pages");
		
		// Serialize notebook end
		serializer.endTag(null, "book");
	}
	
	
}
