/*
 * Defines and opens the app's single SQLite database. A lazily created shared helper, obtained
 * through getInstance, owns one writable connection that initDB opens and closeDB closes. Opening
 * the database through getWritableDatabase makes the framework run onConfigure, which turns on
 * foreign-key enforcement. On the first open only, it also runs onCreate, which executes the
 * CREATE TABLE strings built here from the Table and Columns name constants. The tables form a
 * user, document, page, element hierarchy, each level with a key/value property table, plus
 * processed_data and request_details tables that carry no foreign keys.
 */
package com.renreria.zushi.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Extends SQLiteOpenHelper, so the framework chooses between onCreate and onUpgrade by comparing
 * VERSION with the version stored inside the database file.
 */
public class InkSpaceDBHelper extends SQLiteOpenHelper {

    /**
     * The framework resolves this relative name inside the app's database directory. Changing it
     * makes the helper open a new, empty file rather than rename the existing one.
     */
    private final static String DATABASE_NAME = "inkspace.db";
    private final static String TAG = "InkSpaceDBHelper";
    /**
     * Raising this number makes getWritableDatabase call onUpgrade for files stored at a lower
     * version. onCreate is not run again for those files.
     */
    private final static int VERSION = 1;
    /**
     * Set once by getInstance and kept for the life of the process. Only the Context given on the
     * first call is ever passed to the constructor; later calls ignore their argument.
     */
    private static InkSpaceDBHelper dbHelper = null;

    /**
     * Connection from the last successful initDB call. It is null before that and still holds the
     * closed object after closeDB.
     */
    private SQLiteDatabase mDB;

