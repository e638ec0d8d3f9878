package app.pageanim;

import app.ink.Notebook;
import app.ink.Page;
import app.ink.PageObserver;

/**
 * Class that checks that the list of {@link Page}s that the controller is attached to are
 * contiguous and always contain the correct number of entries.
 */
public final class ContiguousListChecker extends PageObserver {

	/** Notebook whose pages are checked. */
	public final Notebook items;

	/**
	 * Constructs a {@link ContiguousListChecker} initialised with the given notebook.
	 *
	 * @param items notebook whose pages are checked
	 */
	public ContiguousListChecker(Notebook items) {
		this.items = items;
	}

	@Override
	public void onLastViewedPageChanged(final Page oldPage, final Page newPage) {
		// Nothing to do
	}

	/**
	 * Throws RuntimeException if pageCount disagrees with the list size, or if neighbouring pages
	 * are not numbered consecutively. Zero or one page skips the loop.
	 */
	public void check() {
		// Check the pages have the correct and contiguous list of pages...
		throwableIfFalse(items.pageCount() == items.pages.size());

		// n is size - 1 so get(i + 1) stays in range; numbers 3, 4, 5 pass, 3, 5 fails.
		for (int i = 0, n = items.pages.size() - 1; i < n; i++) {
			throwableIfFalse(// Internal page numbering must be contiguous
					((Page) items.pages.get(i + 1)).number - ((Page) items.pages.get(i)).number == 1);
		}
	}

	/**
	 * Helper method; throws an exception if <code>condition</code> is false.
	 *
	 * @param condition condition to check
	 */
	private static void throwableIfFalse(boolean condition) {
		if (!condition) {
			throw new RuntimeException("Data mashup!");
		}
	}

}
