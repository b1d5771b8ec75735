/*
 * Collects the key metadata, the keystore services and a version through chained setters, then
 * hands all three to a new SignatureServiceImpl. The setters keep the given references, so maps
 * changed later are seen by services already built, and a field never set reaches the service as
 * null.
 */
package com.salesforce.cryptoservice;

import com.salesforce.keystore.KeystoreService;
import com.salesforce.security.Key;
import com.salesforce.security.KeyFragmentSource;
import com.salesforce.security.SignatureService;

import common.udd.CryptoCommon;

import java.util.HashMap;
import java.util.Map;

/**
 * Configuration builder for the crypto services.
 */
public class CryptoServiceBuilder {

	private Map<Key, CryptoCommon> keyMetadata;
	private HashMap<KeyFragmentSource, KeystoreService> keystoreServices;
	private String version;

	public CryptoServiceBuilder setKeyMetadata(Map<Key, CryptoCommon> keyMetadata) {
		this.keyMetadata = keyMetadata;
		return this;
	}

	public CryptoServiceBuilder setKeystoreServices(HashMap<KeyFragmentSource, KeystoreService> keystoreServices) {
		this.keystoreServices = keystoreServices;
		return this;
	}

	public CryptoServiceBuilder setVersion(String version) {
		this.version = version;
		return this;
	}

	/**
	 * Each call builds a new service from the values set so far; the builder checks none of them.
	 */
	public SignatureService buildSignatureService() {
		return new SignatureServiceImpl(keyMetadata, keystoreServices, version);
	}
}
