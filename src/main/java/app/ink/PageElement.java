package app.ink;

/**
 * Something placed on a page besides its strokes, kept in the page's element list.
 */
public interface PageElement {
}
