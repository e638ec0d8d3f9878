package com.renreria.zushi.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the sync database and holds its schema. The schema has a base tree of documents, pages,
 * elements and their properties, and a conflict tree with the same columns whose foreign keys stay
 * inside it. Beside these are notification tables, a download cache and server-id tables. One
 * instance per process comes from getInstance, and initDB must succeed before getDB returns a
 * usable handle.
 */
public class InkSpaceSyncDBHelper extends SQLiteOpenHelper {
    private static final String TAG = "InkSpaceSyncDBHelper";
    /**
     * Written into the database file once onCreate has finished. Schema changes reach files that
     * already exist only by raising this value and handling the step in onUpgrade.
     */
    private static final int VERSION = 1;
    /**
     * A bare name, so the file lives in the app's own database directory.
     */
    private static final String DATABASE_NAME = "inkspace_sync.db";

    /**
     * Root of the base tree. Pages, elements and document properties reference local_id with ON
     * DELETE CASCADE, so with foreign key enforcement on, one delete here removes the whole
     * document. AUTOINCREMENT means a deleted local_id is never handed out again, so an id kept
     * elsewhere cannot come to name a different document. page_id is a plain column without a
     * foreign key, so deleting that page leaves the value in place. SQLite does not enforce
     * VARCHAR lengths or TINYINT ranges: these columns take text or integer affinity and store
     * whatever value is given.
     */
    private static final String CREATE_TABLE_DOCUMENT_BASE = "CREATE TABLE IF NOT EXISTS document_base(" +
            "local_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "server_id INTEGER  NULL," +
            "user_id TEXT NOT NULL," +                                                                                              // user id of the document.
            "version INTEGER DEFAULT 1 NOT NULL," +                                                                                 // version of the document.
            "document_type TINYINT NOT NULL," +                                                                                     // document-type of the document entry ( 1 for document, 2 for book).
            "name VARCHAR(100)," +                                                                                                  // name of the document.
            "edit_status TINYINT DEFAULT 0 NOT NULL," +                                                                             // 1 if edited document ( enum : {0.no-edit, 1.edit} ).
            "delete_status TINYINT DEFAULT 0 NOT NULL," +                                                                           // 1 if deleted document ( enum : {0.no-delete, 1.delete} ).
            "sync_status TINYINT DEFAULT 0 NOT NULL," +                                                                             // 1 if synced document ( enum : {0.not-synced, 1.synced} ).
            "conflict_status TINYINT DEFAULT 0 NOT NULL," +                                                                         // 1 if document in conflict-state ( enum : {0.no-conflict, 1.conflict} ).
            "upload_status TINYINT DEFAULT 0 NOT NULL," +                                                                           // 1 if document in upload-state ( enum : {0:no-upload, 1:uploading} ).
            "preview_image_status TINYINT DEFAULT 0 NOT NULL," +                                                                    // 1 if preview-image of document is modified ( enum : {0:no-changes, 1:changes} ).
            "preview_image_path VARCHAR(255)," +                                                                                    // absolute path of the preview-image.
            "file_size BIGINT," +                                                                                                   // size of the document file.
            "file_path VARCHAR(255)," +                                                                                             // temporary file path of the document.
            "last_sync_date INTEGER NULL," +                                                                                        // last synced date of the document.
            "created_date INTEGER NULL," +                                                                                          // created date of the document.
            "last_modified_date INTEGER NULL," +                                                                                    // last modified date of the document.
            "file_updated_status TINYINT DEFAULT 0 NOT NULL," +                                                                     // 1 if file of document is modified ( enum : {0:no-changes, 1:changes} ).
            "document_property_edit_status TINYINT DEFAULT 0 NOT NULL," +                                                           // 1 if document property is modified ( enum : {0:no-changes, 1:changes} ).
            "page_id INTEGER NULL," +                                                                                               // id of the page in conflict if found any otherwise null value.
            "document_child_edit_status TINYINT DEFAULT 0 NOT NULL," +                                                              // 1 if any of the pages is modified otherwise 0 ( enum : {0:no-changes, 1:changes} ).
            "document_update_date INTEGER NULL," +                                                                                  // updated time of the document.
            "document_property_update_date INTEGER NULL," +                                                                         // last updated date of the document properties.
            "resolve_conflict TINYINT DEFAULT 0 NOT NULL," +                                                                        // 1 if user resolve the conflict of the document ( enum : {0:not-resolved, 1:resolved} ).
            "force_delete_status TINYINT DEFAULT 0 NOT NULL," +                                                                     // 1 if force-deleted document ( enum : {0.no-delete, 1.delete} ).
            "document_conflict_status TINYINT DEFAULT 0 NOT NULL," +                                                                // 1 if document in conflict state ( enum : {0.no-conflict, 1.conflict} ) else 0
            "local_edit_date INTEGER NULL," +                                                                                       // last edit date of the document.
            "local_property_edit_date INTEGER NULL," +                                                                              // last edit date of the document properties.
            "local_child_edit_date INTEGER NULL" +                                                                                  // last edit date of the document child
            ")";

