package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;
import com.renreria.zushi.helpers.NotificationData;
import com.renreria.zushi.helpers.ParseUploadSyncResponse;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Data access for pages kept in two databases: the edit database through InkSpaceDBHelper (tables
 * page and page_property) and the sync database through InkSpaceSyncDBHelper (page_base,
 * page_conflict, page_ids and their property tables). The dbHelper field is fetched again at the
 * start of each method that uses it.
 */
public class PageDao {

  private InkSpaceDBHelper dbHelper;
  private Context context;

  /**
   * Returns the base property list of a page.
   *
   * @param pageId,
   *            unique ID of the page.
   * @return the property list of a page.
   * @throws CloudError internal error.
   */
  public List<MetaDataEntity> getMetaDataListBase(int pageId) throws CloudError {

    // The sync database must open, otherwise an internal error is thrown before any read.
    InkSpaceSyncDBHelper helper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
    if (!helper.initDB()) {
      throw CloudError.INTERNAL_ERROR;
    }

    return getMetaDataListBase(pageId, helper);

  }
  /**
   * returns the conflicted property list of a page.
   *
   * @param pageId,
   *            unique ID of the page.
   * @return the meta data list.
   * @throws CloudError if an internal error occurs.
   */
  public List<MetaDataEntity> getMetaDataListConflicted(int pageId) throws CloudError {

    InkSpaceSyncDBHelper helper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
    if (!helper.initDB()) {
      throw CloudError.INTERNAL_ERROR;
    }

    return getMetaDataListConflicted(helper, pageId);

  }

  /**
   * Returns the meta data entity for the given page and property identifier.
   * Returns null if the identifier was not found.
   *
   * @param pageId,
   *            unique ID of the page.
   * @param propertyName,
   *            the property name to retrieve.
   * @return the found entity or null if not exists.
   * @throws CloudError internal error.
   */
  public MetaDataEntity getMetadata(int pageId, String propertyName) throws CloudError {

    dbHelper = InkSpaceDBHelper.getInstance(context);

    if (!dbHelper.initDB()) {
      InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
      throw CloudError.INTERNAL_ERROR;
    }

    // Bound arguments, so the property name needs no escaping. Only the first matching row is
    // returned.
    String[] args = {String.valueOf(pageId), propertyName};
    String selectQuery = "SELECT * FROM page_property WHERE page_id = ? AND property = ?";

    Cursor cursor = dbHelper.getDB().rawQuery(selectQuery, args);

    MetaDataEntity metaDataEntity = null;

    if (cursor.moveToFirst()) {
      metaDataEntity = new MetaDataEntity(cursor);
      InkSpaceDBHelper.closeCursor(cursor);
    }

    InkSpaceDBHelper.closeCursor(cursor);

    return metaDataEntity;
  }

  /**
   * This methods checks for the maximum page index of the base table and the new to inserted page/version from the edit
   * table.
   * Increase the result and returns for insert.
   *
   * @param helper     database instance, will be generated if it is null.
   * @param documentId unique id of the document.
   * @return the max page index and the page index of the new page/version.
   * @throws CloudError internal error.
   */
  public int getNewPageIndexToInsert(InkSpaceSyncDBHelper helper, int documentId) throws CloudError {
    // A caller may pass null to have the sync database opened here. A helper that is passed in is
    // used as given, without initDB.
    if (helper == null) {
      helper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
      if (!helper.initDB()) {
        InkLog.i("InkSpace-PageDao",
            "Failed to init InkSpaceSyncDBHelper instance. PageDao#getNewPageIndexToInsert(...)");
        throw CloudError.INTERNAL_ERROR;
      }
    }

    // The base index comes from the given sync helper and the edit index from the edit database,
    // so both the synced and the locally added pages are counted. For example, base max 4 and edit
    // max 6 give 7.
    int max = Math.max(getMaxPageIndexFromBase(helper, documentId), getMaxPageIndexFromEdit(documentId));
    return max + 1;
  }

