/*
 * Thread-safe, unbounded queue restricted to keyczar Stream objects, with no behavior of its own.
 */
package com.salesforce.keystore.impl;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.keyczar.interfaces.Stream;

class StreamQueue<T  extends Stream> extends ConcurrentLinkedQueue<T> {
  private static final long serialVersionUID = 4914617278167817144L;
  
}
