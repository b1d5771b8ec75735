package com.salesforce.security;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.google.common.primitives.Bytes;
import com.salesforce.keystore.KeystoreService;

import common.udd.CryptoCommon;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A context object containing all the information necessary for encryption,
 * decryption, signing, or verifying. It also contains a header. When a user
 * wants to include a header in the output, the user must explicitly call a
 * method to include the header. This object is also used internally to carry
 * the state collected so far in the service steps.
 * 
 */
public class CryptoContext {
	/**
	 * The IV sits directly after the 60-byte header in internal-format data. extractIv and the
	 * strip length in build() both depend on this size.
	 */
	private static final int IV_SIZE_IN_BYTES = 16;
	public static final String MESSAGE_NO_CRYPTO_COMMON_DATA_FOUND_FOR_KEY = "No CryptoCommon data found for given key.";
	public static final String MESSAGE_DATA_MUST_START_WITH_ZERO = "Data must start with zero";

	/** The crypto mode requested by the user. */
	private final OperatingMode operatingMode;

	/** Metadata about a crypto key. */
	private final CryptoCommon keyMetadata;

	/** The retrieval key version tag. */
	private final String keyVersion;

	/** The tag used for logging. */
	private final String errorAnnotation;

	/** The keystore services used by this key. */
	private final Set<KeystoreService> keystoreServicesUsedByThisKey;

	/** The crypto provider being used for this encryption. */
	private final Provider provider;

	/** The crypto header found (or constructed) for the data. */
	private SignedCryptoHeader header;

	/** The IV to be used during encryption (or being used during decryption). */
	private byte[] iv = null;

	/** The raw data being encrypted/decrypted, or signed/verified. */
	private final byte[] rawInputData;

	/** An optional instance info id to be used for key retrieval. */
	private byte[] xinstanceInfoId;

	/** The SFDC standard logger object. */
	private static final Logger logger = sfdcLogOpen(CryptoContext.class);

	/**
	 * The modes in which a context can operate.
	 *
	 */
	public enum OperatingMode {
		ENCRYPTING, DECRYPTING, SIGNING, VERIFYING, SECRETS, SIGNING_WITH_PRESCRIBED_XIIID_AND_APP_VER
	}

	/**
	 * Exactly one of keystoreServicesMap or keystoreServicesUsedByThisKey is expected. If both are
	 * set, build() uses the explicit set and ignores the map.
	 */
	public static final class Builder {
		/** The crypto mode requested by the service. */
		private final OperatingMode operatingMode;

		/** Metadata about a crypto key. */
		private final CryptoCommon keyMetadata;

		/** The input data to safeguard. */
		private final byte[] inputData;

		/** The key version. */
		private final String keyVersion;

		/** Metadata for logging. */
		private final String errorAnnotation;

		/**
		 * The available keystore service(s) to use for key retrieval, by key fragment
		 * source. There must be an entry in this map for each of the key fragment
		 * sources of the key.
		 */
		private HashMap<KeyFragmentSource, KeystoreService> keystoreServicesMap;

		/** The keystore services used by this key. */
		private Set<KeystoreService> keystoreServicesUsedByThisKey = null;

		/** The crypto provider being used for this encryption. */
		private Provider provider;

		/** The crypto header found (or constructed) for the data. */
		private SignedCryptoHeader header;

		/** The IV to be used during encryption (or will be used during decryption). */
		private byte[] iv;

		/** The raw data being encrypted/decrypted, or signed/verified. */
		private byte[] rawInputData;

		/** An optional instance info id to be used for key retrieval. */
		private byte[] xinstanceInfoId = null;

		/**
		 * Creates the builder with the required fields.
		 *
		 * @param operatingMode
		 * @param keyMetadata
		 * @param inputData
		 * @param keyVersion
		 * @param errorAnnotation
		 */
		private Builder(final OperatingMode operatingMode, final CryptoCommon keyMetadata, final byte[] inputData,
				final String keyVersion, final String errorAnnotation) {
			this.operatingMode = operatingMode;
			this.keyMetadata = keyMetadata;
			this.inputData = inputData;
			this.keyVersion = keyVersion;
			this.errorAnnotation = errorAnnotation;
		}

		/**
		 * Sets the keystoreServicesMap.
		 *
		 * @param keystoreServicesMap
		 *            The keystoreServicesMap to set
		 */
		public Builder keystoreServicesMap(final HashMap<KeyFragmentSource, KeystoreService> keystoreServicesMap) {
			this.keystoreServicesMap = keystoreServicesMap;
			return this;
		}

