package com.salesforce.security;

/**
 * A key is identified only by its id string.
 */
public interface Key {

	/**
	 * Get the key id.
	 *
	 * @return The key id
	 */
	public String getId();
}
