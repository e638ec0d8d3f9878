/*
 * An ArrayList of Device objects that also carries three paging counters: current page, total
 * devices and total pages. These are set only through the setters and are kept apart from the
 * list's own size.
 */
package com.renreria.zushi.classes;

import java.util.ArrayList;

public class DeviceList extends ArrayList<Device>{
    private int currentPage;
    private int totalDevices;
    private int totalPages;

    public int getCurrentPage() {
        return currentPage;
    }

    public int getTotalDevices() {
        return totalDevices;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public void setTotalDevices(int totalDevices) {
        this.totalDevices = totalDevices;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }
}
