/*
 * Keeps a single value built lazily from the caller's argument, using compare-and-set instead of a
 * lock.
 */
package com.seldara.android.internal;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

/**
 * One instance made on first use without a lock: racing callers may each build one, and all of
 * them get the first that was stored.
 */
public final class LockFreeReference<T, A> {
  private final AtomicReference<T> mValue = new AtomicReference<>();
  private final Function<A, T> mFactory;

  public LockFreeReference(Function<A, T> factory) {
    mFactory = factory;
  }

  public T get(A arg) {
    T value = mValue.get();
    if (value == null) {
      // Only the first non-null result is kept, and the re-read returns the winner's value. A null
      // result leaves the slot empty, so the next call builds again.
      mValue.compareAndSet(null, mFactory.apply(arg));
      value = mValue.get();
    }
    return value;
  }
}
