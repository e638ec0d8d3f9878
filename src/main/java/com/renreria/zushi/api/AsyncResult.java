package com.renreria.zushi.api;

/**
 * Outcome of one request to the legacy cloud: a {@link HttpRequest.ZushiResponseCode}, the
 * response body and the exception that ended the request, if any.
 */
public class AsyncResult {
    private int responseCode;
    private String data;
    private Exception exception;

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
