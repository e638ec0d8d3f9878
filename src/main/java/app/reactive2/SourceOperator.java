/*
 * Base for observables built on a single upstream Source, which subclasses subscribe to with their
 * own observer.
 */
package app.reactive2;

import reactive.BaseObservable;
import reactive.Source;

public abstract class SourceOperator<T, U> extends BaseObservable<U> {
    public final Source<T> source;

    public SourceOperator(Source<T> source) {
        this.source = source;
    }
}
