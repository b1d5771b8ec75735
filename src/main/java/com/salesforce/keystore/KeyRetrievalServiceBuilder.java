/*
 * Fluent builder that passes a FileKeystoreService to KeyRetrievalServiceImpl.
 */
package com.salesforce.keystore;

import com.salesforce.keystore.impl.FileKeystoreService;
import com.salesforce.keystore.impl.KeyRetrievalServiceImpl;
import com.salesforce.security.KeyRetrievalService;

public final class KeyRetrievalServiceBuilder {
	private FileKeystoreService fks;

	public KeyRetrievalServiceBuilder fileKeystoreService(FileKeystoreService fks) {
		this.fks = fks;
		return this;
	}

	/**
	 * If fileKeystoreService was never called, null is passed to the implementation.
	 */
	public KeyRetrievalService build() {
		return new KeyRetrievalServiceImpl(fks);
	}
}
