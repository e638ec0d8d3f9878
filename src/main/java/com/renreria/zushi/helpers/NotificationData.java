package com.renreria.zushi.helpers;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This is a helper class used to handle the data structure at application for the
 * posting the notification to the application about the update to the cloud inkspace.
 * This also helps to create the data for the broadcast from the data received
 * from the network.
 */

public class NotificationData {
    /**
     * The byte codes below are the values stored under the "action" key of the broadcast maps.
     * NotificationManager sorts documents into lists by comparing against them. UPDATED and TRUE
     * share the value 1.
     */
    private static final String KEY_ACTION = "action";
    private static final String KEY_DOCUMENT_DETAILS_UPDATE = "documentDetailsUpdate";
    private static final String KEY_DOCUMENT_DETAILS_CONFLICT = "documentDetailsConflict";
    private static final String KEY_PAGE_DETAILS_UPDATE = "pageDetailsUpdate";
    private static final String KEY_PAGE_DETAILS_CONFLICT = "pageDetailsConflict";
    private static final String KEY_ELEMENT = "element";
    private static final String KEY_DOCUMENT = "document";
    private static final String KEY_PAGE = "page";
    private static final String KEY_ELEMENTS = "elements";
    private static final String KEY_PAGES = "pages";
    public static final byte UPDATED  = 1;
    public static final byte ADDED_ON_SERVER = 2;
    public static final byte ADDED_LOCALLY = 3;
    public static final byte DELETED_ON_SERVER =4;
    public static final byte DELETED_LOCALLY = 5;
    public static final byte FALSE = 0;
    public static final byte TRUE = 1;

    /**
     * This class is created to handle details of the element at application with method for
     * request and response data format.
     */
    public static class Element {
        /**
         * -1 means "not set". convertElementAsMap leaves out every field still at -1, so an
         * element id of -1 can never be broadcast.
         */
        private int elementId = -1;
        private byte action = -1;

        /**
         * The Id of the element for which notification is passed.
         * @return Element id
         */
        public int getElementId() {
            return elementId;
        }

        /**
         * The recent action taken on the element.
         * @return Element action
         */
        public byte getAction() {
            return action;
        }

        /**
         * To set the element id for this element comprison.
         * @param id Element id
         */
        public void setElementId(int id) {
            this.elementId = id;
        }

        /**
         * To set the action done on the element. This will be Added, Updated or Deleted.
         * @param action Action taken on the element
         */
        public void setAction(byte action) {
            this.action = action;
        }

        /**
         * This function is called from the page class to prepare the data for the broadcast.
         * @return The hash map for the broadcast
         */
        public HashMap<String, Object> convertElementAsMap() {

            // Values are boxed as put: the id arrives at the receiver as an Integer and the action
            // as a Byte, not an Integer.
            HashMap<String, Object> dataMap = new HashMap<>();
            if (getElementId() != -1) {
                dataMap.put(KEY_ELEMENT, getElementId());
            }
            if (getAction() != -1) {
                dataMap.put(KEY_ACTION, getAction());
            }
            // Returns null rather than an empty map, so callers can drop an element that carries
            // nothing. For example, id 7 with action 2 gives {"element":7, "action":2}, while id
            // -1 with action -1 gives null.
            return dataMap.size() > 0 ? dataMap : null;
        }
    }

    /**
     * This class is created to handle details of the page at application with method for
     * request and response data format.
     */
    public static class Page {

        private int pageId = -1;
        private byte action = -1;
        private byte pageDetailsUpdate = -1;
        private byte pageDetailsConflict = -1;
        /**
         * Holds at most one entry per element id while callers go through addElement or
         * addOrUpdateElement.
         */
        private ArrayList<Element> elementList = new ArrayList<>();

        /**
         * The Id of the page for which notification is passed.
         * @return Page id
         */
        public int getPageId() {
            return pageId;
        }

        /**
         * The recent action taken on the page.
         * @return Page action
         */
        public byte getAction() {
            return action;
        }

        /**
         * Current status for page update for the page.
         * @return Page update status
         */
        public byte getPageDetailsUpdate() {
            return pageDetailsUpdate;
        }

        /**
         * Current status for page conflict for the page.
         * @return Page conflict status
         */
        public byte getPageDetailsConflict() {
            return pageDetailsConflict;
        }

        /**
         * To set the page id for this page comparison.
         * @param id Page id
         */
        public void setPageId(int id) {
            this.pageId = id;
        }

        /**
         * To set the action done on the page. This will be Added, Updated or Deleted.
         * @param action Action taken on the page
         */
        public void setAction(byte action) {
            this.action = action;
        }

        /**
         * To set the page details update status in post-comparison at document.
         * @param status Updated status on page
         */
        public void setPageDetailsUpdate(byte status) {
            this.pageDetailsUpdate = status;
        }

