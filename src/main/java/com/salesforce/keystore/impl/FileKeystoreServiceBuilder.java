/*
 * Collects the keystore root and the cache expiry for FileKeystoreService, whose constructor reads
 * these getters; the defaults are 24 hours. getKeystoreToolService hands the same settings to
 * CustomKeyczarTool.
 */
package com.salesforce.keystore.impl;

import com.google.common.base.Preconditions;
import com.salesforce.keystore.KeystoreToolService;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 *         Configuration builder for the FileKeystoreService.
 */
public class FileKeystoreServiceBuilder {

  private File keystorePath;
  private TimeUnit timeUnit = TimeUnit.HOURS;
  /**
   * Applies to every cache in the service, counted from last access.
   */
  private long getCacheExpirationTime = 24L;

  public File getKeystoreLocation() {
    return keystorePath;
  }

  public FileKeystoreServiceBuilder setKeystoreLocation(String location) {
    File f = new File(location);
    // Checked here when set and again in the service constructor.
    Preconditions.checkArgument(f.isDirectory(), location + " is not a directory");
    this.keystorePath = f;
    return this;
  }

  public FileKeystoreService build() {
    // The location must be set first, since it has no default.
    return new FileKeystoreService(this);
  }

  public KeystoreToolService getKeystoreToolService() {
    return new CustomKeyczarTool(this);
  }

  public TimeUnit getTimeUnit() {
    return timeUnit;
  }

  public FileKeystoreServiceBuilder setTimeUnit(TimeUnit timeUnit) {
    this.timeUnit = timeUnit;
    return this;
  }

  public long getGetCacheExpirationTime() {
    return getCacheExpirationTime;
  }

  public FileKeystoreServiceBuilder setGetCacheExpirationTime(long getCacheExpirationTime) {
    this.getCacheExpirationTime = getCacheExpirationTime;
    return this;
  }

}