    /**
     * Unlike most tables here, this statement has no IF NOT EXISTS, so running it against a file
     * that already holds the table throws. onCreate only runs on a new file, where the table
     * cannot exist yet. Properties are name/value pairs with no unique constraint on (document_id,
     * property), so the same name can be stored more than once for one document.
     */
    private static final String CREATE_TABLE_DOCUMENT_PROPERTY_BASE = "CREATE TABLE document_property_base(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "document_id INTEGER NOT NULL," +                                                                                       // id of corresponding document.
            "property TEXT NOT NULL," +                                                                                             // name of the property of the document.
            "value TEXT NOT NULL," +                                                                                                // any value of the document-property.
            "FOREIGN KEY (document_id) REFERENCES document_base(local_id) ON DELETE CASCADE" +                                      // Cascading delete operation for document-properties.
            ")";

    /**
     * Deleting a page cascades to its page properties and to the elements whose page_id names it.
     * page_index carries no unique constraint, so nothing in the schema stops two pages of one
     * document from sharing an index.
     */
    private static final String CREATE_TABLE_PAGE_BASE = "CREATE TABLE IF NOT EXISTS page_base(" +
            "local_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "server_id INTEGER NULL," +
            "document_id INTEGER NOT NULL," +
            "page_index INTEGER NOT NULL," +                                                                                        // index of the page in the document.
            "version INTEGER DEFAULT 1 NOT NULL," +                                                                                 // version of the page.
            "preview_image_path VARCHAR(255) NULL," +                                                                               // absolute path of the preview-image.
            "edit_status TINYINT DEFAULT 0 NOT NULL," +                                                                             // 1 if edited page ( enum : {0.no-edit, 1.edit} ).
            "delete_status TINYINT DEFAULT 0 NOT NULL," +                                                                           // 1 if deleted page ( enum : {0.no-delete, 1.delete} ).
            "sync_status TINYINT DEFAULT 0 NOT NULL," +                                                                             // 1 if synced page ( enum : {0.not-synced, 1.synced} ).
            "conflict_status TINYINT DEFAULT 0 NOT NULL," +                                                                         // 1 if page in conflict-state ( enum : {0.no-conflict, 1.conflict} ).
            "upload_status TINYINT DEFAULT 0 NOT NULL," +                                                                           // 1 if page in upload-state ( enum : {0:no-upload, 1:uploading} ).
            "last_sync_date INTEGER NULL," +                                                                                        // last synced date of the page.
            "created_date INTEGER NULL," +                                                                                          // created date of the page.
            "last_modified_date INTEGER NULL," +                                                                                    // last modified date of the page.
            "page_property_edit_status TINYINT DEFAULT 0 NOT NULL," +                                                               // 1 if page property is modified ( enum : {0:no-changes, 1:changes} ).
            "page_child_edit_status TINYINT DEFAULT 0 NOT NULL," +                                                                  // 1 if any of the elements is modified otherwise 0 ( enum : {0:no-changes, 1:changes} ).
            "page_update_date INTEGER NULL," +                                                                                      // updated date of the page.
            "page_property_update_date INTEGER NULL," +                                                                             // last updated date of the page-properties.
            "resolve_conflict TINYINT DEFAULT 0 NOT NULL," +                                                                        // 1 if user resolve the conflict of the page ( enum : {0:not-resolved, 1:resolved} ).
            "local_edit_date INTEGER NULL," +                                                                                       // last edit date of the page.
            "local_property_edit_date INTEGER NULL," +                                                                              // last edit date of the page-properties.
            "local_child_edit_date INTEGER NULL," +                                                                                 // last edit date of the page-child.
            "FOREIGN KEY (document_id) REFERENCES document_base(local_id) ON DELETE CASCADE" +                                      // Cascading delete operation for pages.
            ")";

    /**
     * No unique constraint on (page_id, property), so one page can hold the same property name
     * more than once.
     */
    private static final String CREATE_TABLE_PAGE_PROPERTY_BASE = "CREATE TABLE IF NOT EXISTS page_property_base(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "page_id INTEGER NOT NULL," +                                                                                           // id of corresponding page.
            "property TEXT NOT NULL," +                                                                                             // name of the property of the page.
            "value TEXT NOT NULL," +                                                                                                // any value of the page-property.
            "FOREIGN KEY (page_id) REFERENCES page_base(local_id) ON DELETE CASCADE" +                                              // Cascading delete operation for page-properties.
            ")";

