package com.salesforce.security;

import java.security.SecureRandom;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Hands out random values from a pool of reusable SecureRandom instances, so that each call does not have to
 * create (and seed) a new SecureRandom. Instances are taken from the pool for the duration of a single call and
 * returned afterwards, which makes this class safe to use from several threads.
 */

public class SecureRandomService {
  private static final SecureRandomService THE_ONE = new SecureRandomService();
  /**
   * Unbounded pool. A new SecureRandom is created only when the queue is empty, and every instance
   * goes back after use, so the pool grows to the peak number of concurrent callers.
   */
  private final ConcurrentLinkedQueue<SecureRandom> cache = new ConcurrentLinkedQueue<SecureRandom>();

  private SecureRandomService() {
    // not accessible
  }

  public static SecureRandomService get() {
    return THE_ONE;
  }

  public Long nextLong() {
    SecureRandom random = getSecureRandom();
    try {
      return random.nextLong();
    } finally {
      // Returning the instance in finally puts it back even if the call throws. Each instance is
      // held by one thread at a time.
      cache.add(random);
    }
  }

  public int nextInt() {
    SecureRandom random = getSecureRandom();
    try {
      return random.nextInt();
    } finally {
      cache.add(random);
    }
  }

  public byte[] next128BitSalt() {
    SecureRandom random = getSecureRandom();
    try {
      byte[] bytes = new byte[16];
      random.nextBytes(bytes);
      return bytes;
    } finally {
      cache.add(random);
    }
  }

  public byte[] next256BitSalt() {
    SecureRandom random = getSecureRandom();
    try {
      byte[] bytes = new byte[32];
      random.nextBytes(bytes);
      return bytes;
    } finally {
      cache.add(random);
    }
  }

  public byte[] nextBytes(int size) {
    SecureRandom random = getSecureRandom();
    try {
      byte[] bytes = new byte[size];
      random.nextBytes(bytes);
      return bytes;
    } finally {
      cache.add(random);
    }
  }

  /**
   * Fills the caller's array in place and returns that same array.
   */
  public byte[] nextBytes(byte[] bytes) {
    SecureRandom random = getSecureRandom();
    try {
      random.nextBytes(bytes);
      return bytes;
    } finally {
      cache.add(random);
    }
  }

  private SecureRandom getSecureRandom() {
    SecureRandom random = cache.poll();
    if (random == null) {
      random = new SecureRandom();
    }
    return random;
  }
}