  /**
   * retrieves a page with the given page unique ID.
   *
   * @param localId the unique id.
   * @return The page entity.
   * @throws CloudError internal error or the page was not found.
   */
  public PageEntity getPage(int localId) throws CloudError {

    PageEntity basePage = null;

    InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
    if (!syncDBHelper.initDB()) {
      InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
      throw CloudError.INTERNAL_ERROR;
    }

    String selectQuery = "select  *  from page_base where local_id = " + localId;
    Cursor cur = syncDBHelper.getDB().rawQuery(selectQuery, null);
    // A missing base row is not an error yet. The page may exist only in the edit table as a local
    // new page.
    if (cur.moveToFirst()) {
      basePage = new PageEntity(cur);
      syncDBHelper.closeCursor(cur);
    } else {
      syncDBHelper.closeCursor(cur);
      InkLog.e("InkSpace-PageDao", "Base Page Not found !!!");
    }

    dbHelper = InkSpaceDBHelper.getInstance(context);
    if (!dbHelper.initDB()) {
      InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
      throw CloudError.INTERNAL_ERROR;
    }

    selectQuery = "select  *  from page where local_id = " + localId;
    cur = dbHelper.getDB().rawQuery(selectQuery, null);
    if (cur.moveToFirst()) {
      PageEntity encapsulateEdit = new PageEntity(cur);
      InkSpaceDBHelper.closeCursor(cur);

      // The base row is returned, and an edit field is copied over only when the edit row's
      // matching date is newer. Each of the three status flags is 1 only if its edit date is
      // strictly later than the base date. Equal dates give 0.
      if (basePage != null) {

        if (encapsulateEdit.getLocalEditDate() > basePage.getLocalEditDate()) {
          basePage.setPreviewImagePath(encapsulateEdit.getPreviewImagePath());
          basePage.setDeleteStatus(encapsulateEdit.getDeleteStatus());
          basePage.setEditStatus(1);
        } else {
          basePage.setEditStatus(0);
        }

        if (encapsulateEdit.getLocalPropertyEditDate() > basePage.getLocalPropertyEditDate()) {
          basePage.setPagePropertyEditStatus(1);
        } else {
          basePage.setPagePropertyEditStatus(0);
        }
        if (encapsulateEdit.getLocalChildEditDate() > basePage.getLocalChildEditDate()) {
          basePage.setPageChildEditStatus(1);
        } else {
          basePage.setPageChildEditStatus(0);
        }

        basePage.setResolveConflict(encapsulateEdit.getResolveConflict());

        return basePage;
      } else {
        // With no base row, an edit date of -1 means that part was never touched, and any other
        // value marks it as edited.
        if (encapsulateEdit.getLocalEditDate() != -1) {
          // it is a new page
          encapsulateEdit.setEditStatus(1);
        } else {
          encapsulateEdit.setEditStatus(0);
        }

        if (encapsulateEdit.getLocalPropertyEditDate() != -1) {
          // it is a new page
          encapsulateEdit.setPagePropertyEditStatus(1);
        } else {
          encapsulateEdit.setPagePropertyEditStatus(0);
        }

        if (encapsulateEdit.getLocalChildEditDate() != -1) {
          // it is a new page
          encapsulateEdit.setPageChildEditStatus(1);
        } else {
          encapsulateEdit.setPageChildEditStatus(0);
        }

        return encapsulateEdit;
      }
    } else {
      InkSpaceDBHelper.closeCursor(cur);
      InkLog.e("InkSpace-PageDao", "Edit Page Not found !!!");

      // Only when neither table holds the page is it treated as not found.
      if (basePage == null) {
        throw CloudError.PAGE_NOT_FOUND;
      }

      return basePage;
    }

  }

