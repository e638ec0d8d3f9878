/*
 * Part of the ink SDK stand-in (the maker's renderer, which can't be had): the SDK's Java objects
 * carry a long "handle" for the native side. Here each handle is a number from this registry, so
 * that code answering the native calls can find the Java object that a handle names.
 */
package com.renreria.ink;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.lang.ref.WeakReference;

public final class NativeHandles {

    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, WeakReference<Object>> OBJECTS = new ConcurrentHashMap<>();

    private NativeHandles() {
    }

    public static long register(Object object) {
        long handle = NEXT.getAndIncrement();
        OBJECTS.put(handle, new WeakReference<>(object));
        return handle;
    }

    public static <T> T get(long handle, Class<T> type) {
        WeakReference<Object> ref = OBJECTS.get(handle);
        Object object = ref == null ? null : ref.get();
        return type.isInstance(object) ? type.cast(object) : null;
    }

    public static void release(long handle) {
        OBJECTS.remove(handle);
    }
}
