/*
 * Loads notification rows from a cursor in two layouts, one with conflict status columns and one
 * without. It then folds a list of them into a tree of NotificationData documents that hold pages,
 * which in turn hold elements. Each row names one document and optionally one page and one
 * element, with an action byte for each level. convertToNotificationDocument walks the rows in
 * list order and merges each row into the document already built for the same id. It combines
 * successive actions through getAction, which can remove a document, page or element entirely.
 */
package com.renreria.zushi.entity;

import android.database.Cursor;

import com.renreria.zushi.helpers.NotificationData;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationEntity {
    /**
     * Marks an absent page or element id. Cast to byte, it also stands in for NULL action and
     * status columns.
     */
    public static final int DEFAULT_INT_VALUE = -1;
    private int notificationId;
    private int documentId;
    private int pageId;
    private int elementId;
    private byte documentAction;
    private byte pageAction;
    private byte elementAction;
    private byte documentDetailsUpdateStatus;
    private byte pageDetailsUpdateStatus;
    /**
     * Both conflict statuses start at -1, so entities filled by createUpdateNotificationEntity,
     * which never reads conflict columns, report -1 rather than 0.
     */
    private byte documentDetailsConflictStatus = -1;
    private byte pageDetailsConflictStatus = -1;
    private long notificationTime;

    /**
     * Keyed by document id, so the result holds one Document per id. The returned list comes from
     * HashMap.values() and has no defined order. An empty input gives an empty list.
     */
    public static ArrayList<NotificationData.Document> convertToNotificationDocument(ArrayList<NotificationEntity> entities) {
        HashMap<Integer, NotificationData.Document> hashMap = new HashMap<>();

        for (NotificationEntity entity : entities) {
            if (hashMap.containsKey(entity.getDocumentId())) {
                NotificationData.Document doc = hashMap.get(entity.getDocumentId());
                doc.setDocumentId(entity.getDocumentId());
                // Merges the row's action with the one stored so far. Example: stored 2 with row
                // action 4 gives -1. That removes the whole document and skips this row's page and
                // element. A later row with the same id then starts a fresh document.
                byte action = getAction(doc.getAction(), entity.getDocumentAction());
                if (action == -1) {
                    hashMap.remove(entity.getDocumentId());
                    continue;
                } else {
                    doc.setAction(action);
                }
                // Detail flags are overwritten only while the stored value is 0. The first
                // non-zero value, including -1, is kept for the rest of the list.
                if (doc.getDocumentDetailsUpdate() == 0) {
                    doc.setDocumentDetailsUpdate(entity.getDocumentDetailsUpdateStatus());
                }
                if (doc.getDocumentDetailsConflict() == 0) {
                    doc.setDocumentDetailsConflict(entity.getDocumentDetailsConflictStatus());
                }
                // A page id of -1 means the row carries no page, and so no element is handled
                // either.
                if (NotificationEntity.DEFAULT_INT_VALUE != entity.getPageId()) {
                    NotificationData.Page page = doc.getPage(entity.getPageId());
                    if (page != null) {
                        page.setPageId(entity.getPageId());
                        byte pageAction = getAction(page.getAction(), entity.getPageAction());
                        // Dropping a page removes it along with its elements and skips the element
                        // part of this row.
                        if (pageAction == -1) {
                            doc.getPages().remove(page);
                            continue;
                        } else {
                            page.setAction(pageAction);
                        }
                        if (page.getPageDetailsUpdate() == 0) {
                            page.setPageDetailsUpdate(entity.getPageDetailsUpdateStatus());
                        }
                        if (page.getPageDetailsConflict() == 0) {
                            page.setPageDetailsConflict(entity.getPageDetailsConflictStatus());
                        }
                        if (NotificationEntity.DEFAULT_INT_VALUE != entity.getElementId()) {
                            NotificationData.Element element = page.getElement(entity.getElementId());
                            if (element != null) {
                                element.setElementId(entity.getElementId());
                                byte elementAction = getAction(element.getAction(), entity.getElementAction());
                                // No continue is needed here, because element handling is the last
                                // step for a row.
                                if (elementAction == -1) {
                                    page.getElements().remove(element);
                                } else {
                                    element.setAction(elementAction);
                                }
                            } else {
                                // This is the first row for this element on an existing page, so
                                // its action is taken as is, without getAction.
                                element = new NotificationData.Element();
                                element.setElementId(entity.getElementId());
                                element.setAction(entity.getElementAction());
                                page.addElement(element);
                            }
                        }
                    } else {
                        // This is the first row for this page on an existing document. The page
                        // and at most one element are built from this row alone.
                        page = new NotificationData.Page();
                        page.setPageId(entity.getPageId());
                        page.setAction(entity.getPageAction());
                        page.setPageDetailsUpdate(entity.getPageDetailsUpdateStatus());
                        page.setPageDetailsConflict(entity.getPageDetailsConflictStatus());
                        if (NotificationEntity.DEFAULT_INT_VALUE != entity.getElementId()) {
                            NotificationData.Element element = new NotificationData.Element();
                            element.setElementId(entity.getElementId());
                            element.setAction(entity.getElementAction());
                            page.addElement(element);
                        }
                        doc.addPage(page);
                    }
                }
            } else {
                NotificationData.Document doc = new NotificationData.Document();
                // Rows with document id -1 are skipped. Because such a document is never put into
                // the map, every such row reaches this branch and is dropped.
                if (NotificationEntity.DEFAULT_INT_VALUE == entity.getDocumentId()) {
                    continue;
                }
                doc.setDocumentId(entity.getDocumentId());
                doc.setAction(entity.getDocumentAction());
                doc.setDocumentDetailsUpdate(entity.getDocumentDetailsUpdateStatus());
                doc.setDocumentDetailsConflict(entity.getDocumentDetailsConflictStatus());
                if (NotificationEntity.DEFAULT_INT_VALUE != entity.getPageId()) {
                    NotificationData.Page page = new NotificationData.Page();
                    page.setPageId(entity.getPageId());
                    page.setAction(entity.getPageAction());
                    page.setPageDetailsUpdate(entity.getPageDetailsUpdateStatus());
                    page.setPageDetailsConflict(entity.getPageDetailsConflictStatus());
                    if (NotificationEntity.DEFAULT_INT_VALUE != entity.getElementId()) {
                        NotificationData.Element element = new NotificationData.Element();
                        element.setElementId(entity.getElementId());
                        element.setAction(entity.getElementAction());
                        page.addElement(element);
                    }
                    doc.addPage(page);
                }
                hashMap.put(doc.getDocumentId(), doc);
            }
        }
        return new ArrayList<>(hashMap.values());
    }

    // Combines a previous action with a newer one; -1 means the entry is dropped.
    private static byte getAction(byte type1, byte type2) {
        // type1 is the action already stored and type2 is the newer one from the row. Example: (3,
        // 1) gives 2 and (2, 5) gives -1, while (1, 4) and (4, 1) fall through and return the
        // newer value unchanged.
        if ((type1 == 2 || type1 == 3) && type2 == 1) {
            return 2;
        }
        if ((type1 == 2 || type1 == 3) && (type2 == 4 || type2 == 5)) {
            return -1;
        }
        return type2;
    }

    /**
     * Fills this entity from a row in the conflict layout. Column 0 is not read, the notification
     * id is in column 1, and the conflict statuses sit in columns 5 and 9. The (byte) casts keep
     * only the low eight bits, so stored values must lie within -128..127 to survive unchanged.
     */
    public void createConflictNotificationEntity(Cursor cursorItem) {
        // Notification and document ids have no NULL check. Every other column becomes -1 when
        // NULL.
        notificationId = cursorItem.getInt(1);
        documentId = cursorItem.getInt(2);
        documentAction = (byte) (cursorItem.isNull(3) ? DEFAULT_INT_VALUE : cursorItem.getInt(3));
        documentDetailsUpdateStatus = (byte) (cursorItem.isNull(4) ? DEFAULT_INT_VALUE : cursorItem.getInt(4));
        documentDetailsConflictStatus = (byte) (cursorItem.isNull(5) ? DEFAULT_INT_VALUE : cursorItem.getInt(5));
        pageId = cursorItem.isNull(6) ? DEFAULT_INT_VALUE : cursorItem.getInt(6);
        pageAction = (byte) (cursorItem.isNull(7) ? DEFAULT_INT_VALUE : cursorItem.getInt(7));
        pageDetailsUpdateStatus = (byte) (cursorItem.isNull(8) ? DEFAULT_INT_VALUE : cursorItem.getInt(8));
        pageDetailsConflictStatus = (byte) (cursorItem.isNull(9) ? DEFAULT_INT_VALUE : cursorItem.getInt(9));
        elementId = cursorItem.isNull(10) ? DEFAULT_INT_VALUE : cursorItem.getInt(10);
        elementAction = (byte) (cursorItem.isNull(11) ? DEFAULT_INT_VALUE : cursorItem.getInt(11));
    }

    /**
     * Fills this entity from a row in the update layout, which has the same leading columns but no
     * conflict statuses. Page and element columns therefore shift down to 5 through 9, and the two
     * conflict fields keep their initial -1. Using the wrong loader for a cursor reads shifted
     * columns into the wrong fields.
     */
    public void createUpdateNotificationEntity(Cursor cursorItem) {
        notificationId = cursorItem.getInt(1);
        documentId = cursorItem.getInt(2);
        documentAction = (byte) (cursorItem.isNull(3) ? DEFAULT_INT_VALUE : cursorItem.getInt(3));
        documentDetailsUpdateStatus = (byte) (cursorItem.isNull(4) ? DEFAULT_INT_VALUE : cursorItem.getInt(4));
        pageId = cursorItem.isNull(5) ? DEFAULT_INT_VALUE : cursorItem.getInt(5);
        pageAction = (byte) (cursorItem.isNull(6) ? DEFAULT_INT_VALUE : cursorItem.getInt(6));
        pageDetailsUpdateStatus = (byte) (cursorItem.isNull(7) ? DEFAULT_INT_VALUE : cursorItem.getInt(7));
        elementId = cursorItem.isNull(8) ? DEFAULT_INT_VALUE : cursorItem.getInt(8);
        elementAction = (byte) (cursorItem.isNull(9) ? DEFAULT_INT_VALUE : cursorItem.getInt(9));
    }

    public byte getDocumentAction() {
        return documentAction;
    }

    public byte getDocumentDetailsConflictStatus() {
        return documentDetailsConflictStatus;
    }

    public byte getDocumentDetailsUpdateStatus() {
        return documentDetailsUpdateStatus;
    }

    public int getDocumentId() {
        return documentId;
    }

    public byte getElementAction() {
        return elementAction;
    }

    public int getElementId() {
        return elementId;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public long getNotificationTime() {
        return notificationTime;
    }

    public byte getPageAction() {
        return pageAction;
    }

    public byte getPageDetailsConflictStatus() {
        return pageDetailsConflictStatus;
    }

    public byte getPageDetailsUpdateStatus() {
        return pageDetailsUpdateStatus;
    }

    public int getPageId() {
        return pageId;
    }
}