  /**
   * get the number of pages of the document.
   *
   * @param documentId the unique id of the document.
   * @return the page number.
   * @throws CloudError internal error.
   */
  public int getPageCount(int documentId) throws CloudError {

    dbHelper = InkSpaceDBHelper.getInstance(context);

    if (!dbHelper.initDB()) {
      InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
      throw CloudError.INTERNAL_ERROR;
    }

    // Pages marked deleted are left out of the count.
    String selectQuery = "select count(*) from page where document_id = " + documentId + " and delete_status = 0";

    Cursor cur = dbHelper.getDB().rawQuery(selectQuery, null);

    // count(*) always yields one row, so this only trips when the query itself gives no usable
    // cursor.
    if ((cur == null) || (!(cur.getCount() > 0))) {
      InkSpaceDBHelper.closeCursor(cur);
      InkLog.d("InkSpace-PageDao", "InkSpace - A database error occured");
      throw CloudError.INTERNAL_ERROR;
    }

    cur.moveToFirst();
    int pageCount = cur.getInt(0);
    InkSpaceDBHelper.closeCursor(cur);

    return pageCount;

  }

  /**
   * get the page entity from private database.
   *
   * @param localId the page unique id.
   * @return the page entity.
   * @throws CloudError if an internal error occured or the page not exists.
   */
  public PageEntity getPageEdited(int localId) throws CloudError {

    PageEntity page = null;
    dbHelper = InkSpaceDBHelper.getInstance(context);

    if (!dbHelper.initDB()) {
      InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
      throw CloudError.INTERNAL_ERROR;
    }

    String selectQuery = "select  *  from page where local_id = " + localId;
    Cursor cur = dbHelper.getDB().rawQuery(selectQuery, null);
    if (cur.moveToFirst()) {
      page = new PageEntity(cur);
      InkSpaceDBHelper.closeCursor(cur);
    } else {
      InkSpaceDBHelper.closeCursor(cur);
      InkLog.e("InkSpace-PageDao", "Edit Page Not found !!!");
      throw CloudError.PAGE_NOT_FOUND;
    }

    return page;

  }

  /**
   * returns the correct id to use for inserting a new page depending on the
   * latest items in the table. Note: pages of collaborative and non-collaborative
   * documents could be mixed inside the table !
   *
   * @return the ID to use.
   * @throws CloudError internal error.
   */
  public int getPageIdToInsert() throws CloudError {

    dbHelper = InkSpaceDBHelper.getInstance(context);

    if (!dbHelper.initDB()) {
      InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
      throw CloudError.INTERNAL_ERROR;
    }

    String selectQuery = "select seq from SQLITE_SEQUENCE where name='page'";
    Cursor cur = dbHelper.getDB().rawQuery(selectQuery, null);

    // 0 when the page table has never taken an autoincrement insert and so has no SQLITE_SEQUENCE
    // row.
    int maxCountNonCollabDoc = 0;
    if (cur.moveToFirst()) {
      maxCountNonCollabDoc = cur.getInt(0);
    }
    InkSpaceDBHelper.closeCursor(cur);

    InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
    if (!syncDBHelper.initDB()) {
      InkLog.e("InkSpace-PageDao", "Failed to initiate sync-database connection.");
      throw CloudError.INTERNAL_ERROR;
    }

    String selectQuerySyncBase = "select seq from SQLITE_SEQUENCE where name='page_base'";
    cur = syncDBHelper.getDB().rawQuery(selectQuerySyncBase, null);

    int maxCountCollabDocBase = 0;
    if (cur.moveToFirst()) {
      maxCountCollabDocBase = cur.getInt(0);
    }
    InkSpaceDBHelper.closeCursor(cur);

    String selectQuerySyncEdit = "select seq from SQLITE_SEQUENCE where name='page_conflict'";
    cur = syncDBHelper.getDB().rawQuery(selectQuerySyncEdit, null);
    int maxCountCollabDocEdit = 0;
    if (cur.moveToFirst()) {
      maxCountCollabDocEdit = cur.getInt(0);
    }
    syncDBHelper.closeCursor(cur);

    // Returns one more than the largest of the three autoincrement counters, so an id picked here
    // is free in page, page_base and page_conflict alike. For example, page=10, page_base=7 and
    // page_conflict=12 give 13. A table with no SQLITE_SEQUENCE row counts as 0, so with all three
    // empty the result is 1.
    if (maxCountCollabDocBase < maxCountNonCollabDoc) {
      if (maxCountNonCollabDoc < maxCountCollabDocEdit) {
        return maxCountCollabDocEdit + 1;
      } else {
        return maxCountNonCollabDoc + 1;
      }
    } else {
      if (maxCountCollabDocBase < maxCountCollabDocEdit) {
        return maxCountCollabDocEdit + 1;
      } else {
        return maxCountCollabDocBase + 1;
      }
    }

  }

