package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.content.Context;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.ElementEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;
import com.renreria.zushi.helpers.ParseUploadSyncResponse;

public class DocumentDao {
    private static DocumentDao documentDao;
    private Context context;

    /**
     * Copies the document that was edited locally (main table) into document_base, then each of
     * its pages and elements into their base tables. Server values from documentEntitySync are
     * mixed in. Each row is first updated by local_id and inserted only when the update does not
     * touch exactly one row. Main-table rows that are fully unedited with sync status 2 are
     * deleted once their base copy exists, children before parents.
     */
    public void copyValuesFromMainToBaseTable(
            ParseUploadSyncResponse.DocumentEntitySync documentEntitySync, InkSpaceSyncDBHelper inkSpaceSyncDBHelper,
            boolean isDocumentUpdate) throws CloudError {

        DocumentEntity documentEntity;

        //Get document edited in main table
        try {
            documentEntity = getDocumentEdited(documentEntitySync.localId);

        } catch (CloudError cloudError) {
            // Error code 4000 ends the whole copy quietly and writes nothing. Any other CloudError
            // passes through unchanged, and other exceptions become INTERNAL_ERROR.
            if (cloudError.getErrorCode() == 4000) {
                return;
            }
            throw cloudError;
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }

        try {

            //Start of base document
            ContentValues baseDocumentValues = new ContentValues();

            // Server version and dates are written only for a document update. Otherwise an
            // existing base row keeps its old values, and an inserted row leaves these columns
            // unset.
            if (isDocumentUpdate) {
                baseDocumentValues.put("version", documentEntitySync.version);
                baseDocumentValues.put("created_date", documentEntitySync.createDate);
                baseDocumentValues.put("last_modified_date", documentEntitySync.updateDate);
                baseDocumentValues.put("document_update_date", documentEntitySync.documentUpdateDate);
                baseDocumentValues.put("document_property_update_date", documentEntitySync.propertyUpdateDate);
            }

            baseDocumentValues.put("local_id", documentEntity.getLocalId());
            baseDocumentValues.put("server_id", documentEntitySync.serverId);
            baseDocumentValues.put("user_id", documentEntity.getUserId());
            baseDocumentValues.put("document_type", documentEntity.getDocumentType());

            // A null or empty server name is not written, so an updated base row keeps its
            // previous name.
            if (documentEntitySync.name != null && documentEntitySync.name.length() > 0)
                baseDocumentValues.put("name", documentEntitySync.name);

            // The base row is clean (0) only when the edit, property-edit and child-edit flags are
            // all 0 and the row is SYNCED. Any pending local change keeps edit_status at 1 so it
            // is not lost.
            if (documentEntity.getEditStatus() == 0 && documentEntity.getDocumentPropertyEditStatus() == 0 &&
                    documentEntity.getDocumentChildEditStatus() == 0 && documentEntity.getSyncStatus() == InkSpaceFileManager.SyncStatus.SYNCED.ordinal())
                baseDocumentValues.put("edit_status", (short) 0);

            else
                baseDocumentValues.put("edit_status", (short) 1);

            baseDocumentValues.put("delete_status", documentEntity.getDeleteStatus());
            baseDocumentValues.put("sync_status", documentEntity.getSyncStatus());
            baseDocumentValues.put("upload_status", documentEntity.getUploadStatus());

            //Mark preview image file status
            if (documentEntitySync.previewImageStatus != null && documentEntitySync.previewImageStatus.length() > 0)
                baseDocumentValues.put("preview_image_status", documentEntitySync.previewImageStatus);

            //update the local address of the preview image
            baseDocumentValues.put("preview_image_path", documentEntity.getPreviewImagePath());

            baseDocumentValues.put("file_size", documentEntity.getFileSize());
            baseDocumentValues.put("file_path", documentEntity.getFilePath());
            baseDocumentValues.put("last_sync_date", documentEntity.getLastSyncDate());
            baseDocumentValues.put("file_updated_status", documentEntity.getFileUpdatedStatus());

            baseDocumentValues.put("document_property_edit_status", documentEntity.getDocumentPropertyEditStatus());
            baseDocumentValues.put("page_id", documentEntity.getPageId());
            baseDocumentValues.put("document_child_edit_status", documentEntity.getDocumentChildEditStatus());

            //local edit dates are copied only when the entity is not marked as edited
            if (documentEntity.getEditStatus() != 1) {
                baseDocumentValues.put("local_edit_date", documentEntity.getLocalEditDate());
            }
            if (documentEntity.getDocumentPropertyEditStatus() != 1) {
                baseDocumentValues.put("local_property_edit_date", documentEntity.getLocalPropertyEditDate());
            }
            if (documentEntity.getDocumentChildEditStatus() != 1) {
                baseDocumentValues.put("local_child_edit_date", documentEntity.getLocalChildEditDate());
            }

            String where = "local_id = ? ";
            String[] args1 = {String.valueOf(documentEntitySync.localId)};

            // Exactly one updated row counts as success. Any other count, usually 0 for a first
            // sync, falls through to an insert.
            int result = inkSpaceSyncDBHelper.getDB().update("document_base", baseDocumentValues, where, args1);

            if (result == 1) {
                InkLog.i("InkSpace-DocumentDao", "Successfully updated a base document with values from a main table, document of type = " + documentEntity.getDocumentType() + " (doc#" + documentEntity.getLocalId() + " : page#" + documentEntity.getPageId() + ")");
            } else { //insert into base table
                // insert returns -1 on failure. Any non-positive result aborts the sync with
                // INTERNAL_ERROR.
                long insertResult = inkSpaceSyncDBHelper.getDB().insert("document_base", "", baseDocumentValues);

                if ((int) insertResult > 0) {
                    InkLog.i("InkSpace-DocumentDao", "Successfully inserted a document into base table from main table with values, document of type = " + documentEntity.getDocumentType() + " (doc#" + documentEntity.getLocalId() + " : page#" + documentEntity.getPageId() + ")");
                } else {
                    InkLog.e("InkSpace-DocumentDao", "Failed to  inserted a document into base table from main table.");
                    throw CloudError.INTERNAL_ERROR;
                }
            }

            //Start - document property
            if (documentEntitySync.properties != null && documentEntitySync.properties.size() >= 0) {

                // Base properties are replaced as a whole: every row for this document is deleted,
                // then each server key is inserted. An empty map leaves no properties, and a null
                // map leaves the existing ones untouched.
                long deleteValues = inkSpaceSyncDBHelper.getDB().delete("document_property_base",
                        "document_id =? ", new String[]{String.valueOf(documentEntitySync.localId)});

                InkLog.i("InkSpace-DocumentDao", "Successfully deleted metadata from base document (document_id = " + documentEntitySync.localId + ") deleted Count : " + deleteValues);

                for (String propertyKey : documentEntitySync.properties.keySet()) {

                    ContentValues values = new ContentValues();
                    values.put("document_id", documentEntitySync.localId);
                    values.put("property", propertyKey);
                    values.put("value", documentEntitySync.properties.get(propertyKey));

                    long result1 = inkSpaceSyncDBHelper.getDB().insert("document_property_base",
                            "", values);

                    if (result1 < 0) {
                        InkLog.i("InkSpace-DocumentDao", "Failed to add metadata for base document "
                                + "@" + documentEntitySync.localId + " [" + values.toString() + "]");

                        throw CloudError.INTERNAL_ERROR;
                    }
                }
            }
            //End - document property

            //Start - page + Element + element properties
            for (ParseUploadSyncResponse.PageEntitySync pageEntitySync : documentEntitySync.pageEntitySyncList) {

                // Pages the server marks deleted get no base row and are not looked up locally.
                if (pageEntitySync.isDeleted)
                    continue;

                PageEntity pageEntity;
                PageDao pageDao = PageDao.getInstance(context);

                try {
                    pageEntity = pageDao.getPageEdited(pageEntitySync.localId);

                } catch (CloudError cloudError) {
                    // Error code 4001 skips only this page. The other pages of the document are
                    // still copied.
                    if (cloudError.getErrorCode() == 4001) {
                        continue;
                    }
                    throw cloudError;
                } catch (Exception e) {
                    InkLog.printStackTrace(e);
                    throw CloudError.INTERNAL_ERROR;
                }

                ContentValues basePageValue = new ContentValues();

                basePageValue.put("local_id", pageEntity.getLocalId());
                basePageValue.put("server_id", pageEntity.getServerId());
                basePageValue.put("document_id", pageEntity.getDocumentId());
                basePageValue.put("page_index", pageEntity.getPageIndex());
                basePageValue.put("version", pageEntity.getVersion());

                basePageValue.put("preview_image_path", pageEntity.getPreviewImagePath());

                // Same clean rule as the document: all three page edit flags are 0 and the row is
                // SYNCED.
                if (pageEntity.getEditStatus() == 0 && pageEntity.getPagePropertyEditStatus() == 0 &&
                        pageEntity.getPageChildEditStatus() == 0 && pageEntity.getSyncStatus() == InkSpaceFileManager.SyncStatus.SYNCED.ordinal())
                    basePageValue.put("edit_status", (short) 0);
                else
                    basePageValue.put("edit_status", (short) 1);

                basePageValue.put("delete_status", pageEntity.getDeleteStatus());
                basePageValue.put("sync_status", pageEntity.getSyncStatus());
                basePageValue.put("conflict_status", pageEntity.getConflictStatus());
                basePageValue.put("upload_status", pageEntity.getUploadStatus());

                basePageValue.put("last_sync_date", pageEntity.getLastSyncDate());

                basePageValue.put("created_date", pageEntity.getCreatedDate());
                basePageValue.put("last_modified_date", pageEntity.getLastModifiedDate());
                basePageValue.put("page_property_edit_status", pageEntity.getPagePropertyEditStatus());
                basePageValue.put("page_child_edit_status", pageEntity.getPageChildEditStatus());
                basePageValue.put("page_update_date", pageEntity.getPagePropertyUpdateDate());
                basePageValue.put("page_property_update_date", pageEntity.getPagePropertyUpdateDate());

                //local edit dates are copied only when the entity is not marked as edited
                if (pageEntity.getEditStatus() != 1) {
                    basePageValue.put("local_edit_date", pageEntity.getLocalEditDate());
                }
                if (pageEntity.getPagePropertyEditStatus() != 1) {
                    basePageValue.put("local_property_edit_date", pageEntity.getLocalPropertyEditDate());
                }
                if (pageEntity.getPageChildEditStatus() != 1) {
                    basePageValue.put("local_child_edit_date", pageEntity.getLocalChildEditDate());
                }

                String where0 = "local_id = ? ";
                String[] args_0 = {String.valueOf(pageEntitySync.localId)};

                int res1 = inkSpaceSyncDBHelper.getDB().update("page_base", basePageValue, where0, args_0);

                if (res1 == 1) {
                    InkLog.i("InkSpace-DocumentDao", "Successfully updated a base page with values from a main table, pageID#" + pageEntity.getLocalId() + " : of document#" + pageEntity.getDocumentId() + ")");
                } else { //insert into base table
                    long res2 = inkSpaceSyncDBHelper.getDB().insert("page_base", "", basePageValue);

                    if ((int) res2 > 0) {
                        InkLog.i("InkSpace-DocumentDao", "Successfully inserted a page into base table from main table with values, pageID#" + pageEntity.getLocalId() + " : document#" + pageEntity.getDocumentId() + ")");
                    } else {
                        InkLog.e("InkSpace-DocumentDao", "Failed to insert page into base table from main table");
                        throw CloudError.INTERNAL_ERROR;
                    }
                }

                //Start - page property
                if (pageEntitySync.properties != null && pageEntitySync.properties.size() >= 0) {

                    // Page properties are replaced the same way as document properties: delete all
                    // for page_id, then insert the server keys.
                    long deleteValues = inkSpaceSyncDBHelper.getDB().delete("page_property_base",
                            "page_id =? ", new String[]{String.valueOf(pageEntitySync.localId)});

                    InkLog.i("InkSpace-DocumentDao", "Successfully deleted metadata from base page (page_id = " + pageEntitySync.localId + ") deleted Count : " + deleteValues);

                    for (String propertyKey : pageEntitySync.properties.keySet()) {

                        ContentValues values = new ContentValues();
                        values.put("page_id", pageEntitySync.localId);
                        values.put("property", propertyKey);
                        values.put("value", pageEntitySync.properties.get(propertyKey));

                        long result1 = inkSpaceSyncDBHelper.getDB().insert("page_property_base",
                                "", values);

                        if (result1 < 0) {
                            InkLog.i("InkSpace-DocumentDao", "Failed to add metadata for base page "
                                    + "@" + pageEntitySync.localId + " [" + values.toString() + "]");

                            throw CloudError.INTERNAL_ERROR;
                        }
                    }
                }
                //End - page property

                //Start - element

                for (ParseUploadSyncResponse.ElementEntitySync elementEntitySync : pageEntitySync.elementEntitySyncList) {

                    // Elements the server marks deleted are skipped and get no base row.
                    if (elementEntitySync.isDeleted)
                        continue;

                    ElementEntity elementEntity;
                    ElementDao elementDao = ElementDao.getInstance(context);

                    try {
                        elementEntity = elementDao.getElementEdited(elementEntitySync.localId);

                    } catch (CloudError cloudError) {
                        // Error code 4002 skips only this element. Any exception other than
                        // CloudError reaches the outer catch and becomes INTERNAL_ERROR.
                        if (cloudError.getErrorCode() == 4002) {
                            continue;
                        }
                        throw cloudError;
                    }

                    ContentValues values1 = new ContentValues();

                    values1.put("local_id", elementEntity.getLocalId());
                    values1.put("server_id", elementEntity.getServerId());
                    values1.put("document_id", elementEntity.getDocumentId());
                    values1.put("page_id", elementEntity.getPageId());
                    values1.put("parent_type", elementEntity.getParentType().ordinal());
                    values1.put("version", elementEntity.getVersion());
                    values1.put("content_type", elementEntity.getContentType().ordinal());

                    values1.put("data_path", elementEntity.getDataPath());

                    // Elements have no property or child edit flags, so only edit_status and sync
                    // status decide the clean value.
                    if (elementEntity.getEditStatus() == 0 && elementEntity.getSyncStatus() == InkSpaceFileManager.SyncStatus.SYNCED.ordinal())
                        values1.put("edit_status", (short) 0);
                    else
                        values1.put("edit_status", (short) 1);

                    values1.put("delete_status", elementEntity.getDeleteStatus());
                    values1.put("sync_status", elementEntity.getSyncStatus());
                    values1.put("conflict_status", elementEntity.getConflictStatus());
                    values1.put("upload_status", elementEntity.getUploadStatus());
                    values1.put("last_sync_date", elementEntity.getLastSyncDate());
                    values1.put("created_date", elementEntity.getCreatedDate());
                    values1.put("last_modified_date", elementEntity.getLastModifiedDate());
                    values1.put("file_size", elementEntity.getFileSize());
                    values1.put("file_updated_status", elementEntity.getFileUpdatedStatus());

                    //local edit date is copied only when the entity is not marked as edited
                    if (elementEntity.getEditStatus() != 1) {
                        values1.put("local_edit_date", elementEntity.getLocalEditDate());
                    }

                    String where3 = "local_id = ? ";
                    String[] args_3 = {String.valueOf(elementEntitySync.localId)};

                    int res3 = inkSpaceSyncDBHelper.getDB().update("element_base",
                            values1, where3, args_3);

                    if (res3 == 1) {
                        InkLog.i("InkSpace-DocumentDao", "Successfully updated a base element with values from a main table, pageID#" + elementEntity.getLocalId() + " : of document#" + elementEntity.getDocumentId() + ")");

                    } else {
                        long res4 = inkSpaceSyncDBHelper.getDB().insert("element_base", "", values1);

                        if ((int) res4 > 0) {
                            InkLog.i("InkSpace-DocumentDao", "Successfully inserted a element into base table from main table with values, elementID#" + elementEntity.getLocalId() + " : pageID#" + elementEntity.getPageId() + " : documentID#" + elementEntity.getDocumentId() + ")");
                        } else {
                            InkLog.e("InkSpace-DocumentDao", "Failed to inserted a element into base table from main table.");
                            throw CloudError.INTERNAL_ERROR;
                        }
                    }

                    //Start - element property
                    if (elementEntitySync.properties != null && elementEntitySync.properties.size() >= 0) {
                        // Element properties are replaced as a whole, keyed by element_id.
                        long deleteValues1 = inkSpaceSyncDBHelper.getDB().delete("element_property_base",
                                "element_id =? ", new String[]{String.valueOf(elementEntitySync.localId)});

                        InkLog.i("InkSpace-DocumentDao", "Successfully deleted metadata from element (element_id = " + elementEntitySync.localId + ") deleted Count : " + deleteValues1);
                        for (String propertyKey : elementEntitySync.properties.keySet()) {

                            ContentValues values = new ContentValues();
                            values.put("element_id", elementEntitySync.localId);
                            values.put("property", propertyKey);
                            values.put("value", elementEntitySync.properties.get(propertyKey));

                            long result1 = inkSpaceSyncDBHelper.getDB().insert("element_property_base",
                                    "", values);

                            if (result1 < 0) {
                                InkLog.i("InkSpace-DocumentDao", "Failed to add metadata for element "
                                        + "@" + elementEntitySync.localId + " [" + values.toString() + "]");

                                throw CloudError.INTERNAL_ERROR;
                            }
                        }
                    }
                    //End - element property

                    if (elementEntity.getEditStatus() == 0 &&
                            elementEntity.getSyncStatus() == 2) {
                        elementDao.deleteElement(elementEntity.getLocalId());
                    }

                    // -1 means the server id has no mapping yet. The check keeps repeated syncs of
                    // the same element from adding duplicate mappings.
                    if (elementDao.getUniqueElementId(inkSpaceSyncDBHelper, elementEntitySync.serverId) == -1) {
                        ContentValues values = new ContentValues();
                        values.put("id", elementEntity.getLocalId());
                        values.put("server_id", elementEntitySync.serverId);
                        values.put("user_id", documentEntity.getUserId());

                        elementDao.insertUniqueElementId(inkSpaceSyncDBHelper, values);
                    }
                }
                //End  - element

                if (pageEntity.getEditStatus() == 0 && pageEntity.getPagePropertyEditStatus() == 0 &&
                        pageEntity.getSyncStatus() == 2) {
                    pageDao.deletePage(pageEntity.getLocalId());
                }

                // The mapping stores the page's local id against the server id and the document
                // owner's user_id. It is only added when none exists yet.
                if (pageDao.getUniquePageId(inkSpaceSyncDBHelper, pageEntitySync.serverId) == -1) {
                    ContentValues values = new ContentValues();
                    values.put("id", pageEntity.getLocalId());
                    values.put("server_id", pageEntitySync.serverId);
                    values.put("user_id", documentEntity.getUserId());

                    pageDao.insertUniquePageId(inkSpaceSyncDBHelper, values);
                }

            }
            //End - page

            if (documentEntity.getEditStatus() == 0 && documentEntity.getDocumentPropertyEditStatus() == 0 &&
                    documentEntity.getSyncStatus() == 2) {

                deleteDocument(documentEntity.getLocalId());
            }

            // The document's local/server id mapping is recorded once, the same way as for pages
            // and elements.
            if (getUniqueDocumentId(inkSpaceSyncDBHelper, documentEntitySync.serverId) == -1) {
                ContentValues values = new ContentValues();
                values.put("id", documentEntity.getLocalId());
                values.put("server_id", documentEntitySync.serverId);
                values.put("user_id", documentEntity.getUserId());

                documentDao.insertUniqueDocumentId(inkSpaceSyncDBHelper, values);
            }

        } catch (CloudError cloudError) {
            throw cloudError;
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

}
