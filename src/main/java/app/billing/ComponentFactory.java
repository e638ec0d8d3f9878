/*
 * Builds a new PageViewHolder on each get() from nine instance sources. Seven sources come from
 * the constructor. The two Clock sources are fixed to the event-clock and uptime-clock singletons.
 * get() resolves every source on each call and passes the results in constructor order. Each call
 * therefore creates a new holder, but whether the holders share dependencies depends on what the
 * sources return.
 */
package app.billing;

import android.content.Context;

import backend.ServiceRegistry;
import factories.ObjectFactory;
import injection.InstanceSource;
import scheduling.SchedulerSource;
import storage.Cache;
import storage.Database;
import sync.TaskRunner;
import time.Clock;
import time.EventClockFactory;
import time.UptimeClockFactory;

import java.util.concurrent.Executor;

public final class ComponentFactory implements ObjectFactory {
    public final InstanceSource<Context> context;
    public final InstanceSource<ServiceRegistry> preferences;
    public final InstanceSource<Database> databaseProvider;
    public final InstanceSource<PageListener> pageProvider;
    public final InstanceSource<Executor> executorProvider;
    public final InstanceSource<TaskRunner> billingProvider;
    /**
     * bitmapPool and texturePool hold Clock sources, the event clock and the uptime clock. They
     * are set in the constructor, not taken from arguments.
     */
    public final InstanceSource<Clock> bitmapPool;
    public final InstanceSource<Clock> texturePool;
    public final InstanceSource<Cache> cacheProvider;

    public ComponentFactory(InstanceSource<Context> context, InstanceSource<ServiceRegistry> preferences, InstanceSource<Database> databaseProvider, SchedulerSource pageProvider, InstanceSource<Executor> executorProvider, InstanceSource<TaskRunner> billingProvider, InstanceSource<Cache> cacheProvider) {
        // The clocks come from their singleton holders, so callers cannot substitute them through
        // this constructor.
        EventClockFactory eventClock = EventClockFactory.InstanceHolder.INSTANCE;
        UptimeClockFactory uptimeClock = UptimeClockFactory.InstanceHolder.INSTANCE;
        this.context = context;
        this.preferences = preferences;
        this.databaseProvider = databaseProvider;
        this.pageProvider = pageProvider;
        this.executorProvider = executorProvider;
        this.billingProvider = billingProvider;
        this.bitmapPool = eventClock;
        this.texturePool = uptimeClock;
        this.cacheProvider = cacheProvider;
    }

    @Override
    public final Object get() {
        // Every source is resolved again on each call, in the same order as the PageViewHolder
        // constructor's parameters.
        Context context = this.context.get();
        ServiceRegistry preferences = this.preferences.get();
        Database database = this.databaseProvider.get();
        PageListener pageListener = this.pageProvider.get();
        Executor executor = this.executorProvider.get();
        TaskRunner billing = this.billingProvider.get();
        Clock bitmapPool = this.bitmapPool.get();
        Clock texturePool = this.texturePool.get();
        Cache cache = this.cacheProvider.get();
        // The two Clock arguments have the same type, so swapping their order here would still
        // compile while giving the holder the wrong clocks.
        return new PageViewHolder(context, preferences, database, pageListener, executor, billing, bitmapPool, texturePool, cache);
    }
}
