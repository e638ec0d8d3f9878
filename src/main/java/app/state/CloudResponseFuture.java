/*
 * Collects one asynchronous cloud reply: whichever callback fires stores its value or error and
 * releases the single-count latch, so a waiting thread can await it and then read the fields.
 */
package app.state;

import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.helpers.CloudResponseHandler;

import java.util.concurrent.CountDownLatch;

public final class CloudResponseFuture<T> implements CloudResponseHandler<T> {

    public T result;
    public CloudError error;
    public CountDownLatch latch = new CountDownLatch(1);

    @Override
    public void onSuccess(final T result) {
        this.result = result;
        latch.countDown();
    }

    @Override
    public void onFailure(final CloudError cloudError) {
        error = cloudError;
        latch.countDown();
    }
}
