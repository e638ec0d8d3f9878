/*
 * Supplies Messages for the renderer. With a Handler they come from Handler.obtainMessage and
 * target that handler. Without one they are popped from a local pool that
 * HandlerRenderer.handleMessage refills after each message, or newly created when the pool is
 * empty.
 */
package app.render;

import app.device.RecyclePool;
import app.render.surface.RenderHandler;

import android.os.Handler;
import android.os.Message;

public final class MessageSource implements RenderHandler<Message> {

    public Handler handler;
    /**
     * Created only when handler is null.
     */
    public MessagePool localRenderer;

    public MessageSource(Handler handler) {
        this.handler = handler;
        if (handler == null) {
            localRenderer = new MessagePool();
        }
    }

    /**
     * size goes into arg1 and arg2 is left zero; pooled messages carry no target.
     */
    @Override
    public Message obtainMessage(Object payload, int what, int size) {
        Handler handler = this.handler;
        if (handler != null) {
            return handler.obtainMessage(what, size, 0, payload);
        } else {
            RecyclePool<Message> pool = localRenderer;
            Object pooled;
            synchronized (pool.lock) {
                int count = pool.count;
                pooled = null;
                // Pops from the top of the stack and nulls the slot, so the pool keeps no
                // reference to a message in use.
                if (count > 0) {
                    count--;
                    Object[] items = pool.items;
                    pooled = items[count];
                    items[count] = null;
                    pool.count = count;
                }
            }
            Message msg = (Message) pooled;
            if (msg == null) {
                msg = new Message();
            }
            msg.what = what;
            msg.arg1 = size;
            msg.obj = payload;
            return msg;
        }
    }

    @Override
    public Message obtainWhat(int msg) {
        return obtainMessage(null, msg, 0);
    }

    @Override
    public Message obtainEmpty() {
        return obtainMessage(null, 0, 0);
    }


    public static final class MessagePool extends RecyclePool<Message> {}
}
