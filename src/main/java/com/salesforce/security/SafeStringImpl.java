/*
 * Wraps a byte array and its base64url text, and compares two values by looping over the whole
 * user-supplied value, wherever the first difference lies. safeEquals needs exactly one side
 * marked as user input and both or neither marked as hashes, and getData returns the stored array
 * itself.
 */
package com.salesforce.security;

import com.google.common.base.Preconditions;
import com.google.common.io.BaseEncoding;

/**
 * A final class implementing the {@link SafeString} interface.
 * 
 */
final class SafeStringImpl implements SafeString {

	private final byte[] value;
	private final String stringValue;
	private final boolean assertOnLength;
	private final boolean isUserInput;

	static final String ERROR_STRING_FOR_LENGTH_MISMATCH = "Programmer error: Invalid hash comparison (mismatching lengths).";
	static final String ERROR_STRING_FOR_NOT_ONE_USER_STRING_AND_ONE_NON_USER_STRING = "Exactly one of two compared "
			+ SafeString.class.getSimpleName() + " objects must be user input.";

	SafeStringImpl(byte[] value, boolean assertOnLength, boolean isUserInput) {
		this.value = value;
		// Encoded once here, so getBase64String and toString reuse the same string.
		this.stringValue = BaseEncoding.base64Url().encode(value);
		this.assertOnLength = assertOnLength;
		this.isUserInput = isUserInput;
	}

	@Override
	public boolean safeEquals(SafeString object) {
		Preconditions.checkArgument(object instanceof SafeStringImpl);
		SafeStringImpl other = (SafeStringImpl) object;
		Preconditions.checkState(this.isUserInput != other.isUserInput,
				ERROR_STRING_FOR_NOT_ONE_USER_STRING_AND_ONE_NON_USER_STRING);
		Preconditions.checkState(this.assertOnLength == other.assertOnLength,
				"Cannot compare hash value with a non-hash value.");
		Preconditions.checkState(!this.assertOnLength || this.value.length == other.value.length,
				ERROR_STRING_FOR_LENGTH_MISMATCH);
		byte[] storedValue;
		byte[] userValue;
		// The user value is chosen by flag, so the loop length follows the user input, not the
		// stored value.
		if (this.isUserInput) {
			storedValue = other.value;
			userValue = this.value;
		} else {
			storedValue = this.value;
			userValue = other.value;
		}
		/*
		 * Indices wrap at the shorter length so the loop always runs over the whole
		 * user value; the length comparison is made only at the end.
		 */
		int equal = 0;
		// Example: user length 5, stored length 3 gives indexWrap 3 and indices 0,1,2,0,1; even if
		// every byte matches, the length check returns false.
		int indexWrap = Math.min(userValue.length, storedValue.length);
		// Avoids modulo by zero; two empty values are equal, empty against non-empty is not.
		if (indexWrap == 0) {
			return storedValue.length == userValue.length;
		}
		for (int i = 0; i < userValue.length; i++) {
			equal |= userValue[i % indexWrap] ^ storedValue[i % indexWrap];
		}
		return equal == 0 && storedValue.length == userValue.length;
	}

	@Override
	public String getBase64String() {
		return this.stringValue;
	}

	@Override
	public byte[] getData() {
		return this.value;
	}

	@Override
	public String toString() {
		return getBase64String();
	}

}