		/**
		 * Sets the keystoreServicesUsedByThisKey.
		 *
		 * @param keystoreServicesUsedByThisKey
		 *            The keystoreServicesUsedByThisKey to set
		 */
		Builder keystoreServicesUsedByThisKey(final Set<KeystoreService> keystoreServicesUsedByThisKey) {
			this.keystoreServicesUsedByThisKey = keystoreServicesUsedByThisKey;
			return this;
		}

		/**
		 * Sets the xinstanceInfoId.
		 *
		 * @param xinstanceInfoId
		 *            The xinstanceInfoId to set
		 */
		public Builder xinstanceInfoId(final byte[] xinstanceInfoId) {
			// Only the modes that produce output accept an instance info id. When decrypting or
			// verifying, build() parses the header with a null id.
			Preconditions.checkState(operatingMode == OperatingMode.ENCRYPTING
					|| operatingMode == OperatingMode.SIGNING
					|| operatingMode == OperatingMode.SIGNING_WITH_PRESCRIBED_XIIID_AND_APP_VER,
					"Calling xinstanceInfoId in " + operatingMode
							+ " mode (it can only be called in ENCRYPTING or SIGNING mode).");
			this.xinstanceInfoId = xinstanceInfoId;
			return this;
		}

		/**
		 * Builds the crypto context from the information given.
		 * 
		 * @return The crypto context
		 * @throws SfdcGeneralSecurityException
		 */
		public CryptoContext build() throws SfdcGeneralSecurityException {
			Preconditions.checkNotNull(operatingMode, "Operating mode cannot be null.");
			// keyMetadata and its key are checked before anything reads them, so a missing key
			// fails here with a clear message.
			checkKeyValidity();
			// The provider is always null.
			provider = extractProviderFromKey();

			if (keystoreServicesUsedByThisKey == null) {
				Preconditions.checkNotNull(keystoreServicesMap,
						"Exactly one of the builder methods keystoreServicesMap or keystoreServicesUsedByThisKey must be used (here, neither were used).");

				/*
				 * Determine the keystore services used by this key from the key fragment
				 * sources of this key.
				 */
				keystoreServicesUsedByThisKey = Sets.newHashSet();
				// The set collapses duplicates, so two fragment sources served by one service
				// yield one entry. A source missing from the map adds null.
				for (final KeyFragmentSource fragmentSource : keyMetadata.getKeyFragmentSources()) {
					keystoreServicesUsedByThisKey.add(keystoreServicesMap.get(fragmentSource));
				}
			}

			// For encryption and signing, the header and IV stay null here. The header is built in
			// getFormattedOutputData, and the IV comes from setIv.
			switch (operatingMode) {
			case ENCRYPTING:
			case SIGNING_WITH_PRESCRIBED_XIIID_AND_APP_VER:
			case SIGNING:
				header = null;
				this.iv = null;
				this.rawInputData = inputData;
				break;
			case DECRYPTING:
			case VERIFYING:
				// Only internal keys use the header-then-IV layout. Data for other keys passes
				// through unchanged.
				if (keyMetadata.isInternal()) {
					try {
						final KeystoreService.KeyRetrievalParameters krp = getKeyRetrievalParameters(keyVersion,
								keyMetadata, operatingMode, null);
						header = SignedCryptoHeader.builder(krp, keyMetadata, keystoreServicesUsedByThisKey,
								inputData, true).build();

					} catch (final Exception x) {
						// Anything else is wrapped so every failure leaves as
						// SfdcGeneralSecurityException. logWrapAnnotateAndThrow always throws, so
						// the steps below run only after the header parsed.
						final GeneralSecurityException gsx = x instanceof GeneralSecurityException
								? (GeneralSecurityException) x : new GeneralSecurityException(x);
						logWrapAnnotateAndThrow(keyMetadata.key().getId(), errorAnnotation, gsx);
					}
					// The IV is read in both DECRYPTING and VERIFYING. Input of 60 to 75 bytes
					// gives a zero-padded IV, and input under 60 bytes makes copyOfRange throw.
					iv = extractIv(inputData);
					// Strip the 60-byte header, and for decryption also the IV that follows it
					int lenToStrip = 60;
					if (operatingMode == OperatingMode.DECRYPTING) {
						lenToStrip += IV_SIZE_IN_BYTES;
					}
					// Example: a 100-byte input leaves 24 bytes when decrypting (100 - 76) and 40
					// bytes when verifying (100 - 60).
					rawInputData = Arrays.copyOfRange(inputData, lenToStrip, inputData.length);
				} else {
					header = null;
					this.iv = null;
					this.rawInputData = inputData;
				}
				break;
			// SECRETS leaves header, iv and rawInputData null.
			default:
				break;
			}
			return new CryptoContext(this);
		}

		private byte[] extractIv(final byte[] dataWithHeaderWithIv) {
			// Bytes 60 to 75 inclusive.
			return Arrays.copyOfRange(dataWithHeaderWithIv, 60, 60 + IV_SIZE_IN_BYTES);
		}

