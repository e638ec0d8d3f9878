package com.renreria.zushi.helpers;

import com.renreria.zushi.api.CloudError;

/**
 * Basic interface for the response handler used with our API. onSuccess and onFailure
 * provide generic points for the response to be returned depending on the outcome of
 * an API call.
 *
 * @param <T> Response type the caller wants back if the API call is successful.
 */

public interface CloudResponseHandler<T>
{
    void onSuccess(T response);

    /**
     * Receives the error when the API call fails, rather than a response object.
     */
    void onFailure(CloudError error);
}