  public ArrayList<PageEntity> getPageList(int documentId) throws CloudError {
    return getPageList(documentId, -1, -1);
  }

  /**
   * Returns the synchronization status for the given page local-ID.
   *
   * @param pageLocalId,
   *            unique ID of the page.
   * @return the status, of the sync status.
   * @throws CloudError  internal error.
   * @throws Exception   if an internal error occurs.
   */
  public InkSpaceFileManager.SyncStatus getPageSyncStatus(int pageLocalId) throws Exception {

    dbHelper = InkSpaceDBHelper.getInstance(context);

    if (!dbHelper.initDB()) {
      InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
      throw CloudError.INTERNAL_ERROR; // database not enabled
    }

    String selectQuery = "select sync_status from page where local_id = " + pageLocalId;

    Cursor cur = dbHelper.getDB().rawQuery(selectQuery, null);

    if (cur.moveToFirst()) {
      // The stored integer is an ordinal of SyncStatus, the same as the value written in
      // insertPageFromServerToTable. Reordering the enum changes the meaning of stored rows, and a
      // value outside the enum range throws here.
      InkSpaceFileManager.SyncStatus syncStatus = InkSpaceFileManager.SyncStatus.values()[cur.getInt(0)];
      InkSpaceDBHelper.closeCursor(cur);
      return syncStatus;
    } else {
      InkLog.d("InkSpace-PageDao", "Edit Page not found !!!");
      InkSpaceDBHelper.closeCursor(cur);
    }

    // The page was not in the edit table, so fall back to the base table of the sync database. If
    // it is missing there too, an internal error is thrown.
    InkSpaceSyncDBHelper helper = InkSpaceSyncDBHelper.getInstance(context);
    if (!helper.initDB()) {
      InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
      throw CloudError.INTERNAL_ERROR; // database not enabled
    }

    selectQuery = "select sync_status from page_base where local_id = " + pageLocalId;

    cur = helper.getDB().rawQuery(selectQuery, null);

    if (cur.moveToFirst()) {
      InkSpaceFileManager.SyncStatus syncStatus = InkSpaceFileManager.SyncStatus.values()[cur.getInt(0)];
      helper.closeCursor(cur);
      return syncStatus;
    } else {
      helper.closeCursor(cur);
      InkLog.d("InkSpace-PageDao", "InkSpace - A database error occured");
      throw CloudError.INTERNAL_ERROR;
    }
  }

  public PageEntity getPageWithServerId(long id) throws CloudError {

    PageEntity basePage = null;

    InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);

    if (!syncDBHelper.initDB()) {
      InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
      throw CloudError.INTERNAL_ERROR;
    }

    String selectQuery = "select  *  from page_base where server_id = " + id;
    Cursor cur = syncDBHelper.getDB().rawQuery(selectQuery, null);
    if (cur.moveToFirst()) {
      basePage = new PageEntity(cur);
      syncDBHelper.closeCursor(cur);
    } else {
      syncDBHelper.closeCursor(cur);
      InkLog.e("InkSpace-PageDao", "Base Page Not found !!!");
      // Unlike getPage, a server id must have a base row. The edit row is optional and only
      // overlays the base row when its dates are newer.
      throw CloudError.PAGE_NOT_FOUND;
    }