    /**
     * An element has two parents. Deleting either its document or its page removes it, and through
     * element_property_base its properties too. A document-level element (parent_type 0) may leave
     * page_id null, and a null foreign key column is never checked, so such a row depends on
     * document_id alone. These checks and cascades apply only on connections where SQLite foreign
     * key enforcement is on.
     */
    private static final String CREATE_TABLE_ELEMENT_BASE = "CREATE TABLE IF NOT EXISTS element_base(" +
            "local_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "server_id INTEGER NULL," +
            "document_id INTEGER NOT NULL," +
            "page_id INTEGER NULL," +
            "parent_type TINYINT NOT NULL," +                                                                                       // parent-type of the element ( enum: { 0:document, 1.page} )..
            "version INTEGER DEFAULT 1 NOT NULL," +                                                                                 // version of the element.
            "content_type TINYINT NOT NULL," +                                                                                      // content type of element ( { 1.laser, 2.eraser, 3.debug, 4.highlighter, 5.image, 6.event, 7.shape, 8.audio, 9.graph, 10.svg, 11.delete } ).
            "data_path VARCHAR(255) NULL," +                                                                                        // absolute path of the element-content(e.g. sdoc, image, audio, text).
            "image_type VARCHAR(25) NULL," +                                                                                        // element image-type i.e image extension.
            "image_width INTEGER NULL," +                                                                                           // image-width of type element-image.
            "image_height INTEGER NULL," +                                                                                          // image-height of type element-image.
            "edit_status TINYINT DEFAULT 0 NOT NULL," +                                                                             // 1 if edited element ( enum : {0.no-edit, 1.edit} ).
            "delete_status TINYINT DEFAULT 0 NOT NULL," +                                                                           // 1 if deleted element ( enum : {0.no-delete, 1.delete} ).
            "sync_status TINYINT DEFAULT 0 NOT NULL," +                                                                             // 1 if synced element ( enum : {0.not-synced, 1.synced} ).
            "conflict_status TINYINT DEFAULT 0 NOT NULL," +                                                                         // 1 if element in conflict-state ( enum : {0.no-conflict, 1.conflict} ).
            "upload_status TINYINT DEFAULT 0 NOT NULL," +                                                                           // 1 if element in upload-state ( enum : {0:no-upload, 1:uploading} ).
            "last_sync_date INTEGER NULL," +                                                                                        // last synced date of the element.
            "created_date INTEGER NULL," +                                                                                          // created date of the element.
            "last_modified_date INTEGER NULL," +                                                                                    // last modified date of the element.
            "file_size BIGINT," +                                                                                                   // size of the element file.
            "file_updated_status TINYINT DEFAULT 0 NOT NULL," +                                                                     // 1 if file of element is modified ( enum : {0:no-changes, 1:changes} ).
            "element_property_edit_status TINYINT DEFAULT 0 NOT NULL," +                                                            // 1 if element property is modified ( enum : {0:no-changes, 1:changes} ).
            "element_property_update_date INTEGER NULL," +                                                                          // last updated date of the element-properties.
            "local_edit_date INTEGER NULL," +                                                                                       // last edit date of the element.
            "local_property_edit_date INTEGER NULL," +                                                                              // last edit date of the element properties.
            "FOREIGN KEY (document_id) REFERENCES document_base(local_id) ON DELETE CASCADE," +                                     // Cascading delete operation for elements.
            "FOREIGN KEY (page_id) REFERENCES page_base(local_id) ON DELETE CASCADE" +                                              // Cascading delete operation for elements.
            ")";

    /**
     * No unique constraint on (element_id, property); the same name may repeat for one element.
     * Removed together with the element, including when the element itself goes through a document
     * or page cascade.
     */
    private static final String CREATE_TABLE_ELEMENT_PROPERTY_BASE = "CREATE TABLE IF NOT EXISTS element_property_base(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "element_id INTEGER NOT NULL," +                                                                                        // id of corresponding element.
            "property TEXT NOT NULL," +                                                                                             // name of the property of the element.
            "value TEXT NOT NULL," +                                                                                                // any value of the element-property.
            "FOREIGN KEY (element_id) REFERENCES element_base(local_id) ON DELETE CASCADE" +                                        // Cascading delete operation for element-properties.
            ")";