        /**
         * To set the page details conflict status in post-comparison at document.
         * @param status Conflicted status on page
         */
        public void setPageDetailsConflict(byte status) {
            this.pageDetailsConflict = status;
        }

        /**
         * The complete details of the element along with action taken on it.
         * @return List of elements with the details
         */
        public ArrayList<Element> getElements() {
            // Returns the internal list itself, so anything added to it directly skips the
            // duplicate-id check.
            return elementList;
        }

        /**
         * To add the element details with the element id and the action taken
         * on the element.
         * @param element Element details regarding the page
         */
        public void addElement(Element element) {

            // The first entry for an id wins. A later element with the same id is ignored, even if
            // its action differs. The lookup is a linear scan.
            for (Element existingElement : elementList) {
                if (existingElement.getElementId() == element.getElementId()) {
                    return;
                }
            }

            elementList.add(element);
        }

        /**
         * To add the element details if the element is not available, else update it.
         * @param element Element details
         */
        public void addOrUpdateElement(Element element) {
            // Only the action is copied onto the existing entry, and the passed object is not
            // stored. Code holding the existing instance therefore sees the new action.
            for  (Element existingElement : elementList) {
                if (existingElement.getElementId() == element.getElementId()) {
                    existingElement.setAction(element.getAction());
                    return;
                }
            }

            elementList.add(element);
        }

        /**
         * To get the element details for the required element id.
         * @param id Element id for which details is required
         * @return Element details
         */
        public Element getElement(int id) {
            // Returns the stored instance, not a copy, or null when no element has this id.
            for (Element existingElement : elementList) {
                if (existingElement.getElementId() == id) {
                    return existingElement;
                }
            }
            return null;
        }

        /**
         * This function is called from the page class to prepare the data for the broadcast.
         * @return The element hash map list for the broadcast
         */
        private ArrayList<HashMap<String, Object>> convertElementListAsMap() {
            ArrayList<HashMap<String, Object>>  elementMapList = new ArrayList<>();
            for (Element element : getElements()) {
                HashMap<String, Object> elementMap = element.convertElementAsMap();
                if (elementMap != null) {
                    elementMapList.add(elementMap);
                }
            }
            // An empty result becomes null, so convertPageAsMap leaves out the "elements" key
            // instead of sending an empty list.
            return  elementMapList.size() > 0 ? elementMapList : null;
        }

        /**
         * This function is called from the document class to prepare the data for the broadcast.
         * @return The page hash map for the broadcast
         */
        public HashMap<String, Object> convertPageAsMap() {

            HashMap<String, Object> dataMap = new HashMap<>();
            if (getPageId() != -1) {
                dataMap.put(KEY_PAGE, getPageId());
            }
            if (getAction() != -1) {
                dataMap.put(KEY_ACTION, getAction());
            }
            if (getPageDetailsUpdate() != -1) {
                dataMap.put(KEY_PAGE_DETAILS_UPDATE, getPageDetailsUpdate());
            }
            if (getPageDetailsConflict() != -1) {
                dataMap.put(KEY_PAGE_DETAILS_CONFLICT, getPageDetailsConflict());
            }
            // A page whose elements all convert to null gets no "elements" entry.
            if (getElements().size() > 0) {
                ArrayList<HashMap<String, Object>> elementList = convertElementListAsMap();
                if (elementList != null) {
                    dataMap.put(KEY_ELEMENTS, elementList);
                }
            }
            // Page 3 with action 1 and no statuses or elements gives {"page":3, "action":1}. A
            // page with every field unset gives null and is dropped by the document.
            return  dataMap.size() > 0 ? dataMap : null;
        }
    }

    /**
    This class is created to handle details of the document at application with method for
     * request and response data format.
     */
    public static class Document {
        /**
         * The same -1 "not set" rule as in Element and Page applies to every field here.
         */
        private int documentId = -1;
        private byte action = -1;
        private byte documentDetailsUpdate = -1;
        private byte documentDetailsConflict = -1;
        private ArrayList<Page> pageList = new ArrayList<>();

        /**
         * The Id of the document for which notification is passed.
         * @return Document id
         */
        public int getDocumentId() {
            return documentId;
        }

        /**
         * The recent action taken on the document.
         * @return Document action
         */
        public byte getAction() {
            return action;
        }

        /**
         * Current status for details update for the document.
         * @return Details update status
         */
        public byte getDocumentDetailsUpdate() {
            return documentDetailsUpdate;
        }

        /**
         * Current status for details conflict for the document.
         * @return Details conflict status
         */
        public byte getDocumentDetailsConflict() {
            return documentDetailsConflict;
        }

        /**
         * To set the document id for this document comprison.
         * @param id Document id
         */
        public void setDocumentId(int id) {
            this.documentId = id;
        }