    /**
     * Private, so getInstance is the only way to build the helper. The super call only records
     * name and version; the file itself is opened lazily on the first getWritableDatabase call.
     */
    private InkSpaceDBHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
        InkLog.i(TAG, "Edit Database created successfully");
    }

    /**
     * Table names shared by the CREATE strings below and by any query that uses these constants,
     * so both agree on one spelling.
     */
    public static class Table {

        public static final String USER = "user";
        public static final String USER_SETTINGS = "user_settings";
        public static final String DOCUMENT = "document";
        public static final String PAGE = "page";
        public static final String ELEMENT = "element";
        public static final String DOCUMENT_PROPERTY = "document_property";
        public static final String PAGE_PROPERTY = "page_property";
        public static final String ELEMENT_PROPERTY = "element_property";
        public static final String DOCUMENT_IDS = "document_ids";
        public static final String PAGE_IDS = "page_ids";
        public static final String ELEMENT_IDS = "element_ids";
        public static final String DOWNLOAD_CACHE_TEMP = "download_cache_temp";
        public static final String PROCESSED_DATA = "processed_data";
        public static final String REQUEST_DETAILS = "request_details";
        public static final String NOTIFICATION_DETAILS = "notification_details";
        public static final String NOTIFICATION_UPDATED_DOCUMENT = "notification_updated_document";
        public static final String NOTIFICATION_CONFLICTED_DOCUMENT = "notification_conflicted_document";

        // Base Table
        public static final String DOCUMENT_BASE = "document_base";
        public static final String PAGE_BASE = "page_base";
        public static final String ELEMENT_BASE = "element_base";
        public static final String DOCUMENT_PROPERTY_BASE = "document_property_base";
        public static final String PAGE_PROPERTY_BASE = "page_property_base";
        public static final String ELEMENT_PROPERTY_BASE = "element_property_base";

        // Conflict Table
        public static final String DOCUMENT_CONFLICT = "document_conflict";
        public static final String PAGE_CONFLICT = "page_conflict";
        public static final String ELEMENT_CONFLICT = "element_conflict";
        public static final String DOCUMENT_PROPERTY_CONFLICT = "document_property_conflict";
        public static final String PAGE_PROPERTY_CONFLICT = "page_property_conflict";
        public static final String ELEMENT_PROPERTY_CONFLICT = "element_property_conflict";
    }

    /**
     * Column names shared across tables: one constant, such as local_id or edit_status, names the
     * matching column in each table that has it. Editing a value here changes only the SQL built
     * from now on. Devices that already have the database keep the old column name, because
     * onCreate does not run again for them.
     */
    public static class Columns {

        public static final String id = "id";
        public static final String local_id = "local_id";
        public static final String server_id = "server_id";
        public static final String user_id = "user_id";
        public static final String upload_status = "upload_status";
        public static final String sync_status = "sync_status";
        public static final String last_sync_date = "last_sync_date";
        public static final String update_date = "update_date";
        public static final String created_date = "created_date";
        public static final String last_modified_date = "last_modified_date";
        public static final String version = "version";

        // User Table Columns
        public static final String access_token = "access_token";
        public static final String user_status = "user_status";
        public static final String inkspace_status = "inkspace_status";
        public static final String login_type = "login_type";
        public static final String is_active_user = "is_active_user";

        // User Settings Table Column
        public static final String next_page_token = "next_page_token";
        public static final String auto_upload_status = "auto_upload_status";
        public static final String download_sync_status = "download_sync_status";
        public static final String sync_interval = "sync_interval";
        public static final String cache_status = "cache_status";
        public static final String cache_limit = "cache_limit";
        public static final String wifi_sync = "wifi_sync";

        // Document, Base Table, Conflict Table Columns
        public static final String document_id = "document_id";
        public static final String document_type = "document_type";
        public static final String name = "name";
        public static final String edit_status = "edit_status";
        public static final String delete_status = "delete_status";
        public static final String conflict_status = "conflict_status";
        public static final String preview_image_status = "preview_image_status";
        public static final String preview_image_path = "preview_image_path";
        public static final String file_size = "file_size";
        public static final String page_id = "page_id";
        public static final String page_index = "page_index";
        public static final String file_path = "file_path";
        public static final String file_updated_status = "file_updated_status";
        public static final String document_action = "document_action";
        public static final String page_action = "page_action ";
        public static final String element_action = "element_action";
        public static final String document_property_edit_status = "document_property_edit_status";
        public static final String document_update_date = "document_update_date";
        public static final String document_property_update_date = "document_property_update_date";
        public static final String page_property_edit_status = "page_property_edit_status";
        public static final String page_child_edit_status = "page_child_edit_status";
        public static final String page_update_date = "page_update_date";
        public static final String page_property_update_date = "page_property_update_date";
        public static final String resolve_conflict = "resolve_conflict";
        public static final String document_details_update_status = "document_details_update_status";
        public static final String document_details_conflict_status = "document_details_conflict_status";
        public static final String page_details_update_status = "page_details_update_status";
        public static final String page_details_conflict_status = "page_details_conflict_status";
        public static final String local_edit_date = "local_edit_date";
        public static final String local_property_edit_date = "local_property_edit_date";
        public static final String local_child_edit_date = "local_child_edit_date";

        // Element Table Column
        public static final String parent_type = "parent_type";
        public static final String content_type = "content_type";
        public static final String data_path = "data_path";
        public static final String image_type = "image_type";
        public static final String image_width = "image_width";
        public static final String image_height = "image_height";
        public static final String element_property_edit_status = "element_property_edit_status";
        public static final String element_property_update_date = "element_property_update_date";

        // Document Conflict Table Column
        public static final String document_conflict_status = "document_conflict_status";

        public static final String force_delete_status = "force_delete_status";

        // Child Edit Status Columns
        public static final String document_child_edit_status = "document_child_edit_status";

        // Property, Base Tables Column
        public static final String property = "property";
        public static final String value = "value";

        // Element Table Column
        public static final String element_id = "element_id";

        // Processed Data Table Column
        public static final String action = "action";
        public static final String is_retry_request = "is_retry_request";
        public static final String is_force_upload = "is_force_upload";
        public static final String is_force_delete = "is_force_delete";
        public static final String sync_type = "sync_type";
        public static final String is_file_included = "is_file_included";
        public static final String revert_edit_json = "revert_edit_json";
        public static final String processed_json = "processed_json";
        public static final String upload_id = "upload_id";
        public static final String download_json = "download_json";
        public static final String request_id = "request_id";
        public static final String notification_id = "notification_id";

        // Request Details Table Columns
        public static final String request_status = "request_status";
        public static final String request_create_date = "request_create_date";
        public static final String retry_count = "retry_count";

        // Notification Details Table Columns
        public static final String notification_time = "notification_time";
    }

    /**
     * user_id is the text primary key, so a second row with the same id violates the key.
     * access_token is NOT NULL with no default, so every insert has to supply it.
     */
    private static final String CREATE_TABLE_USER = "CREATE TABLE " + Table.USER + "("
            + Columns.user_id + " TEXT NOT NULL PRIMARY KEY,"
            + Columns.user_status + " INTEGER DEFAULT 1 NOT NULL,"
            + Columns.inkspace_status + " INTEGER DEFAULT 1 NOT NULL,"
            + Columns.access_token + " TEXT NOT NULL,"
            + Columns.login_type + " TINYINT DEFAULT 1 NOT NULL,"
            + Columns.is_active_user + " TINYINT DEFAULT 1 NOT NULL" + ")";

    /**
     * Each row points at a user through a foreign key with no ON DELETE clause. While foreign keys
     * are enforced, a user row cannot be deleted as long as settings rows still reference it.
     * Columns left out of an insert take the defaults shown, for example sync_interval 15 and
     * wifi_sync 0.
     */
    private static final String CREATE_TABLE_USER_SETTINGS = "CREATE TABLE " + Table.USER_SETTINGS + "("
            + Columns.user_id + " TEXT NOT NULL,"
            + Columns.next_page_token + " VARCHAR(45) NULL,"
            + Columns.update_date + " INTEGER NULL,"
            + Columns.auto_upload_status + " TINYINT DEFAULT 1,"
            + Columns.download_sync_status + " TINYINT DEFAULT 1,"
            + Columns.sync_interval + " INTEGER DEFAULT 15,"
            + Columns.cache_status + " TINYINT DEFAULT 1,"
            + Columns.cache_limit + " INTEGER DEFAULT 536870912,"
            +  Columns.wifi_sync + " TINYINT DEFAULT 0, "
            + "FOREIGN KEY (" + Columns.user_id + ")"
            + " REFERENCES " + Table.USER + "(" + Columns.user_id + ")" + ")";

    /**
     * local_id is an AUTOINCREMENT key, so SQLite never hands out the id of a deleted document
     * again. server_id stays NULL until a value is written. Like user_settings, this table
     * references user without cascade. Deleting a document removes its pages, elements and
     * document properties through the ON DELETE CASCADE clauses of those tables, and through them
     * the page and element properties too. SQLite does not enforce the VARCHAR lengths; the
     * columns only get text affinity.
     */
    private static final String CREATE_TABLE_DOCUMENT = "CREATE TABLE IF NOT EXISTS " + Table.DOCUMENT + "("
            + Columns.local_id + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + Columns.server_id + " INTEGER  NULL,"
            + Columns.user_id + " TEXT NOT NULL,"
            + Columns.version + " INTEGER DEFAULT 1 NOT NULL,"
            + Columns.document_type + " TINYINT NOT NULL,"
            + Columns.name + " VARCHAR(100),"
            + Columns.edit_status + " TINYINT DEFAULT 0 NOT NULL,"
            + Columns.delete_status + " TINYINT DEFAULT 0 NOT NULL,"
            + Columns.sync_status + " TINYINT DEFAULT 0 NOT NULL,"
            + Columns.conflict_status + " TINYINT DEFAULT 0 NOT NULL,"
            + Columns.upload_status + " TINYINT DEFAULT 0 NOT NULL,"
            + Columns.preview_image_status + " TINYINT DEFAULT 0 NOT NULL,"
            + Columns.preview_image_path + " VARCHAR(255),"
            + Columns.file_size + " BIGINT,"
            + Columns.file_path + " VARCHAR(255),"
            + Columns.last_sync_date + " INTEGER NULL,"
            + Columns.created_date + " INTEGER NULL,"
            + Columns.last_modified_date + " INTEGER NULL,"
            + Columns.file_updated_status + " TINYINT DEFAULT 0 NOT NULL,"
            + Columns.document_property_edit_status + " TINYINT DEFAULT 0 NOT NULL,"
            + Columns.page_id + " INTEGER NULL,"
            + Columns.document_child_edit_status + " TINYINT DEFAULT 0 NOT NULL,"
            + Columns.document_update_date + " INTEGER NULL,"
            + Columns.document_property_update_date + " INTEGER NULL,"
            + Columns.resolve_conflict + " TINYINT DEFAULT 0 NOT NULL,"
            + Columns.force_delete_status + " TINYINT DEFAULT 0 NOT NULL,"
            + Columns.document_conflict_status + " TINYINT DEFAULT 0 NOT NULL,"
            + Columns.local_edit_date + " INTEGER NULL,"
            + Columns.local_property_edit_date + " INTEGER NULL,"
            + Columns.local_child_edit_date + " INTEGER NULL,"
            + "FOREIGN KEY (" + Columns.user_id + ")"
            + " REFERENCES " + Table.USER + "(" + Columns.user_id + ")" + ")";

    /**
     * document_id must match an existing document local_id while foreign keys are on, so a page
     * can only be inserted after its document. page_index is NOT NULL with no default, so each
     * insert supplies it. Deleting the page cascades to its elements and page_property rows.
     */
    private static final String CREATE_TABLE_PAGE = "CREATE TABLE IF NOT EXISTS " + Table.PAGE + "("
            + Columns.local_id + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + Columns.server_id + " INTEGER NULL,"
            + Columns.document_id + " INTEGER NOT NULL,"
            + Columns.page_index + " INTEGER NOT NULL,"
            + Columns.version + " INTEGER DEFAULT 1 NOT NULL,"
            + Columns.preview_image_path + " VARCHAR(255) NULL,"
            + Columns.edit_status + " TINYINT DEFAULT 0 NOT NULL,"
            + Columns.delete_status + " TINYINT DEFAULT 0 NOT NULL,"
            + Columns.sync_status + " TINYINT DEFAULT 0 NOT NULL,"
            + Columns.conflict_status + " TINYINT DEFAULT 0 NOT NULL,"
            + Columns.upload_status + " TINYINT DEFAULT 0 NOT NULL,"
            + Columns.last_sync_date + " INTEGER NULL,"
            + Columns.created_date + " INTEGER NULL,"
            + Columns.last_modified_date + " INTEGER NULL,"
            + Columns.page_property_edit_status + " TINYINT DEFAULT 0 NOT NULL,"
            + Columns.page_child_edit_status + " TINYINT DEFAULT 0 NOT NULL,"
            + Columns.page_update_date + " INTEGER NULL,"
            + Columns.page_property_update_date + " INTEGER NULL,"
            + Columns.resolve_conflict + " TINYINT DEFAULT 0 NOT NULL,"
            + Columns.local_edit_date + " INTEGER NULL,"
            + Columns.local_property_edit_date + " INTEGER NULL,"
            + Columns.local_child_edit_date + " INTEGER NULL,"
            + "FOREIGN KEY (" + Columns.document_id + ")"
            + " REFERENCES " + Table.DOCUMENT + "(" + Columns.local_id + ")"
            + " ON DELETE CASCADE" + ") ";

    /**
     * An element references its document and, optionally, its page. A NULL page_id is not checked
     * by the foreign key, so an element can belong to a document without a page. Deleting either
     * parent row deletes the element, and with it its element_property rows. parent_type and
     * content_type are NOT NULL without defaults, so every insert must give them.
     */
    private static final String CREATE_TABLE_ELEMENT = "CREATE TABLE IF NOT EXISTS " + Table.ELEMENT + "("
            + Columns.local_id + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + Columns.server_id + " INTEGER NULL,"
            + Columns.document_id + " INTEGER NOT NULL,"
            + Columns.page_id + " INTEGER NULL,"
            + Columns.parent_type + " TINYINT NOT NULL,"
            + Columns.version + " INTEGER DEFAULT 1 NOT NULL,"
            + Columns.content_type + " TINYINT NOT NULL,"
            + Columns.data_path + " VARCHAR(255) NULL,"
            + Columns.image_type + " VARCHAR(25) NULL,"
            + Columns.image_width + " INTEGER NULL,"
            + Columns.image_height + " INTEGER NULL,"
            + Columns.edit_status + " TINYINT DEFAULT 0 NOT NULL,"
            + Columns.delete_status + " TINYINT DEFAULT 0 NOT NULL,"
            + Columns.sync_status + " TINYINT DEFAULT 0 NOT NULL,"
            + Columns.conflict_status + " TINYINT DEFAULT 0 NOT NULL,"
            + Columns.upload_status + " TINYINT DEFAULT 0 NOT NULL,"
            + Columns.last_sync_date + " INTEGER NULL,"
            + Columns.created_date + " INTEGER NULL,"
            + Columns.last_modified_date + " INTEGER NULL,"
            + Columns.file_size + " BIGINT,"
            + Columns.file_updated_status + " TINYINT DEFAULT 0 NOT NULL,"
            + Columns.element_property_edit_status + " TINYINT DEFAULT 0 NOT NULL,"
            + Columns.element_property_update_date + " INTEGER NULL,"
            + Columns.local_edit_date + " INTEGER NULL,"
            + Columns.local_property_edit_date + " INTEGER NULL,"
            + "FOREIGN KEY (" + Columns.document_id + ")"
            + " REFERENCES " + Table.DOCUMENT + "(" + Columns.local_id + ")"
            + " ON DELETE CASCADE,"
            + "FOREIGN KEY (" + Columns.page_id + ")"
            + " REFERENCES " + Table.PAGE + "(" + Columns.local_id + ")"
            + " ON DELETE CASCADE)";

    /**
     * One row per property, with both text columns required. No unique constraint covers
     * document_id and property, so the same property can appear in several rows for one document.
     * Plain CREATE TABLE is enough here because onCreate only runs on a file with no schema yet.
     */
    private static final String CREATE_TABLE_DOCUMENT_PROPERTY = "CREATE TABLE " + Table.DOCUMENT_PROPERTY + "("
            + Columns.id + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + Columns.document_id + " INTEGER NOT NULL,"
            + Columns.property + " TEXT NOT NULL,"
            + Columns.value + " TEXT NOT NULL,"
            + "FOREIGN KEY (" + Columns.document_id + ")"
            + " REFERENCES " + Table.DOCUMENT + "(" + Columns.local_id + ")"
            + " ON DELETE CASCADE" + ")";

    /**
     * Same key/value layout as document_property, tied to a page row and removed together with it.
     */
    private static final String CREATE_TABLE_PAGE_PROPERTY = "CREATE TABLE IF NOT EXISTS " + Table.PAGE_PROPERTY + "("
            + Columns.id + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + Columns.page_id + " INTEGER NOT NULL,"
            + Columns.property + " TEXT NOT NULL,"
            + Columns.value + " TEXT NOT NULL,"
            + "FOREIGN KEY (" + Columns.page_id + ")"
            + " REFERENCES " + Table.PAGE + "(" + Columns.local_id + ")"
            + " ON DELETE CASCADE" + ")";

    /**
     * Same key/value layout, tied to an element row. In all three property tables value has TEXT
     * affinity, so a number written there is stored and read back as text.
     */
    private static final String CREATE_TABLE_ELEMENT_PROPERTY = "CREATE TABLE IF NOT EXISTS "
            + Table.ELEMENT_PROPERTY + "("
            + Columns.id + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + Columns.element_id + " INTEGER NOT NULL,"
            + Columns.property + " TEXT NOT NULL,"
            + Columns.value + " TEXT NOT NULL,"
            + "FOREIGN KEY (" + Columns.element_id + ")"
            + " REFERENCES " + Table.ELEMENT + "(" + Columns.local_id + ")"
            + " ON DELETE CASCADE" + ")";

    /**
     * There are no foreign keys here: document_id, page_id and element_id are plain integers.
     * These rows are neither checked against the content tables nor removed when a document, page
     * or element is deleted. The flag columns are nullable INTEGERs without defaults, so a column
     * that was not written reads back as NULL rather than 0.
     */
    private static final String CREATE_TABLE_PROCESSED_DATA = "CREATE TABLE IF NOT EXISTS "
            + Table.PROCESSED_DATA + "("
            + Columns.id + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + Columns.document_id + " INTEGER NOT NULL,"
            + Columns.action + " INTEGER NOT NULL,"
            + Columns.page_id + " INTEGER,"
            + Columns.element_id + " INTEGER,"
            + Columns.sync_type + " INTEGER NOT NULL,"
            + Columns.is_retry_request + " INTEGER,"
            + Columns.is_force_upload + " INTEGER,"
            + Columns.is_force_delete + " INTEGER,"
            + Columns.is_file_included + " INTEGER,"
            + Columns.last_sync_date + " INTEGER,"
            + Columns.version + " INTEGER,"
            + Columns.upload_id + " TEXT,"
            + Columns.file_path + " TEXT,"
            + Columns.revert_edit_json + " TEXT,"
            + Columns.processed_json + " TEXT,"
            + Columns.request_id + " TEXT" + ")";

    /**
     * Keyed by the text request_id, the same kind of value processed_data stores in its request_id
     * column, though no foreign key links the two. request_status and retry_count start at 0 when
     * an insert leaves them out.
     */
    private static final String CREATE_TABLE_REQUEST_DETAILS = "CREATE TABLE IF NOT EXISTS "
            + Table.REQUEST_DETAILS + "("
            + Columns.request_id + " TEXT PRIMARY KEY,"
            + Columns.request_status + " TINYINT DEFAULT 0 NOT NULL,"
            + Columns.request_create_date + " INTEGER NULL,"
            + Columns.retry_count + " TINYINT DEFAULT 0 NOT NULL" + ")";

    /**
     * Called by the framework only when VERSION is higher than the version stored in an existing
     * file. Since onCreate is skipped in that case, the schema of an existing database changes
     * only through this method.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    /**
     * Runs when the database is opened, before onCreate and outside any transaction. The setting
     * is kept in the database's configuration, so it also holds on the connections that
     * enableWriteAheadLogging in initDB opens anew.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // With enforcement on, an insert whose parent row is missing fails, and so does a delete
        // of a referenced row without cascade. The ON DELETE CASCADE clauses in the table
        // definitions also take effect only when this is on.
        db.setForeignKeyConstraintsEnabled(true);
    }

    /**
     * Synchronized on the class, so two threads calling at once cannot build two helpers over the
     * same file. The helper is built on the first call and returned unchanged afterwards. The
     * database is not opened here; initDB does that.
     */
    public static synchronized InkSpaceDBHelper getInstance(Context context) {
        if (dbHelper == null) {
            dbHelper = new InkSpaceDBHelper(context);
        }
        return dbHelper;
    }

    /**
     * All holders of the singleton share this one mDB, so closing it closes the connection for
     * each of them. The field is not cleared, so getDB keeps returning the closed object until
     * initDB runs again. On that call getWritableDatabase opens a fresh connection.
     */
    public void closeDB() {
        if (mDB != null) {
            mDB.close();
        }
    }

    /**
     * Returns null until an initDB call has assigned mDB.
     */
    public SQLiteDatabase getDB() {
        return mDB;
    }

    /**
     * Synchronized on the helper, so concurrent callers open the database one after another. On
     * later calls getWritableDatabase hands back the connection that is already open. The method
     * returns true only when the returned database reports itself open.
     */
    public synchronized boolean initDB() {
        try {
            // On first use this creates the file if needed and runs onConfigure, then onCreate or
            // onUpgrade. A failure in any of them arrives as the exception caught below.
            mDB = this.getWritableDatabase();
        } catch (Exception e) {
            // mDB is not assigned when the call throws. This line therefore closes whatever
            // connection an earlier successful call left, or does nothing if there was none.
            closeDB();
            return false;
        }
        boolean isDBOpened = mDB.isOpen();
        if (isDBOpened) {
            // Write-ahead logging lets reads on other connections run alongside a write. Its
            // boolean result is not checked, so initDB still returns true if the mode stays off.
            mDB.enableWriteAheadLogging();
        }
        return isDBOpened;
    }

    /**
     * Runs once, inside the framework's transaction, when the file has no schema version yet. If
     * any statement throws, the transaction rolls back and no version is stored, so the next open
     * runs this method again from the start.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("PRAGMA foreign_keys=ON;");
        // Creation order follows the references: user comes before the tables pointing at it,
        // document before page and element, page before element and page_property, and element
        // before element_property.
        db.execSQL(CREATE_TABLE_USER);
        InkLog.i(TAG, "user table created successfully");
        db.execSQL(CREATE_TABLE_USER_SETTINGS);
        InkLog.i(TAG, "user-settings table created successfully");
        db.execSQL(CREATE_TABLE_DOCUMENT);
        InkLog.i(TAG, "document table created successfully");
        db.execSQL(CREATE_TABLE_PAGE);
        InkLog.i(TAG, "page table created successfully");
        db.execSQL(CREATE_TABLE_ELEMENT);
        InkLog.i(TAG, "element table created successfully");
        db.execSQL(CREATE_TABLE_DOCUMENT_PROPERTY);
        InkLog.i(TAG, "document-property table created successfully");
        db.execSQL(CREATE_TABLE_PAGE_PROPERTY);
        InkLog.i(TAG, "page-property table created successfully");
        db.execSQL(CREATE_TABLE_ELEMENT_PROPERTY);
        InkLog.i(TAG, "element-property table created successfully");
        // processed_data and request_details reference no other table, so they can come last.
        db.execSQL(CREATE_TABLE_PROCESSED_DATA);
        InkLog.i(TAG, "processed-data table created successfully");
        db.execSQL(CREATE_TABLE_REQUEST_DETAILS);
        InkLog.i(TAG, "request-details table created successfully");
    }

    /**
     * A null cursor or one already closed is left alone, so calling this twice, or on a query that
     * produced no cursor, does nothing more.
     */
    public static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