		private void checkKeyValidity() {
			Preconditions.checkNotNull(keyMetadata, MESSAGE_NO_CRYPTO_COMMON_DATA_FOUND_FOR_KEY);
			Preconditions.checkNotNull(keyMetadata.key(), "Key cannot be null.");
		}

		private Provider extractProviderFromKey() {
			// Providers are not used
			return null;
		}
	}

	/**
	 * Creates a builder for the context object.
	 *
	 * @param operatingMode
	 *            What this crypto is being used for
	 * @param keyMetadata
	 *            The key object (must be non-null)
	 * @param inputData
	 *            The input data provided by the service
	 * @param keyVersion
	 *            The key version to use
	 * @param errorAnnotation
	 *            The error logging tag.
	 * 
	 * @return the builder
	 */
	public static Builder builder(final OperatingMode operatingMode, final CryptoCommon keyMetadata,
			final byte[] inputData, final String keyVersion, final String errorAnnotation) {
		return new Builder(operatingMode, keyMetadata, inputData, keyVersion, errorAnnotation);
	}

	/**
	 * Private constructor for the crypto context.
	 *
	 * @param builder
	 *            The CryptoContext builder
	 */
	private CryptoContext(final Builder builder) {
		this.operatingMode = builder.operatingMode;
		this.keyMetadata = builder.keyMetadata;
		this.keyVersion = builder.keyVersion;
		this.keystoreServicesUsedByThisKey = builder.keystoreServicesUsedByThisKey;
		this.errorAnnotation = builder.errorAnnotation;
		this.provider = builder.provider;
		this.header = builder.header;
		this.iv = builder.iv;
		this.rawInputData = builder.rawInputData;
		this.xinstanceInfoId = builder.xinstanceInfoId;
	}

	public boolean isInternal() {
		return keyMetadata.isInternal();
	}

	public Provider getProvider() {
		return provider;
	}

	/**
	 * This uses the current xinstanceInfoId, which setXinstanceInfoId may have changed after
	 * build().
	 */
	public KeystoreService.KeyRetrievalParameters getKeyRetrievalParameters() {
		return getKeyRetrievalParameters(keyVersion, keyMetadata, operatingMode, xinstanceInfoId);
	}

	/**
	 * Static so that build() can call it before a context exists.
	 */
	public static KeystoreService.KeyRetrievalParameters getKeyRetrievalParameters(String keyVersion,
			CryptoCommon keyMetadata, OperatingMode operatingMode, byte[] xinstanceInfoId) {
		return KeystoreService.KeyRetrievalParameters.builder(keyVersion, keyMetadata.key().getId(), operatingMode)
				.xinstanceInfoId(xinstanceInfoId).build();
	}

	public EnumSet<KeyFragmentSource> getKeyFragmentSources() {
		return keyMetadata.getKeyFragmentSources();
	}

	public byte[] getIv() {
		return iv;
	}

	/**
	 * This must be set before getFormattedOutputData is called with includeIv.
	 */
	public void setIv(byte[] iv) {
		this.iv = iv;
	}

	public Collection<KeystoreService> getKeystoreServicesUsedByThisKey() {
		return keystoreServicesUsedByThisKey;
	}

	public void setXinstanceInfoId(final byte[] xinstanceInfoId) {
		this.xinstanceInfoId = xinstanceInfoId;

	}

	public byte[] getRawInputData() {
		return rawInputData;
	}

	public String getAlias() {
		return keyMetadata.key().getId();
	}

	public long getValidityInSeconds() {
		return keyMetadata.getValidityInSeconds();
	}

	/**
	 * Gets the operating mode requested by the API call.
	 * 
	 * @return the operatingMode
	 */
	public OperatingMode getOperatingMode() {
		return operatingMode;
	}

