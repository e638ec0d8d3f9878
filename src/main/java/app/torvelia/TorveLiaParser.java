/*
 * Turns a style XML resource into a TorveLia. parse scans to the first torveLia start tag and
 * hands the parser to parseStyle, which reads the tag's attributes and then its nested papers and
 * covers blocks. XML and I/O errors are printed and make parse return null. Missing or malformed
 * attributes that fail in Integer.valueOf, Color.parseColor or string lookups propagate as runtime
 * exceptions.
 */
package app.torvelia;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

public final class TorveLiaParser extends android.support.v4.media.ResourceParser {

	@Override
	public final Object parse(Context context, XmlResourceParser parser) {
		TorveLia style = null;
		try {
			int eventType = parser.next();
			while (eventType != XmlResourceParser.END_DOCUMENT) {
				if (eventType == XmlResourceParser.START_TAG) {
					final String tag = parser.getName();
					if (tag.equals("torveLia")) {
						int parentId = parser.getAttributeResourceValue(null, "includes", -1);
						if (parentId > 0) {
							TorveLia parent = (TorveLia) parseResource(parentId, context);
							style = parseStyle(context, parser);
						} else {
							style = parseStyle(context, parser);
						}
						// Only the first torveLia element is read; the rest of the document is
						// ignored.
						break;
					}
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return style;
	}

	/**
	 * The parser must sit on the torveLia start tag, or require throws; on return it sits on the
	 * matching end tag.
	 */
	public static TorveLia parseStyle(Context context, XmlResourceParser parser)
			throws XmlPullParserException, IOException {
		final TorveLia torveLia = new TorveLia();
		parser.require(XmlResourceParser.START_TAG, null, "torveLia");
		// Missing integer and resource attributes default to -1.
		torveLia.identifier = parser.getAttributeIntValue(null, "identifier", -1);
		@StringRes
		int nameResId = parser.getAttributeResourceValue(null, "name", -1);
		torveLia.nameResId = nameResId;
		@StringRes
		int styleNameResId = parser.getAttributeResourceValue(null, "styleName", -1);
		// A missing styleName or title leaves -1, which getString cannot resolve, so it throws.
		torveLia.styleName = context.getString(styleNameResId);
		@StringRes
		int titleResId = parser.getAttributeResourceValue(null, "title", -1);
		torveLia.title = context.getResources().getString(titleResId);
		@DrawableRes
		int optionResId = parser.getAttributeResourceValue(null, "optionsImage", -1);
		torveLia.optionResId = optionResId;
		@DrawableRes
		int bookWrapResId = parser.getAttributeResourceValue(null, "bookWrap", -1);
		torveLia.bookWrapResId = bookWrapResId;
		int eventType = parser.next();
		// Runs until an end tag named torveLia. Start tags other than papers and covers are passed
		// over, though their children are still scanned.
		while (eventType != XmlResourceParser.END_TAG
				|| !parser.getName().equals("torveLia")) {
			if (eventType == XmlResourceParser.START_TAG) {
				final String tag = parser.getName();
				if (tag.equals("papers")) {
					// defaultId is read as a raw string, so it must be a plain decimal integer; a
					// missing attribute throws NumberFormatException instead of defaulting.
					torveLia.defaultPaperId = Integer.valueOf(parser.getAttributeValue(null, "defaultId"));
					parser.require(XmlResourceParser.START_TAG, null, "papers");
					ArrayList<Paper> papers = new ArrayList<Paper>();
					int type = parser.next();
					// Collects each paper start tag until the papers end tag; other tags inside
					// are skipped.
					while (type != XmlResourceParser.END_TAG || !parser.getName().equals("papers")) {
						if (type == XmlResourceParser.START_TAG) {
							if (parser.getName().equals("paper")) {
								parser.require(XmlResourceParser.START_TAG, null, "paper");
								final Paper paper = new Paper();
								@DrawableRes
								final int paperResId = parser.getAttributeResourceValue(null, "image", -1);
								@DrawableRes
								final int paperThumbResId = parser.getAttributeResourceValue(null,
										"thumbnailImage", -1);
								@DrawableRes
								final int paperOptionResId = parser
									.getAttributeResourceValue(null, "optionsImage", -1);
								@DrawableRes
								final int previewResId = parser.getAttributeResourceValue(null, "previewImage", -1);
								final int paperId = parser.getAttributeIntValue(null, "id", -1);
								// A paper without supported="true" stays in papers but is left out
								// of supportedPapers.
								final boolean supported = parser.getAttributeBooleanValue(null, "supported", false);
								final boolean dark = parser.getAttributeBooleanValue(null, "dark", false);
								@StringRes
								final int paperNameResId = parser.getAttributeResourceValue(null, "name", -1);
								// The name is resolved right away, so a missing name throws like
								// the style's title.
								final String paperName = context.getString(paperNameResId);

								paper.paperResId = paperResId;
								paper.paperThumbResId = paperThumbResId;
								paper.paperOptionResId = paperOptionResId;
								paper.previewResId = previewResId;
								paper.id = paperId;
								paper.supported = supported;
								paper.dark = dark;
								paper.paperName = paperName;
								papers.add(paper);
							}
						}
						type = parser.next();
					}
					// A second papers block replaces the first; supportedPapers keeps the
					// supported papers in file order.
					torveLia.papers = papers;
					torveLia.supportedPapers = new LinkedList<Paper>();
					for (Paper p : papers) {
						if (p.supported) {
							torveLia.supportedPapers.add(p);
						}
					}
				} else if (tag.equals("covers")) {
					// The same defaultId rule as for papers.
					torveLia.defaultCoverId = Integer.valueOf(parser.getAttributeValue(null, "defaultId"));
					parser.require(XmlResourceParser.START_TAG, null, "covers");
					ArrayList<BookCover> covers = new ArrayList<BookCover>();
					int type = parser.next();
					while (type != XmlResourceParser.END_TAG || !parser.getName().equals("covers")) {
						if (type == XmlResourceParser.START_TAG) {
							if (parser.getName().equals("cover")) {
								parser.require(XmlResourceParser.START_TAG, null, "cover");
								final BookCover cover = new BookCover();
								@DrawableRes
								final int coverResId = parser.getAttributeResourceValue(null, "image", -1);
								@DrawableRes
								final int coverOptionResId = parser
									.getAttributeResourceValue(null, "optionsImage", -1);
								// All three colors must be present and in a form Color.parseColor
								// accepts, or parsing throws.
								final int infoColor = Color.parseColor(parser.getAttributeValue(null, "infoTextColor"));
								final int titleColor = Color.parseColor(parser.getAttributeValue(null, "titleColor"));
								final int dashColor = Color
									.parseColor(parser.getAttributeValue(null, "dashLineColor"));
								// A cover without an image keeps coverResId -1, which
								// StyleManager.validate rejects.
								final int coverId = parser.getAttributeIntValue(null, "id", -1);
								@StringRes
								final int coverNameResId = parser.getAttributeResourceValue(null, "name", -1);
								final String coverName = context.getString(coverNameResId);

								cover.coverResId = coverResId;
								cover.coverOptionResId = coverOptionResId;
								cover.infoTextColor = infoColor;
								cover.titleColor = titleColor;
								cover.dashLineColor = dashColor;
								cover.coverId = coverId;
								cover.coverName = coverName;
								covers.add(cover);
							}
						}
						type = parser.next();
					}
					torveLia.covers = covers;
				}
			}
			eventType = parser.next();
		}
		// If a papers or covers block is absent, that list stays null.
		return torveLia;
	}
}