    /**
     * Same columns, types and defaults as document_base, but it roots a separate tree. The
     * conflict page, element and property tables reference this table and page_conflict, never the
     * base tables. Deleting a row here therefore cascades only through conflict rows and leaves
     * the base copy untouched.
     */
    private static final String CREATE_TABLE_DOCUMENT_CONFLICT = "CREATE TABLE IF NOT EXISTS document_conflict(" +
            "local_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "server_id INTEGER  NULL," +
            "user_id TEXT NOT NULL," +                                                                                              // user id of the document.
            "version INTEGER DEFAULT 1 NOT NULL," +                                                                                 // version of the document.
            "document_type TINYINT NOT NULL," +                                                                                     // document-type of the document entry ( 1 for document, 2 for book).
            "name VARCHAR(100)," +                                                                                                  // name of the document.
            "edit_status TINYINT DEFAULT 0 NOT NULL," +                                                                             // 1 if edited document ( enum : {0.no-edit, 1.edit} ).
            "delete_status TINYINT DEFAULT 0 NOT NULL," +                                                                           // 1 if deleted document ( enum : {0.no-delete, 1.delete} ).
            "sync_status TINYINT DEFAULT 0 NOT NULL," +                                                                             // 1 if synced document ( enum : {0.not-synced, 1.synced} ).
            "conflict_status TINYINT DEFAULT 0 NOT NULL," +                                                                             // 1 if document in conflict-state ( enum : {0.no-conflict, 1.conflict} ).
            "upload_status TINYINT DEFAULT 0 NOT NULL," +                                                                           // 1 if document in upload-state ( enum : {0:no-upload, 1:uploading} ).
            "preview_image_status TINYINT DEFAULT 0 NOT NULL," +                                                                    // 1 if preview-image of document is modified ( enum : {0:no-changes, 1:changes} ).
            "preview_image_path VARCHAR(255)," +                                                                                    // absolute path of the preview-image.
            "file_size BIGINT," +                                                                                                   // size of the document file.
            "file_path VARCHAR(255)," +                                                                                             // temporary file path of the document.
            "last_sync_date INTEGER NULL," +                                                                                        // last synced date of the document.
            "created_date INTEGER NULL," +                                                                                          // created date of the document.
            "last_modified_date INTEGER NULL," +                                                                                    // last modified date of the document.
            "file_updated_status TINYINT DEFAULT 0 NOT NULL," +                                                                     // 1 if file of document is modified ( enum : {0:no-changes, 1:changes} ).
            "document_property_edit_status TINYINT DEFAULT 0 NOT NULL," +                                                           // 1 if document property is modified ( enum : {0:no-changes, 1:changes} ).
            "page_id INTEGER NULL," +                                                                                               // id of the page in conflict if found any otherwise null value.
            "document_child_edit_status TINYINT DEFAULT 0 NOT NULL," +                                                              // 1 if any of the pages is modified otherwise 0 ( enum : {0:no-changes, 1:changes} ).
            "document_update_date INTEGER NULL," +                                                                                  // updated time of the document.
            "document_property_update_date INTEGER NULL," +                                                                         // last updated date of the document properties.
            "resolve_conflict TINYINT DEFAULT 0 NOT NULL," +                                                                        // 1 if user resolve the conflict of the document ( enum : {0:not-resolved, 1:resolved} ).
            "force_delete_status TINYINT DEFAULT 0 NOT NULL," +                                                                     // 1 if force-deleted document ( enum : {0.no-delete, 1.delete} ).
            "document_conflict_status TINYINT DEFAULT 0 NOT NULL," +                                                                // 1 if document in conflict state ( enum : {0.no-conflict, 1.conflict} ) else 0
            "local_edit_date INTEGER NULL," +                                                                                       // last edit date of the document.
            "local_property_edit_date INTEGER NULL," +                                                                              // last edit date of the document properties.
            "local_child_edit_date INTEGER NULL" +                                                                                  // last edit date of the document child
            ")";

    /**
     * No IF NOT EXISTS here either; it is safe only because onCreate runs on a new file. Rows
     * follow document_conflict, not document_base.
     */
    private static final String CREATE_TABLE_DOCUMENT_PROPERTY_CONFLICT = "CREATE TABLE document_property_conflict(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "document_id INTEGER NOT NULL," +                                                                                       // id of corresponding document.
            "property TEXT NOT NULL," +                                                                                             // name of the property of the document.
            "value TEXT NOT NULL," +                                                                                                // any value of the document-property.
            "FOREIGN KEY (document_id) REFERENCES document_conflict(local_id) ON DELETE CASCADE" +                                  // Cascading delete operation for document-properties.
            ")";

