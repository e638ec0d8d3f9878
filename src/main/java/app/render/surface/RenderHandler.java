package app.render.surface;

/**
 * Makes the messages that a render surface runs on its render thread.
 */
public interface RenderHandler<T> {

    T obtainMessage(Object payload, int what, int arg);

    T obtainWhat(int what);

    T obtainEmpty();
}
