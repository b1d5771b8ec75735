package com.salesforce.security;

import java.util.Arrays;

/** Information about an individual key fragment. */
public class KeyFragment {

	/** The source of the key fragment. */
	private KeyFragmentSource source;

	/** The fragment data. */
	private byte[] data;

	/**
	 * The array is stored as given, so the caller and this fragment share it.
	 */
	public KeyFragment(KeyFragmentSource source, byte[] data) {
		this.source = source;
		this.data = data;
	}

	public KeyFragmentSource getSource() {
		return source;
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public String toString() {
		return "(source, data) = (" + source + ", " + Arrays.toString(data) + ")";
	}
}