    /**
     * Mirror of page_base. Its document_id points at document_conflict, so the page and everything
     * under it follows the conflict document rather than the base one.
     */
    private static final String CREATE_TABLE_PAGE_CONFLICT = "CREATE TABLE IF NOT EXISTS page_conflict(" +
            "local_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "server_id INTEGER NULL," +
            "document_id INTEGER NOT NULL," +
            "page_index INTEGER NOT NULL," +                                                                                        // index of the page in the document.
            "version INTEGER DEFAULT 1 NOT NULL," +                                                                                 // version of the page.
            "preview_image_path VARCHAR(255) NULL," +                                                                               // absolute path of the preview-image.
            "edit_status TINYINT DEFAULT 0 NOT NULL," +                                                                             // 1 if edited page ( enum : {0.no-edit, 1.edit} ).
            "delete_status TINYINT DEFAULT 0 NOT NULL," +                                                                           // 1 if deleted page ( enum : {0.no-delete, 1.delete} ).
            "sync_status TINYINT DEFAULT 0 NOT NULL," +                                                                             // 1 if synced page ( enum : {0.not-synced, 1.synced} ).
            "conflict_status TINYINT DEFAULT 0 NOT NULL," +                                                                             // 1 if page in conflict-state ( enum : {0.no-conflict, 1.conflict} ).
            "upload_status TINYINT DEFAULT 0 NOT NULL," +                                                                           // 1 if page in upload-state ( enum : {0:no-upload, 1:uploading} ).
            "last_sync_date INTEGER NULL," +                                                                                        // last synced date of the page.
            "created_date INTEGER NULL," +                                                                                          // created date of the page.
            "last_modified_date INTEGER NULL," +                                                                                    // last modified date of the page.
            "page_property_edit_status TINYINT DEFAULT 0 NOT NULL," +                                                               // 1 if page property is modified ( enum : {0:no-changes, 1:changes} ).
            "page_child_edit_status TINYINT DEFAULT 0 NOT NULL," +                                                                  // 1 if any of the elements is modified otherwise 0 ( enum : {0:no-changes, 1:changes} ).
            "page_update_date INTEGER NULL," +                                                                                      // updated date of the page.
            "page_property_update_date INTEGER NULL," +                                                                             // last updated date of the page-properties.
            "resolve_conflict TINYINT DEFAULT 0 NOT NULL," +                                                                        // 1 if user resolve the conflict of the page ( enum : {0:not-resolved, 1:resolved} ).
            "local_edit_date INTEGER NULL," +                                                                                       // last edit date of the page.
            "local_property_edit_date INTEGER NULL," +                                                                              // last edit date of the page-properties.
            "local_child_edit_date INTEGER NULL," +                                                                                 // last edit date of the page-child.
            "FOREIGN KEY (document_id) REFERENCES document_conflict(local_id) ON DELETE CASCADE" +                                  // Cascading delete operation for pages.
            ")";

    /**
     * Follows page_conflict, so conflict page properties never reference base pages.
     */
    private static final String CREATE_TABLE_PAGE_PROPERTY_CONFLICT = "CREATE TABLE IF NOT EXISTS page_property_conflict(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "page_id INTEGER NOT NULL," +                                                                                           // id of corresponding page.
            "property TEXT NOT NULL," +                                                                                             // name of the property of the page.
            "value TEXT NOT NULL," +                                                                                                // any value of the page-property.
            "FOREIGN KEY (page_id) REFERENCES page_conflict(local_id) ON DELETE CASCADE" +                                           // Cascading delete operation for page-properties.
            ")";

    /**
     * Mirror of element_base, with both foreign keys pointing into the conflict tree. A cascade
     * started here or in page_conflict never reaches element_base.
     */
    private static final String CREATE_TABLE_ELEMENT_CONFLICT = "CREATE TABLE IF NOT EXISTS element_conflict(" +
            "local_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "server_id INTEGER NULL," +
            "document_id INTEGER NOT NULL," +
            "page_id INTEGER NULL," +
            "parent_type TINYINT NOT NULL," +                                                                                       // parent-type of the element ( enum: { 0:document, 1.page} )..
            "version INTEGER DEFAULT 1 NOT NULL," +                                                                                 // version of the element.
            "content_type TINYINT NOT NULL," +                                                                                      // content type of element ( { 1.laser, 2.eraser, 3.debug, 4.highlighter, 5.image, 6.event, 7.shape, 8.audio, 9.graph, 10.svg, 11.delete } ).
            "data_path VARCHAR(255) NULL," +                                                                                        // absolute path of the element-content(e.g. sdoc, image, audio, text).
            "image_type VARCHAR(25) NULL," +                                                                                        // element image-type i.e image extension.
            "image_width INTEGER NULL," +                                                                                           // image-width of type element-image.
            "image_height INTEGER NULL," +                                                                                          // image-height of type element-image.
            "edit_status TINYINT DEFAULT 0 NOT NULL," +                                                                             // 1 if edited element ( enum : {0.no-edit, 1.edit} ).
            "delete_status TINYINT DEFAULT 0 NOT NULL," +                                                                           // 1 if deleted element ( enum : {0.no-delete, 1.delete} ).
            "sync_status TINYINT DEFAULT 0 NOT NULL," +                                                                             // 1 if synced element ( enum : {0.not-synced, 1.synced} ).
            "conflict_status TINYINT DEFAULT 0 NOT NULL," +                                                                         // 1 if element in conflict-state ( enum : {0.no-conflict, 1.conflict} ).
            "upload_status TINYINT DEFAULT 0 NOT NULL," +                                                                           // 1 if element in upload-state ( enum : {0:no-upload, 1:uploading} ).
            "last_sync_date INTEGER NULL," +                                                                                        // last synced date of the element.
            "created_date INTEGER NULL," +                                                                                          // created date of the element.
            "last_modified_date INTEGER NULL," +                                                                                    // last modified date of the element.
            "file_size BIGINT," +                                                                                                   // size of the element file.
            "file_updated_status TINYINT DEFAULT 0 NOT NULL," +                                                                     // 1 if file of element is modified ( enum : {0:no-changes, 1:changes} ).
            "element_property_edit_status TINYINT DEFAULT 0 NOT NULL," +                                                            // 1 if element property is modified ( enum : {0:no-changes, 1:changes} ).
            "element_property_update_date INTEGER NULL," +                                                                          // last updated date of the element-properties.
            "local_edit_date INTEGER NULL," +                                                                                       // last edit date of the element.
            "local_property_edit_date INTEGER NULL," +                                                                              // last edit date of the element properties.
            "FOREIGN KEY (document_id) REFERENCES document_conflict(local_id) ON DELETE CASCADE," +                                 // Cascading delete operation for elements.
            "FOREIGN KEY (page_id) REFERENCES page_conflict(local_id) ON DELETE CASCADE" +                                          // Cascading delete operation for elements.
            ")";