    dbHelper = InkSpaceDBHelper.getInstance(context);
    if (!dbHelper.initDB()) {
      InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
      throw CloudError.INTERNAL_ERROR;
    }

    selectQuery = "select  *  from page where server_id = " + id;
    cur = dbHelper.getDB().rawQuery(selectQuery, null);
    if (cur.moveToFirst()) {
      PageEntity encapsulateEdit = new PageEntity(cur);
      InkSpaceDBHelper.closeCursor(cur);

      if (encapsulateEdit.getLocalEditDate() > basePage.getLocalEditDate()) {
        basePage.setPreviewImagePath(encapsulateEdit.getPreviewImagePath());
        basePage.setDeleteStatus(encapsulateEdit.getDeleteStatus());
        basePage.setEditStatus(1);
      } else {
        basePage.setEditStatus(0);
      }

      if (encapsulateEdit.getLocalPropertyEditDate() > basePage.getLocalPropertyEditDate()) {
        basePage.setPagePropertyEditStatus(1);
      } else {
        basePage.setPagePropertyEditStatus(0);
      }

      if (encapsulateEdit.getLocalChildEditDate() > basePage.getLocalChildEditDate()) {
        basePage.setPageChildEditStatus(1);
      } else {
        basePage.setPageChildEditStatus(0);
      }

      basePage.setResolveConflict(encapsulateEdit.getResolveConflict());

      return basePage;
    } else {
      InkSpaceDBHelper.closeCursor(cur);
      InkLog.e("InkSpace-PageDao", "Edit Page Not found !!!");
    }

