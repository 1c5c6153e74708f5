/*
 * Uses double-checked locking around a volatile field. The unlocked check avoids taking the lock
 * once the value is built.
 */
package com.seldara.android.internal;

import java.util.function.Function;

/**
 * One instance made on first use; the factory runs once.
 */
public final class SingletonReference<T, A> {
  private final Function<A, T> mFactory;
  private volatile T mValue;

  public SingletonReference(Function<A, T> factory) {
    mFactory = factory;
  }

  public T get(A arg) {
    if (mValue == null) {
      synchronized (this) {
        // Checked again under the lock, because another thread may have built the value while this
        // one waited. A null result leaves the value unbuilt.
        if (mValue == null) {
          mValue = mFactory.apply(arg);
        }
      }
    }
    return mValue;
  }
}
