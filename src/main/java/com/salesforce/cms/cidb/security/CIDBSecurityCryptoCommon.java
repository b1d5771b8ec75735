/*
 * Supplies the fixed key metadata that a crypto service needs for one signing key: internal,
 * cross-org, one owner, a local key source, the file key fragment source and a validity period.
 * The key id is the keystore name, a dot and the key name; the no-argument form gives the id
 * "sfdc.cidbproxy" with 120 seconds of validity. SecurityRequestSigner stores this object in its
 * metadata map under the instance returned by key().
 */
package com.salesforce.cms.cidb.security;

import com.salesforce.security.Key;
import com.salesforce.security.KeyFragmentSource;
import com.salesforce.security.KeySource;

import common.udd.CryptoCommon;

import java.io.Serializable;
import java.util.EnumSet;

public class CIDBSecurityCryptoCommon implements CryptoCommon {
	
	private String name ;
	private final boolean isInternal;
	private final boolean isCrossOrg;
	private final String[] owners;
	private Key key;
	private final EnumSet<KeyFragmentSource> fragments;
	private final KeySource keySource;
	private int validityInSeconds;
	
	public CIDBSecurityCryptoCommon() {
		this.name = "cidbproxy";
		this.isInternal = true;
		this.isCrossOrg = true;
		this.owners = new String[] {"jaguar"};
		this.key = new CIDBCryptoKey("sfdc." + name);
		this.keySource = KeySource.fromApiName(KeySource.LOCAL.getApiName());
		// The fragment set is a single-element set holding the source whose API value is "File".
		this.fragments =  EnumSet.of(KeyFragmentSource.fromApiValue("File"));
		this.validityInSeconds = 120;
	}
	
	public CIDBSecurityCryptoCommon(String keyName, String keyStoreName, int validityInSeconds) {
		this.name = keyName;
		this.isInternal = true;
		this.isCrossOrg = true;
		this.owners = new String[] {"jaguar"};
		this.key = new CIDBCryptoKey(keyStoreName + "." + name);
		this.keySource = KeySource.fromApiName(KeySource.LOCAL.getApiName());
		this.fragments =  EnumSet.of(KeyFragmentSource.fromApiValue("File"));
		this.validityInSeconds = validityInSeconds;
	}

	public String getName() {
		return this.name;
	}
	@Override
	public boolean isInternal() {	
		return this.isInternal;
	}

	@Override
	public boolean isCrossOrg() {
		return this.isCrossOrg;
	}

	@Override
	public String[] getOwners() {
		return owners;
	}

	@Override
	public Key key() {
		return key;
	}

	@Override
	public KeySource getKeySource() {
		return this.keySource;
	}

	@Override
	public int getValidityInSeconds() {
		return this.validityInSeconds;
	}
	
	/**
	 * Has no equals or hashCode of its own, so as a map key it only matches the very instance held
	 * in the enclosing object's key field.
	 */
	protected final static class CIDBCryptoKey implements Key, Serializable {
		private final String name;
		
		protected CIDBCryptoKey(final String theName) {
			this.name = theName;
		}

		@Override
		public String getId() {
			return name;
		}
		
	}

	@Override
	public EnumSet<KeyFragmentSource> getKeyFragmentSources() {
		return this.fragments;
	}
}