    /**
     * Follows element_conflict; a cascade from the conflict tree ends here.
     */
    private static final String CREATE_TABLE_ELEMENT_PROPERTY_CONFLICT = "CREATE TABLE IF NOT EXISTS element_property_conflict(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "element_id INTEGER NOT NULL," +                                                                                        // id of corresponding element.
            "property TEXT NOT NULL," +                                                                                             // name of the property of the element.
            "value TEXT NOT NULL," +                                                                                                // any value of the element-property.
            "FOREIGN KEY (element_id) REFERENCES element_conflict(local_id) ON DELETE CASCADE" +                                    // Cascading delete operation for element-properties.
            ")";

    /**
     * No foreign key to document_base, so these rows are never removed by a cascade when a
     * document is deleted. Several rows may exist for one document_id, since nothing here is
     * unique besides id.
     */
    private static final String CREATE_TABLE_DOWNLOAD_CACHE_TEMP = "CREATE TABLE IF NOT EXISTS download_cache_temp(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "document_id INTEGER NOT NULL," +
            "version INTEGER NOT NULL," +
            "update_date INTEGER NOT NULL," +
            "download_json TEXT NOT NULL" +
            ")";

    /**
     * Parent of both notification tables below. With foreign key enforcement on, deleting a row
     * here removes every updated and conflicted entry attached to it.
     */
    private static final String CREATE_TABLE_NOTIFICATION_DETAILS = "CREATE TABLE IF NOT EXISTS notification_details(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "notification_time INTEGER NULL" +
            ")";

    /**
     * One notification can own many rows, one per document, page or element action it reports.
     * page_id and element_id have no foreign keys, so they are not checked against page_base or
     * element_base and are not cleared when those rows go.
     */
    private static final String CREATE_TABLE_NOTIFICATION_UPDATED_DOCUMENT = "CREATE TABLE IF NOT EXISTS notification_updated_document(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "notification_id TEXT NOT NULL," +
            "document_id INTEGER NOT NULL," +
            "document_action TINYINT," +                                                                                                                                         // Document actions : add-1, update-2, delete(force delete)-3,none-0.
            "document_details_update_status TINYINT," +                                                                                                                          // Document details update status : Applicable only if document-action is ADD or UPDATE                  // 0-default state, 1-successfully updated, 2-update failed
            "page_id INTEGER," +
            "page_action  TINYINT," +                                                                                                                                            // Page actions : add-1, update-2, delete-3,none-0
            "page_details_update_status TINYINT," +                                                                                                                             // Page details update status : Applicable only if page-action is ADD or UPDATE                 // 0-default state, 1-successfully updated, 2-update failed
            "element_id INTEGER," +                                                                                                                                              // Not-applicable for document-action and page-action as UPDATE.
            "element_action TINYINT," +                                                                                                                                          // Element actions : add-1, update-2, delete-3,none-0
            "FOREIGN KEY (notification_id) REFERENCES notification_details(id) ON DELETE CASCADE" +                                                                                     //foreign key delete cascade
            ")";

