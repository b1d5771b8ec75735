package com.salesforce.keystore;

import com.salesforce.security.CryptoContext;
import com.salesforce.security.KeyFragment;
import com.salesforce.security.KeyFragmentSource;

import java.security.KeyPair;
import java.util.Arrays;

/**
 * An interface for accessing keys, secrets, and other sensitive data, based on
 * a version and an identifier.
 * <p>
 * Keystore information consists of a keyname (and adapter information if
 * applicable), a version, and an XInstanceInfoId.
 * <p>
 */
public interface KeystoreService {

	/**
	 * Gets an active symmetric key.
	 */
	KeyFragment getSymmetricKeyFragment(KeyRetrievalParameters keyRetrievalParams);

	/**
	 * Gets an active asymmetric key pair.
	 */
	KeyPair getAsymmetricKeyPair(KeyRetrievalParameters keyRetrievalParams);

	/**
	 * Gets an arbitrary secret.
	 *
	 * @return the secret bytes.
	 */
	byte[] getSecret(KeyRetrievalParameters keyRetrievalParams);

	/**
	 * Gets the active keyring/secret version.
	 *
	 * @return A string containing the active version.
	 */
	String getActiveVersion();

	/**
	 * Gets all supported keyring/secret versions.
	 * @return An array containing the supported versions.
	 */
	String[] getAllSupportedVersions();

	/**
	 * Get an instance of the KeyFragmentSource type supported by this KeystoreService.
	 * @return the supported KeyFragmentSource type
	 */
	KeyFragmentSource getSupportedKeyFragmentSource();

	/**
	 * The keystore entry metadata. This class combines the version, alias, operating mode and XInstanceInfoId
	 * into a single parameter to any KeystoreService method.
	 */
	class KeyRetrievalParameters {
		/**
		 * The version.
		 */
		private final String version;

		/**
		 * The alias.
		 */
		private final String alias;

		/**
		 * The operating mode.
		 */
		private final CryptoContext.OperatingMode operatingMode;

		/**
		 * THe XInstanceInfoId.
		 */
		private byte[] xinstanceInfoId;

		/**
		 * Builder class for constructing KeyRetrievalParameters.
		 */
		public static class Builder {
			/**
			 * The version.
			 */
			private final String version;

			/**
			 * The alias.
			 */
			private final String alias;

			/**
			 * The operating mode.
			 */
			private final CryptoContext.OperatingMode operatingMode;

			/**
			 * THe XInstanceInfoId.
			 */
			private byte[] xinstanceInfoId = null;

			/**
			 * Builder constructor.
			 *
			 * @param version       the version
			 * @param alias         the alias
			 * @param operatingMode the operating mode
			 */
			private Builder(String version, String alias, CryptoContext.OperatingMode operatingMode) {
				this.version = version;
				this.alias = alias;
				this.operatingMode = operatingMode;
			}

			/**
			 * Optional, and null when not called. The array reference is stored as given, so later
			 * changes to its contents show through.
			 */
			public Builder xinstanceInfoId(byte[] xinstanceInfoId) {
				this.xinstanceInfoId = xinstanceInfoId;
				return this;
			}

			public KeyRetrievalParameters build() {
				return new KeyRetrievalParameters(this);
			}
		}

		/**
		 * Creates the parameters from a builder.
		 *
		 * @param builder the builder
		 */
		public KeyRetrievalParameters(Builder builder) {
			// The built object keeps its own field values. Only the xinstanceInfoId array is
			// shared with the builder.
			this.version = builder.version;
			this.alias = builder.alias;
			this.operatingMode = builder.operatingMode;
			this.xinstanceInfoId = builder.xinstanceInfoId;
		}

		/**
		 * Creates a new builder.
		 * @param version       the version
		 * @param alias         the alias
		 * @param operatingMode the operating mode
		 *
		 * @return the builder
		 */
		public static Builder builder(String version, String alias, CryptoContext.OperatingMode operatingMode) {
			// Version, alias and operating mode are fixed here. Only xinstanceInfoId can be
			// supplied afterward.
			return new Builder(version, alias, operatingMode);
		}

		/**
		 * Gets the version.
		 *
		 * @return the version
		 */
		public String getVersion() {
			return version;
		}

		/**
		 * Gets the alias.
		 *
		 * @return the alias
		 */
		public String getAlias() {
			return alias;
		}

		/**
		 * Gets the operating mode.
		 *
		 * @return the operating mode.
		 */
		public CryptoContext.OperatingMode getOperatingMode() {
			return operatingMode;
		}

		/**
		 * Gets the XInstanceInfoId.
		 *
		 * @return the XInstanceInfoId.
		 */
		public byte[] getXinstanceInfoId() {
			// Returns the stored array itself, not a copy, so a caller can change what this object
			// holds. May be null.
			return xinstanceInfoId;
		}

		/**
		 * Sets the XInstanceInfoId to the provided value.
		 *
		 * @param xinstanceInfoId (not Base64 encoded)
		 */
		public void setXinstanceInfoId(byte[] xinstanceInfoId) {
			// Unlike the other fields, this one can change after build, so a shared instance does
			// not keep one fixed id.
			this.xinstanceInfoId = xinstanceInfoId;
		}

		/**
		 * Gets a string representation of this object.
		 *
		 * @return a string representation of this object
		 */
		@Override
		public String toString() {
			// The id bytes print as a list of signed decimal values, or as "null" when unset.
			return "(version, alias, operatingMode, xinstanceInfoId) = (" + version + ", " + alias + ", "
					+ operatingMode + ", " + Arrays.toString(xinstanceInfoId) + ")";
		}
    }

	/**
	 * Fields in an interface are implicitly public, static and final, so implementations and
	 * callers in any package can use this name.
	 */
	static final String VERSION_FILE = "activeversion.json";
}
