package com.salesforce.security;

import com.google.api.client.util.Preconditions;

import java.nio.charset.StandardCharsets;

/**
 * An interface representing a safe string object that has the following
 * characteristics:
 * 
 * 1. Has good performance. Uses a safe comparator on equals.
 * 
 * 2. Handles conversions to/from base64 representations automatically. This
 * makes it obvious when string representation of a value is taken -- caller
 * will have to invoke an explicit method.
 * 
 * 3. Handles the one-time decode into byte arrays.
 * 
 */
public interface SafeString {

	/**
	 * The byte[] constructor keeps the caller's array, and SafeStringImpl stores it too. getData
	 * then returns that same array, so clobbering it also clears the caller's copy.
	 */
	public static final class Builder {

		private byte[] value;
		private boolean assertOnLength;
		private boolean isUserInput;

		public Builder(byte[] value) {
			Preconditions.checkNotNull(value);
			this.value = value;
		}

		public Builder(String utf8String) {
			Preconditions.checkNotNull(utf8String);
			this.value = utf8String.getBytes(StandardCharsets.UTF_8);
		}

		/**
		 * If set, the value is a hash, and values compared with it must be hashes of
		 * the same length.
		 */
		public Builder isHash() {
			this.assertOnLength = true;
			return this;
		}

		/**
		 * If set, this is an input from the user.
		 */
		public Builder isUserInput() {
			this.isUserInput = true;
			return this;
		}

		/**
		 * Both flags default to false. safeEquals needs one side built with isUserInput and the
		 * other without, and both with or both without isHash.
		 */
		public SafeString build() {
			return new SafeStringImpl(value, assertOnLength, isUserInput);
		}
	}

	/**
	 * Compares in constant time for each byte offset compared.
	 * 
	 * Precondition: exactly one of the two compared values must be user input, and
	 * either both or neither must be hashes. Hashes must have equal lengths.
	 */
	boolean safeEquals(SafeString values);

	/**
	 * Obtains the base-64 representation of the string.
	 */
	String getBase64String();

	/**
	 * Provides the protected value bytes (not a copy). This value must be clobbered
	 * (such as with zeros, with {@link java.util.Arrays#fill(byte[], byte)}) after
	 * usage.
	 * 
	 * The user is responsible for clobbering the value in any and all cases.
	 */
	byte[] getData();
}