    /**
     * Same layout as notification_updated_document plus the two conflict-status columns. It
     * carries the same cascade from notification_details.
     */
    private static final String CREATE_TABLE_NOTIFICATION_CONFLICTED_DOCUMENT = "CREATE TABLE IF NOT EXISTS notification_conflicted_document(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "notification_id TEXT NOT NULL," +
            "document_id INTEGER NOT NULL," +
            "document_action TINYINT," +                                                                                                                                         // Document actions : add-1, update-2, delete(force delete)-3,none-0.
            "document_details_update_status TINYINT," +                                                                                                                          // Document details update status : Applicable only if document-action is ADD or UPDATE                  // 0-default state, 1-successfully updated, 2-update failed
            "document_details_conflict_status TINYINT," +                                                                                                                        // Document details conflict status : Applicable only if document-action is ADD or UPDATE             // 0-default state, 1-no-conflict, 2-conflict occurred
            "page_id INTEGER," +
            "page_action  TINYINT," +                                                                                                                                            // Page actions : add-1, update-2, delete-3,none-0
            "page_details_update_status TINYINT," +                                                                                                                             // Page details update status : Applicable only if page-action is ADD or UPDATE                 // 0-default state, 1-successfully updated, 2-update failed
            "page_details_conflict_status TINYINT," +                                                                                                                           // Page details conflict status : Applicable only if page-action is ADD or UPDATE                // 0-default state, 1-no-conflict, 2-conflict occurred
            "element_id INTEGER," +                                                                                                                                              // Not-applicable for document-action and page-action as UPDATE.
            "element_action TINYINT," +                                                                                                                                          // Element actions : add-1, update-2, delete-3,none-0
            "FOREIGN KEY (notification_id) REFERENCES notification_details(id) ON DELETE CASCADE" +                                                                                     //foreign key delete cascade
            ")";


    /**
     * id is INTEGER PRIMARY KEY without AUTOINCREMENT, so it is the rowid. An insert may set it
     * directly. When it is left out, SQLite uses one more than the current largest id, which can
     * reuse the id of a deleted last row. Neither server_id nor user_id is unique.
     */
    private static final String CREATE_TABLE_DOCUMENT_IDS = "CREATE TABLE IF NOT EXISTS document_ids(" +
            "id INTEGER PRIMARY KEY," +
            "server_id INTEGER NOT NULL," +
            "user_id TEXT NOT NULL" +
            ")";

    /**
     * Same layout and id rules as document_ids.
     */
    private static final String CREATE_TABLE_PAGE_IDS = "CREATE TABLE IF NOT EXISTS page_ids(" +
            "id INTEGER PRIMARY KEY," +
            "server_id INTEGER NOT NULL," +
            "user_id TEXT NOT NULL" +
            ")";

    /**
     * Same layout and id rules as document_ids.
     */
    private static final String CREATE_TABLE_ELEMENT_IDS = "CREATE TABLE IF NOT EXISTS element_ids(" +
            "id INTEGER PRIMARY KEY," +
            "server_id INTEGER NOT NULL," +
            "user_id TEXT NOT NULL" +
            ")";


    /**
     * The single helper for the process, created lazily by getInstance and never reset here.
     */
    private static InkSpaceSyncDBHelper dbHelper;
    /**
     * Null until initDB succeeds. After closeDB it still holds the closed handle.
     */
    private SQLiteDatabase mDB;

    /**
     * Private, so getInstance is the only way to obtain a helper. Constructing it opens nothing.
     * SQLiteOpenHelper defers opening the file, and running onCreate, until the first
     * getWritableDatabase call in initDB.
     */
    private InkSpaceSyncDBHelper(Context context) {
        // A null factory selects the default cursor factory.
        super(context,    // context
                DATABASE_NAME,   // Database file Name
                null,   // factory
                VERSION);    // database-version.
        InkLog.i(TAG, "Sync-Database created successfully");
    }

    /**
     * Synchronized so that two threads reaching first use at once cannot build two helpers, each
     * with its own connection to the same file. Only the first caller's context is kept; the
     * context passed on any later call is ignored.
     */
    public static synchronized InkSpaceSyncDBHelper getInstance(final Context context) {
        if (dbHelper == null) {
            dbHelper = new InkSpaceSyncDBHelper(context);
        }
        return dbHelper;
    }

