/*
 * Wraps notebooks, pages, images and cloud documents in items that share one identity rule and one
 * way to mark themselves dirty. Each item exposes a numeric sync id, which is used for equality
 * and hashing. Each also has markChanged(), which flags its own object and its ancestors through
 * the parent items it holds, such as a group's book item. The persistence context passed in is
 * stored, but these classes do not read it.
 */
package app.state;

import app.ink.ImageItem;
import app.ink.Notebook;
import app.ink.Page;
import app.storage.DataPersistence;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.classes.InkSpaceElement;
import com.renreria.zushi.classes.InkSpacePage;
import com.renreria.zushi.classes.PageDocument;

public final class SyncItems {

    public final DataPersistence context;

    public SyncItems(final DataPersistence context) {
        this.context = context;
    }

    /**
     * Base for the wrappers below; each subclass decides where the id comes from and which objects
     * markChanged() flags.
     */
    public static abstract class SyncItem<T> {

        public final T item;

        public SyncItem(final T item) {
            this.item = item;
        }

        public abstract long getSyncId();

        public abstract void markChanged();

        /**
         * Equality depends only on getSyncId(), not on the wrapper's class, so two different kinds
         * of item with the same id compare equal.
         */
        @Override
        public final boolean equals(final Object o) {
            if (o instanceof SyncItem) {
                SyncItem<?> that = (SyncItem<?>) o;
                return that != null && that.getSyncId() == getSyncId();
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit id into an int the same way Long.hashCode does, keeping hashCode
            // consistent with equals; for example, -1 gives 0xFFFFFFFF00000000 after the xor,
            // which casts to 0.
            final long id = getSyncId();
            return (int) (id ^ (id >>> 32));
        }
    }

    public static final class PageDocumentSyncItem extends SyncItem<PageDocument> {

        public InkSpaceFileManager fileManager;

        public PageDocumentSyncItem(final PageDocument pageDocument, InkSpaceFileManager fileManager) {
            super(pageDocument);
            this.fileManager = fileManager;
        }

        @Override
        public long getSyncId() {
            // If getId() throws a CloudError, the stack trace is printed and -1 is returned, so
            // every such item shares the id -1 and compares equal.
            int result = -1;
            try {
                result = item.getId();
            } catch (CloudError cloudError) {
                cloudError.printStackTrace();
            }
            return result;
        }

        /**
         * Left empty: marking a cloud document changed has no effect here.
         */
        @Override
        public void markChanged() {
        }
    }

    public static final class BookSyncItem extends SyncItem<Notebook> {

        public BookSyncItem(final Notebook book) {
            super(book);
        }

        @Override
        public long getSyncId() {
            return item.syncId;
        }

        /**
         * Sets status 1 and clears the sync id to -1, so the book no longer matches its previous
         * id.
         */
        @Override
        public void markChanged() {
            item.syncStatus = 1;
            item.syncId = -1;
        }
    }

    public static final class GroupSyncItem extends SyncItem<Page> {

        public BookSyncItem bookItem;

        public GroupSyncItem(final Page g, final BookSyncItem bookItem) {
            super(g);
            this.bookItem = bookItem;
        }

        @Override
        public long getSyncId() {
            return item.syncIdLegacy;
        }

        @Override
        public void markChanged() {
            // The owning book is flagged as well, so a change to a page also marks its book for
            // sync; the page itself is identified by syncIdLegacy.
            bookItem.item.syncStatus = 1;
            item.syncStatus = 1;
            item.syncIdLegacy = -1;
        }
    }

    public static final class PageSyncItem extends SyncItem<InkSpacePage> {

        public PageDocument document;

        public PageSyncItem(final InkSpacePage page, final PageDocument document) {
            super(page);
            this.document = document;
        }

        @Override
        public long getSyncId() {
            int result = -1;
            try {
                result = item.getId();
            } catch (CloudError cloudError) {
                cloudError.printStackTrace();
            }
            return result;
        }

        @Override
        public void markChanged() {
        }
    }

    public static final class ElementSyncItem extends SyncItem<InkSpaceElement> {

        public InkSpacePage page;

        public ElementSyncItem(final InkSpaceElement element, final InkSpacePage page) {
            super(element);
            this.page = page;
        }

        @Override
        public long getSyncId() {
            int id = -1;
            try {
                id = item.getId();
            } catch (CloudError cloudError) {
                cloudError.printStackTrace();
            }
            return id;
        }

        @Override
        public void markChanged() {
        }
    }

    /**
     * Wraps a group item rather than a page, reaching the page and its book through that item.
     */
    public static final class StrokeGroupSyncItem extends SyncItem<GroupSyncItem> {

        public StrokeGroupSyncItem(final GroupSyncItem item) {
            super(item);
        }

        @Override
        public long getSyncId() {
            // The sync id here is the page's vectorsSyncId, not a separate id.
            return item.item.vectorsSyncId;
        }

        /**
         * Flags the book and the page, sets legacyFlags to 1 and resets vectorsSyncId to -1.
         */
        @Override
        public void markChanged() {
            item.bookItem.item.syncStatus = 1;
            item.item.syncStatus = 1;
            item.item.legacyFlags = 1;
            item.item.vectorsSyncId = -1;
        }
    }

    public static final class CollectionSyncItem extends SyncItem<ImageItem> {

        public GroupSyncItem group;

        public CollectionSyncItem(final ImageItem c, final GroupSyncItem group) {
            super(c);
            this.group = group;
        }

        @Override
        public long getSyncId() {
            return item.syncId;
        }

        @Override
        public void markChanged() {
            // Propagates upward through the group item, flagging the book, then the page, then the
            // image itself, whose id is reset to -1.
            group.bookItem.item.syncStatus = 1;
            group.item.syncStatus = 1;
            item.syncStatus = 1;
            item.syncId = -1;
        }
    }
}
