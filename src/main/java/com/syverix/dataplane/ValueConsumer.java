/*
 * Abstract callback that receives one value of type T through accept.
 */
package com.syverix.dataplane;

public abstract class ValueConsumer<T> {
  public abstract void accept(T arg);
}
