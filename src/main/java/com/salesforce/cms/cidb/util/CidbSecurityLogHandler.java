package com.salesforce.cms.cidb.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sets the level of the "sfdc" logger, the parent of the loggers that the crypto classes open
 * (such as CryptoContext's "sfdc.com.salesforce.security.CryptoContext").
 */
public final class CidbSecurityLogHandler {

	/** Held here so that the level set on it lasts. */
	private static final Logger SFDC_LOGGER = Logger.getLogger("sfdc");

	private CidbSecurityLogHandler() {
	}

	/**
	 * A null level leaves logging as it is.
	 */
	public static void setLevel(Level level) {
		if (level != null) {
			SFDC_LOGGER.setLevel(level);
		}
	}
}
