/*
 * Command-line flags for the keystore tool: ALIAS and SECRET.
 */
package com.salesforce.keystore.impl;

/**
 * Command-Line Flags
 */
public enum CustomFlag {
  ALIAS, SECRET
}