        /**
         * To set the action done on the document. This will be Added, Updated or Deleted.
         * @param action Action taken on the document
         */
        public void setAction(byte action) {
            this.action = action;
        }

        /**
         * To set the document details update status in post-comparison at document.
         * @param status Updated status
         */
        public void setDocumentDetailsUpdate(byte status) {
            this.documentDetailsUpdate = status;
        }

        /**
         * To set the document details conflict status in post-comparison at document.
         * @param status Conflicted status
         */
        public void setDocumentDetailsConflict(byte status) {
            this.documentDetailsConflict = status;
        }

        /**
         * The complete details of the page along with action taken on it.
         * @return List of pages with the details
         */
        public ArrayList<Page> getPages() {
            return pageList;
        }

        /**
         * To add the page details with the page id and the action taken
         * on the page.
         * @param page Page details regarding the page
         */
        public void addPage(Page page) {

            // The first page for an id wins; later duplicates are ignored without merging their
            // elements.
            for (Page existingPage : pageList) {
                if (existingPage.getPageId() == page.getPageId()) {
                    return;
                }
            }

            pageList.add(page);
        }

        /**
         * To add the page details if the page is not available, else update it.
         * @param page Page details
         */
        public void addOrUpdatePage(Page page) {
            // Copies the action and both statuses onto the existing page, but not its element
            // list. A -1 in the incoming page resets an existing status to unset. The incoming
            // page object is discarded.
            for  (Page existingPage : pageList) {
                if (existingPage.getPageId() == page.getPageId()) {
                    existingPage.setAction(page.getAction());
                    existingPage.setPageDetailsUpdate(page.getPageDetailsUpdate());
                    existingPage.setPageDetailsConflict(page.getPageDetailsConflict());
                    return;
                }
            }

            pageList.add(page);
        }

        /**
         * To get the page details for the required page id.
         * @param id Page id for which details is required
         * @return Page details
         */
        public Page getPage(int id) {
            // Returns the stored Page, so changes made through it are reflected in later
            // conversions. Returns null when no page has this id.
            for (Page existingPage : pageList) {
                if (existingPage.getPageId() == id) {
                    return existingPage;
                }
            }
            return  null;
        }

        /**
         * This function is called from convertDocumentListAsMapList to prepare the data for the broadcast.
         * @return The document hash map for the broadcast
         */
        public HashMap<String, Object> convertDocumentAsMap() {

            HashMap<String, Object> dataMap = new HashMap<>();
            if (getDocumentId() != -1) {
                dataMap.put(KEY_DOCUMENT, getDocumentId());
            }
            if (getAction() != -1) {
                dataMap.put(KEY_ACTION, getAction());
            }
            if (getDocumentDetailsUpdate() != -1) {
                dataMap.put(KEY_DOCUMENT_DETAILS_UPDATE, getDocumentDetailsUpdate());
            }
            if (getDocumentDetailsConflict() != -1) {
                dataMap.put(KEY_DOCUMENT_DETAILS_CONFLICT, getDocumentDetailsConflict());
            }
            if (getPages().size() > 0) {
                ArrayList<HashMap<String, Object>> pageList = convertPageListAsMap();
                if (pageList != null) {
                    dataMap.put(KEY_PAGES, pageList);
                }
            }

            // A document with no set fields and no convertible pages gives null and is left out of
            // the broadcast list.
            return dataMap.size() > 0 ? dataMap : null;
        }

        /**
         * This function is called from the document class to prepare the data for the broadcast.
         * @return The page hash map list for the broadcast
         */
        private ArrayList<HashMap<String, Object>> convertPageListAsMap() {
            ArrayList<HashMap<String, Object>>  pageMapList = new ArrayList<>();
            for (Page page : getPages()) {
                HashMap<String, Object> pageData = page.convertPageAsMap();
                if (pageData != null) {
                    pageMapList.add(pageData);
                }
            }

            // Returns null when no page produced a map, so the "pages" key is omitted.
            return pageMapList.size() > 0 ? pageMapList : null;
        }
    }

    /**
     * This is a method used to covert the list of documents to the hash map list
     * to be used at application layer.
     * @param documentList List of document required to create the hash map
     * @return The hash map list which can be added to the broadcast
     */
    public static ArrayList<HashMap<String, Object>> convertDocumentListAsMapList(
            ArrayList<Document> documentList) {

        // Unlike the nested converters, this returns an empty list rather than null, so the intent
        // extra is always present. Documents that convert to null are skipped, so the result can
        // be shorter than the input.
        ArrayList<HashMap<String, Object>> dataList = new ArrayList<>();

        for (Document document : documentList) {
            HashMap<String, Object> documentData = document.convertDocumentAsMap();
            if (documentData != null) {
                dataList.add(documentData);
            }
        }

        return dataList;
    }

}