    return basePage;

  }

  /**
   * get a list of edited or new pages.
   *
   * @param documentId the unique id of the document.
   * @return the list of pages.
   * @throws CloudError internal error.
   */
  public ArrayList<PageEntity> getPagesEdited(int documentId) throws CloudError {

    // Keyed by local id, so a repeated row keeps its first position and takes the last value.
    // Insertion order keeps the page_index ascending order of the query.
    LinkedHashMap<Integer, PageEntity> localIdsToBeLinkedNewPages = new LinkedHashMap<>();
    String selectQueryDocument = " where document_id = " + documentId;

    dbHelper = InkSpaceDBHelper.getInstance(context);

    if (!dbHelper.initDB()) {
      InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
      throw CloudError.INTERNAL_ERROR;
    }

    String selectQuery = "select * from page" + selectQueryDocument
        + " and (edit_status=1 or page_property_edit_status=1 or page_child_edit_status=1)";
    selectQuery += " order by page_index ASC ";

    Cursor cur = dbHelper.getDB().rawQuery(selectQuery, null);

    if (cur.moveToFirst()) {
      do {

        PageEntity pageEntity = new PageEntity(cur);

        localIdsToBeLinkedNewPages.put(pageEntity.getLocalId(), pageEntity);

      } while (cur.moveToNext());
    }

    InkSpaceDBHelper.closeCursor(cur);

    return new ArrayList<>(localIdsToBeLinkedNewPages.values());

  }

  /**
   * returns the resolve conflict flag for the given page identifier.
   *
   * @param pageId the unique page id.
   * @return the flag. (0|1)
   * @throws CloudError if an internal error occurs.
   */
  public int getResolveConflictFlag(int pageId) throws CloudError {

    InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
    if (!dbHelper.initDB()) {
      InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
      throw CloudError.INTERNAL_ERROR;
    }

    // 0 is returned when the page has no row in the edit table.
    int resolveConflict = 0;
    SQLiteDatabase db = dbHelper.getDB();
    Cursor c = db.query("page", new String[]{"resolve_conflict"},
        "local_id = ?", new String[]{String.valueOf(pageId)}, null, null, null);

    if (c.moveToFirst()) {
      resolveConflict = c.getInt(0);
    }

    InkSpaceDBHelper.closeCursor(c);

    return resolveConflict;
  }

  /**
   * returns the unique page id mapped to the given server id, or -1 if none exists.
   */
  public int getUniquePageId(InkSpaceSyncDBHelper helper, long serverId) throws CloudError {

    // The caller must pass an initialized helper, because none is opened here. -1 is returned when
    // the server id has no mapping.
    String selectQuery = "select id from page_ids where server_id = " + serverId;
    Cursor cur = helper.getDB().rawQuery(selectQuery, null);

    int id = -1;
    if ((cur != null) && (cur.getCount() > 0)) {
      cur.moveToFirst();
      id = cur.getInt(0);
      helper.closeCursor(cur);
    }
    return id;

  }

  public void insertPageFromServer(int documentId, InkSpaceSyncDBHelper helper,
                                   ParseUploadSyncResponse.PageEntitySync pageSync, int setPageId, boolean isBase,
                                   NotificationData.Page notificationPage)
      throws CloudError {

    // Deleted server pages are skipped completely: no id mapping, no row, and no notification.
    if (pageSync.isDeleted) {
      return;
    }

    int uniquePageId = getUniquePageId(helper, pageSync.serverId);
    // The first time a server id is seen, it gets an id that is unused in every page table, and
    // the mapping is stored in page_ids. Later syncs of the same server page then reuse that id.
    if (uniquePageId == -1) {
      uniquePageId = getPageIdToInsert();
      ContentValues values = new ContentValues();
      values.put("id", uniquePageId);
      values.put("user_id", UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId());
      values.put("server_id", pageSync.serverId);
      insertUniquePageId(helper, values);
    }

    if (insertPageFromServerToTable(helper, pageSync, documentId, uniquePageId, isBase)) {
      notificationPage.setPageId(uniquePageId);

      notificationPage.setAction((byte) 2);

      // Only when setPageId is 1 is this page written into the document row of the matching base
      // or conflict table.
      if (setPageId == 1) {

        ContentValues values = new ContentValues();
        values.put("page_id", uniquePageId);

        String table = "document_base";
        if (!isBase) {
          table = "document_conflict";
        }
        helper.getDB().update(table, values, "local_id = ?",
            new String[]{String.valueOf(documentId)});
      }

      if (pageSync.properties != null) {
        // One ContentValues is reused for every property. page_id stays set, and property and
        // value are overwritten on each pass. Properties with a null value are not stored.
        ContentValues values = new ContentValues();
        values.put("page_id", uniquePageId);

        Set<String> keys = pageSync.properties.keySet();
        for (String k : keys) {
          String value = pageSync.properties.get(k);
          if (value == null) {
            continue;
          }
          values.put("property", k);
          values.put("value", value);

          if (isBase) {
            helper.getDB().insert("page_property_base", "", values);
          } else {
            helper.getDB().insert("page_property_conflict", "", values);
          }
        }
      }

      // Each element gets its notification entry added to the page before it is inserted, so the
      // element DAO fills an entry that is already attached.
      for (ParseUploadSyncResponse.ElementEntitySync elementSync : pageSync.elementEntitySyncList) {
        NotificationData.Element element = new NotificationData.Element();
        notificationPage.addElement(element);
        ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).insertElementFromServer(documentId,
            uniquePageId, helper, elementSync, setPageId, element, isBase);
      }

    }
  }

  public boolean insertPageFromServerToTable(InkSpaceSyncDBHelper helper,
                                             ParseUploadSyncResponse.PageEntitySync pageSync, int documentId,
                                             int pageId, boolean isBase) throws CloudError {

    // insertDocumentFromServer
    DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).insertDocumentFromServerToTable(helper, null,
        documentId, isBase);

    ContentValues values = new ContentValues();

    values.put("local_id", pageId);
    values.put("document_id", documentId);
    // With no pageSync, only local_id and document_id are written.
    if (pageSync != null) {
      values.put("server_id", pageSync.serverId);
      values.put("page_index", pageSync.pageIndex);
      values.put("version", pageSync.version);
      values.put("last_modified_date", pageSync.updateDate);
      values.put("created_date", pageSync.createDate);

      values.put("page_update_date", pageSync.pageUpdateDate);
      values.put("page_property_update_date", pageSync.propertyUpdateDate);

      values.put("sync_status", InkSpaceFileManager.SyncStatus.SYNCED.ordinal());
      values.put("delete_status", (pageSync.isDeleted) ? 1 : 0);
    }

    int result = 0;
    String table = "page_conflict";
    if (isBase) {
      table = "page_base";
    }

    Cursor c = helper.getDB().query(table, new String[]{"COUNT(*)"}, "local_id = ?",
        new String[]{String.valueOf(pageId)}, null, null, null);
    boolean hasEntry = c.moveToFirst() && c.getInt(0) > 0;
    InkSpaceDBHelper.closeCursor(c);

    // When the row exists, the server page_index is dropped so the stored index is kept. A new
    // base row gets an index derived from the server index and the document's existing pages. A
    // new conflict row keeps the server index as it is.
    if (hasEntry) {
      values.remove("page_index");
      result = helper.getDB().update(table, values, "local_id = ?", new String[]{String.valueOf(pageId)});
    } else {
      if (isBase) {
        values.put("page_index",
            generatePageIndexForServerVersion(helper, documentId, values.getAsInteger("page_index")));
      }
      // insert returns the new row id, or -1 on failure, so a failed insert makes the method
      // return false.
      result = (int) helper.getDB().insert(table, "", values);
    }

    // Property-level changes are applied only for the conflict copy.
    if (!isBase && pageSync != null) {
      updatePropertyLevelChangesFromServer(helper, pageSync, pageId, false);
    }

    return result > 0;
  }

  public void insertUniquePageId(InkSpaceSyncDBHelper helper, ContentValues values) throws CloudError {
    insertUniquePageId(helper.getDB(), values);
  }

  /**
   * checks whether a conflict resolution is in progress for the page.
   *
   * @param pageLocalId the unique page id.
   * @return true if the current conflict is resolving.
   * @throws CloudError if a database error occurs.
   */
  public boolean isPageConflictResolvingInProgress(int pageLocalId) throws CloudError {

    boolean isResolvingInProgress = false;

    InkSpaceDBHelper openHelper = InkSpaceDBHelper.getInstance(context);
    if (!openHelper.initDB()) {
      InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
      throw CloudError.INTERNAL_ERROR;
    }

    Cursor cursor = openHelper.getDB().query("page",
        new String[]{"resolve_conflict"}, "local_id = ?",
        new String[]{String.valueOf(pageLocalId)}, null, null, null);

    if (cursor.moveToFirst()) {
      // Any non-zero value counts as resolving, and a missing page counts as not resolving.
      isResolvingInProgress = (cursor.getInt(0) != 0);
    }
    InkSpaceDBHelper.closeCursor(cursor);

    return isResolvingInProgress;
  }

  /**
   * check if the page was conflicted or not ?
   *
   * @param pageLocalId the unique page Id.
   * @return true if the base page is marked as conflicted.
   * @throws CloudError if an error during the database access occures.
   */
  public boolean isPageConflicted(int pageLocalId) throws CloudError {

    boolean isConflicted = false;

    InkSpaceSyncDBHelper helper = InkSpaceSyncDBHelper.getInstance(context);
    if (!helper.initDB()) {
      InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
      throw CloudError.INTERNAL_ERROR;
    }

    String selectQuery = "select conflict_status from page_base where local_id = " + pageLocalId;

    Cursor cur = helper.getDB().rawQuery(selectQuery, null);
    if (cur.moveToFirst()) {
      // Only a value of exactly 1 counts as conflicted. A missing base row gives false.
      isConflicted = (cur.getInt(0) == 1);
    } else {
      InkLog.d("InkSpace-PageDao", "Base Page Not Found !!!");
    }
    helper.closeCursor(cur);

    return isConflicted;
  }

}