	/**
	 * Obtain the data for a service call optionally including header and IV
	 * values.
	 *
	 * @param rawOutputData
	 *            The data output by a service step
	 * @param includeHeader
	 *            Indicates whether to include header information
	 * @param includeIv
	 *            Indicates whether to include the IV in the data. The IV is always
	 *            at the end of the header, so this must be set to true only in
	 *            combine with the includeHeader field.
	 * @return The data to return possibly including the header and the IV
	 * @throws SfdcGeneralSecurityException
	 */
	public byte[] getFormattedOutputData(final byte[] rawOutputData, final boolean includeHeader,
			final boolean includeIv) throws SfdcGeneralSecurityException {
		// toString redacts the raw input but prints the IV and xinstanceInfoId.
		logInfo("cc from cc.getFOD: " + this);
		byte[] retVal = rawOutputData;
		// The IV is prepended first and the header second, giving header | IV | data. Example: 60
		// + 16 + 32 data bytes = 108 bytes, the layout build() takes apart when decrypting.
		if (includeIv) {
			Preconditions.checkNotNull(iv, "Formatted output data cannot include an IV as one has not been set.");
			Preconditions.checkArgument(includeHeader, "Cannot include an IV without including a header.");
			retVal = Bytes.concat(iv, retVal);
		}
		if (includeHeader) {
			// SIGNING_WITH_PRESCRIBED_XIIID_AND_APP_VER is not accepted here, although the builder
			// allows it.
			Preconditions.checkState(
					operatingMode == OperatingMode.ENCRYPTING || operatingMode == OperatingMode.SIGNING,
					"In " + operatingMode
							+ " mode but getFormattedOutputData can only be called with a header in ENCRYPTING or SIGNING mode.");
			Preconditions.checkNotNull(keyMetadata, "A header cannot be built as this " + this.getClass().getSimpleName()
					+ " object has no KeyMetadata set.");
			try {
				// The header is built lazily, only when it is needed
				SignedCryptoHeader.Builder schBuilder = SignedCryptoHeader.builder(getKeyRetrievalParameters(),
						keyMetadata, keystoreServicesUsedByThisKey, rawOutputData, false);
				logInfo("schBuilder in cc.gFOD: " + schBuilder);
				header = schBuilder.build();
			} catch (final Exception x) {
				final GeneralSecurityException gsx = x instanceof GeneralSecurityException
						? (GeneralSecurityException) x : new GeneralSecurityException(x);
				logWrapAnnotateAndThrow(keyMetadata.key().getId(), errorAnnotation, gsx);
			}
			// header is non-null here because a failed build always throws above.
			retVal = Bytes.concat(header.toBytes(), retVal);
		}
		return retVal;
	}

	/**
	 * Returns a string representation of the object.
	 */
	@Override
	public String toString() {
		// keystoreServicesUsedByThisKey is always set by build(), so toArray does not meet a null.
		return new StringBuilder().append("(").append("operatingMode, ").append("keyMetadata, ").append("keyVersion, ")
				.append("errorAnnotation, ").append("keystoreServicesUsedByThisKey, ").append("provider, ")
				.append("header, ").append("iv, ").append("rawInputData[REDACTED], ").append("xinstanceInfoId")
				.append(") = (").append(operatingMode).append(", ").append(keyMetadata).append(", ").append(keyVersion)
				.append(", ").append(errorAnnotation).append(", ")
				.append(Arrays.toString(keystoreServicesUsedByThisKey.toArray())).append(", ")
				.append(provider).append(", ").append(header).append(", ").append(Arrays.toString(iv)).append(", ")
				.append("[REDACTED]").append(", ").append(Arrays.toString(xinstanceInfoId)).append(")").toString();
	}

	/**
	 * Write key management service activity log.
	 * 
	 * @param logMessage
	 *            The text to log
	 */
	public void logInfo(final String logMessage) {
		String logInfoHeader = "{PlatformCryptoService} ";
		logger.log(Level.INFO, logInfoHeader + logMessage);
	}

	/**
	 * This never returns normally; it always throws the wrapped exception.
	 */
	public void logWrapAnnotateAndThrow(final GeneralSecurityException x) throws SfdcGeneralSecurityException {
		logWrapAnnotateAndThrow(keyMetadata.key().getId(), errorAnnotation, x);
	}

	private static void logWrapAnnotateAndThrow(final String alias, final String errorAnnotation,
			final GeneralSecurityException x) throws SfdcGeneralSecurityException {
		final SfdcGeneralSecurityException sx = SfdcGeneralSecurityException.wrapAndAnnotate(x,
				"key ID: " + alias + "\n" + errorAnnotation);
		log(alias, errorAnnotation, sx);
		throw sx;
	}

	private static void log(final String alias, final String errorAnnotation, final Exception x) {
		log(alias, errorAnnotation, x, "");
	}

	private static void log(final String alias, final String errorAnnotation, final Exception x,
			final String moreErrorAnnotation) {
		// The key id and annotation are joined with a backtick, and the exception goes in as the
		// cause.
		logger.log(Level.SEVERE, alias + "`" + errorAnnotation + moreErrorAnnotation, x);
	}

	/**
	 * The logger is prefixed "sfdc.". A failure here is printed to stderr and rethrown, since no
	 * logger exists yet to record it.
	 */
	private static Logger sfdcLogOpen(final Class<CryptoContext> clazz) {
		try {
			return Logger.getLogger("sfdc." + clazz.getName());
		} catch (final RuntimeException x) {
			x.printStackTrace();
			throw x;
		} catch (final Error x) {
			x.printStackTrace();
			throw x;
		}
	}
}
