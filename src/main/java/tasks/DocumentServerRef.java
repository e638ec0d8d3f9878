package tasks;

import app.ink.Page;
import com.renreria.bamboopapertab.controller.PageNavigator;

/**
 * Work for the main thread about a document's page. Kind 1: the page shown has been loaded, so the
 * navigator puts its content on the drawing surface.
 */
public final class DocumentServerRef implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public DocumentServerRef(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public void run() {
        if (kind == 1) {
            ((PageNavigator) target).validatePage((Page) argument);
        }
    }
}
