/*
 * A parsed book style: its identity and resource ids, its covers and papers with their default
 * ids, and the papers marked supported. findCover and findPaper return the shared fallback when an
 * id is missing, so they never return null.
 */
package app.torvelia;

import java.util.LinkedList;
import java.util.List;

public final class TorveLia {

	/**
	 * Identifier.
	 */
	public int identifier;

	/**
	 * Name string resource id
	 */
	public int nameResId;

	/**
	 * Image for style options
	 */
	public int optionResId;

	/**
	 * Style wrap resources id
	 */
	public int bookWrapResId;

	/**
	 * Covers of this book style
	 */
	public List<BookCover> covers;

	/**
	 * Fallbacks for ids that are not found
	 */
	@SuppressWarnings("hiding")
	public static final Paper DEFAULT_PAPER = new Paper(0);
	@SuppressWarnings("hiding")
	public static final BookCover DEFAULT_COVER = new BookCover(0);
	/**
	 * Read from the defaultId attributes; used by getPaperResId and
	 * StyleManager.applyExceptionFixes.
	 */
	public int defaultCoverId;
	public int defaultPaperId;
	public List<Paper> papers;
	public LinkedList<Paper> supportedPapers;

	/**
	 * Style key (not from XML file), set when loaded
	 */
	public int styleId;
	public String title;
	public String styleName;

	/**
	 * Returns the first item with an equal name, or null if there is none; each item's name must
	 * be non-null.
	 */
	public static <T extends IdentifiedItem> T findByName(String name, List<T> list) {
		for (T item : list) {
			if (item.getName().equals(name)) {
				return item;
			}
		}
		return null;
	}

	public BookCover findCover(int id) {
		BookCover result = null;
		for (BookCover cover : covers) {
			if (cover.getId() == id) {
				result = cover;
				break;
			}
		}
		return result != null ? result : DEFAULT_COVER;
	}

	public Paper findPaper(int id) {
		Paper result = null;
		for (Paper paper : papers) {
			if (paper.getId() == id) {
				result = paper;
				break;
			}
		}
		return result != null ? result : DEFAULT_PAPER;
	}

	/**
	 * An unsupported or unknown id falls back to defaultPaperId without checking that paper; if
	 * that id is unknown too, DEFAULT_PAPER yields -1.
	 */
	public int getPaperResId(int paperId) {
		Paper paper = findPaper(paperId);
		if (!paper.supported)
			paper = findPaper(defaultPaperId);

		return paper.paperResId;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		// The papers label prints supportedPapers, not papers.
		builder.append("TorveLia [")
			.append("identifier=")
			.append(identifier)
			.append(", name=")
			.append(nameResId)
			.append(", optionResId=")
			.append(optionResId)
			.append(", bookWrapResId=")
			.append(bookWrapResId)
			.append(", covers=")
			.append(covers)
			.append(", papers=")
			.append(supportedPapers)
			.append("]");
		return builder.toString();
	}
}
