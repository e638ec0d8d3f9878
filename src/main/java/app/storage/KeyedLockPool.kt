/*
 * Hands out one read-write lock per key, counting its holders and removing it from the map when
 * the last holder releases it. Each acquire must be paired with release using the same key and the
 * returned lock.
 */
package app.storage

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReadWriteLock
import java.util.concurrent.locks.ReentrantReadWriteLock

class KeyedLockPool<T> {
  @JvmField val locks = ConcurrentHashMap<T, LockWithCounter>()

  /**
   * The loop retries when the lock it found was removed before its monitor was taken; the identity
   * check under the monitor stops a removed lock from being counted.
   */
  fun acquire(key: T): LockWithCounter {
    while (true) {
      val lock = locks[key]
      if (lock != null) {
        synchronized(lock) {
          if (lock === locks[key]) {
            lock.counter.incrementAndGet()
            return lock
          }
        }

      } else {
        val newLock = LockWithCounter()
        // If putIfAbsent loses to another thread, the next pass picks up that thread's lock.
        if (locks.putIfAbsent(key, newLock) == null) {
          synchronized(newLock) {
            if (newLock === locks[key]) {
              newLock.counter.incrementAndGet()
              return newLock
            }
          }
        }
      }
    }
  }

  fun release(key: T, lock: LockWithCounter) {
    // The count is checked again under the monitor, and remove(key, lock) removes only this exact
    // object, so a lock that acquire has just reused stays mapped.
    if (lock.counter.decrementAndGet() == 0) {
      synchronized(lock) {
        if (lock.counter.get() == 0) {
          locks.remove(key, lock)
        }
      }
    }
  }

  data class LockWithCounter(
    @JvmField val lock: ReadWriteLock = ReentrantReadWriteLock(),
    val counter: AtomicInteger = AtomicInteger(0)
  )
}
