/*
 * The keystore tool's three commands: ADDKEY, ADDSECRET and ADDKEK.
 */
package com.salesforce.keystore.impl;

public enum CustomCommand {
  ADDKEY, ADDSECRET, ADDKEK
}