    /**
     * This function is responsible to close the input cursor if it is not closed.
     */
    public void closeCursor(final Cursor cursor) {
        // Does nothing for a null or already closed cursor, so calling it twice, or from a finally
        // block after a failed query, is harmless.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Leaves mDB pointing at the closed handle; nothing here clears it. Does nothing before the
     * first initDB.
     */
    public void closeDB() {
        if (mDB != null)
            mDB.close();
    }

    /**
     * Returns null before the first successful initDB, and the closed handle after closeDB, until
     * initDB opens the database again.
     */
    public SQLiteDatabase getDB() {
        return mDB;
    }

    /**
     * Opens the database through the helper, which runs onCreate on the first open of a new file,
     * and then turns on write-ahead logging. Returns false when opening throws or the handle is
     * not open. getDB is only usable after a true result.
     */
    public synchronized boolean initDB() {
        try {
            // If this throws, mDB keeps whatever it held before. The catch below then closes that
            // earlier handle, not a new one.
            mDB = getWritableDatabase();
        } catch (Exception e) {
            // Closes any earlier handle still held in mDB, so a failed open does not leave an open
            // connection in that field.
            closeDB();
            return false;
        }

        if (mDB.isOpen()) {
            // Runs after every successful open, not only after creation. Write-ahead logging lets
            // reads on other pooled connections go on while a write is in progress.
            mDB.enableWriteAheadLogging();
            return true;
        }
        return false;
    }

    /**
     * Runs when the database is opened, before onCreate and outside any transaction. The setting
     * is kept in the database's configuration, so foreign key enforcement and its cascades apply
     * on each connection, also on those that enableWriteAheadLogging in initDB opens anew.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        db.setForeignKeyConstraintsEnabled(true);
    }

    /**
     * Called by SQLiteOpenHelper only while the file's stored version is 0, inside a transaction
     * it opens itself. If any statement below throws, every table made so far rolls back and the
     * version stays 0, so the next initDB runs the whole creation again. Each referenced table is
     * created before the tables that point at it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("PRAGMA foreign_keys=ON;");

        // create document table
        db.execSQL(CREATE_TABLE_DOCUMENT_BASE);
        InkLog.i(TAG, "document-base table created successfully");

        //create page table
        db.execSQL(CREATE_TABLE_PAGE_BASE);
        InkLog.i(TAG, "page-base table created successfully");

        //create element table
        db.execSQL(CREATE_TABLE_ELEMENT_BASE);
        InkLog.i(TAG, "element-base table created successfully");

        //create document-property table
        db.execSQL(CREATE_TABLE_DOCUMENT_PROPERTY_BASE);
        InkLog.i(TAG, "document-property-base table created successfully");

        //create page-property table
        db.execSQL(CREATE_TABLE_PAGE_PROPERTY_BASE);
        InkLog.i(TAG, "page-property-base table created successfully");

        //create element-property table
        db.execSQL(CREATE_TABLE_ELEMENT_PROPERTY_BASE);
        InkLog.i(TAG, "element-property-base table created successfully");


        //create document-conflict table
        db.execSQL(CREATE_TABLE_DOCUMENT_CONFLICT);
        InkLog.i(TAG, "document-conflict table created successfully");

        //create page-conflict table
        db.execSQL(CREATE_TABLE_PAGE_CONFLICT);
        InkLog.i(TAG, "page-conflict table created successfully");

        //create element-conflict table
        db.execSQL(CREATE_TABLE_ELEMENT_CONFLICT);
        InkLog.i(TAG, "element-conflict table created successfully");

        //create document-property-conflict table
        db.execSQL(CREATE_TABLE_DOCUMENT_PROPERTY_CONFLICT);
        InkLog.i(TAG, "document-property-conflict table created successfully");

        //create page-property-conflict table
        db.execSQL(CREATE_TABLE_PAGE_PROPERTY_CONFLICT);
        InkLog.i(TAG, "page-property-conflict table created successfully");

        //create element-property-conflict table
        db.execSQL(CREATE_TABLE_ELEMENT_PROPERTY_CONFLICT);
        InkLog.i(TAG, "element-property-conflict table created successfully");

        //create download-cache-table
        db.execSQL(CREATE_TABLE_DOWNLOAD_CACHE_TEMP);
        InkLog.i(TAG, "download_cache_temp table created successfully");

        //create notification details table
        db.execSQL(CREATE_TABLE_NOTIFICATION_DETAILS);
        InkLog.i(TAG, "notification_details table created successfully");

        //create notification updated document table
        db.execSQL(CREATE_TABLE_NOTIFICATION_UPDATED_DOCUMENT);
        InkLog.i(TAG, "notification_updated_document table created successfully");

        //create notification conflicted document table
        db.execSQL(CREATE_TABLE_NOTIFICATION_CONFLICTED_DOCUMENT);
        InkLog.i(TAG, "notification_conflicted_document table created successfully");

        // create document-ids table
        db.execSQL(CREATE_TABLE_DOCUMENT_IDS);
        InkLog.i(TAG, "document_ids table created successfully");

        //create page-ids table
        db.execSQL(CREATE_TABLE_PAGE_IDS);
        InkLog.i(TAG, "page_ids table created successfully");

        //create element-ids table
        db.execSQL(CREATE_TABLE_ELEMENT_IDS);
        InkLog.i(TAG, "element_ids table created successfully");

    }

    /**
     * Called only when VERSION is raised above the version already stored in an existing file. The
     * body makes no schema change, so after such a raise the file is stamped with the new version
     * while its tables stay exactly as onCreate built them. New tables or columns for existing
     * installs have to be added here, because onCreate is not run again for that file.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
