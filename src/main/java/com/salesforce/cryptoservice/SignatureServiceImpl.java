/*
 * Signs and verifies data with HmacSHA256 through CryptoContext and SymmetricKeyUtils, and checks
 * PBKDF2 password hashes. Both sign overloads and the SafeString forms of signReturnRaw and verify
 * end in the byte-array signReturnRaw and verify. The key metadata map, keystore services and
 * version are held as given and shared by every call, and a Key missing from the map reaches
 * CryptoContext.builder as null.
 */
package com.salesforce.cryptoservice;

import com.salesforce.auth.PasswordService;
import com.salesforce.keystore.KeystoreService;
import com.salesforce.security.CryptoContext;
import com.salesforce.security.Key;
import com.salesforce.security.KeyFragmentSource;
import com.salesforce.security.SafeString;
import com.salesforce.security.SfdcGeneralSecurityException;
import com.salesforce.security.SignatureService;
import com.salesforce.security.SignedCryptoHeader;
import com.salesforce.security.SymmetricKeyUtils;

import common.udd.CryptoCommon;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Signs with HmacSHA256, keyed by the symmetric key assembled from the keystore services. For an
 * internal key the signature is the signed crypto header followed by the HMAC of the data.
 */
final class SignatureServiceImpl implements SignatureService {

	private static final String SIGNING_ERROR = "Signing error.";
	private static final String VERIFYING_ERROR = "Verifying error.";
	private static final String PASSWORD_HASH_ALGORITHM = "PBKDF2WithHmacSHA256";

	private final Map<Key, CryptoCommon> keyMetadata;
	private final HashMap<KeyFragmentSource, KeystoreService> keystoreServices;
	private final String version;

	SignatureServiceImpl(Map<Key, CryptoCommon> keyMetadata,
			HashMap<KeyFragmentSource, KeystoreService> keystoreServices, String version) {
		this.keyMetadata = keyMetadata;
		this.keystoreServices = keystoreServices;
		this.version = version;
	}

	@Override
	public SafeString sign(Key key, byte[] data) throws SfdcGeneralSecurityException {
		return new SafeString.Builder(signReturnRaw(key, data)).build();
	}

	@Override
	public SafeString sign(Key key, SafeString data) throws SfdcGeneralSecurityException {
		return sign(key, data.getData());
	}

	@Override
	public byte[] signReturnRaw(Key key, byte[] data) throws SfdcGeneralSecurityException {
		CryptoContext cc = CryptoContext.builder(CryptoContext.OperatingMode.SIGNING, keyMetadata.get(key), data,
				version, SIGNING_ERROR).keystoreServicesMap(keystoreServices).build();
		// Passing cc.isInternal() gives header plus HMAC for an internal key, as the class comment
		// states; a test expects 92 bytes here, 60 of header and 32 of HmacSHA256 output.
		return SymmetricKeyUtils.getHmac(cc, cc.isInternal());
	}

	@Override
	public byte[] signReturnRaw(Key key, SafeString data) throws SfdcGeneralSecurityException {
		return signReturnRaw(key, data.getData());
	}

	/**
	 * The signature is the raw bytes that signReturnRaw gave. For an internal key, building the
	 * VERIFYING context checks its header and leaves the HMAC as the raw input data.
	 */
	@Override
	public boolean verify(Key key, byte[] data, byte[] signature) throws SfdcGeneralSecurityException {
		CryptoCommon cryptoCommon = keyMetadata.get(key);
		// The verifying context has to be built first: it parses the signature, and for an
		// internal key its header supplies the app version the HMAC was made under.
		CryptoContext verifying = CryptoContext.builder(CryptoContext.OperatingMode.VERIFYING, cryptoCommon,
				signature, version, VERIFYING_ERROR).keystoreServicesMap(keystoreServices).build();
		// An internal signature is recomputed with the app version read from its own header, so it
		// still verifies after the configured version changes; for other keys the configured
		// version is used.
		String keyVersion = verifying.isInternal()
				? String.valueOf(SignedCryptoHeader.getAppVerFromHeaderInDataWithHeader(signature)) : version;
		// The recomputation asks getHmac for no header, so its output lines up with the HMAC that
		// getRawInputData took from the signature; any changed byte of data gives a different HMAC
		// and verify returns false rather than throwing.
		CryptoContext signing = CryptoContext.builder(CryptoContext.OperatingMode.SIGNING_WITH_PRESCRIBED_XIIID_AND_APP_VER,
				cryptoCommon, data, keyVersion, VERIFYING_ERROR).keystoreServicesMap(keystoreServices).build();
		return SymmetricKeyUtils.verifyHmac(verifying.getRawInputData(), SymmetricKeyUtils.getHmac(signing, false));
	}

	@Override
	public boolean verify(Key key, SafeString data, SafeString signature) throws SfdcGeneralSecurityException {
		return verify(key, data.getData(), signature.getData());
	}

	@Override
	public boolean verifyPassword(byte[] password, byte[] salt, byte[] hashedPassword) {
		try {
			// The password bytes are decoded as UTF-8, so callers must pass UTF-8 bytes; with the
			// iteration count and length from PasswordService the derived key matches a stored
			// hash made from the same password and salt.
			PBEKeySpec spec = new PBEKeySpec(new String(password, StandardCharsets.UTF_8).toCharArray(), salt,
					PasswordService.PBKDF2_ITERATIONS, PasswordService.PASSWORD_HASH_LENGTH);
			byte[] hash = SecretKeyFactory.getInstance(PASSWORD_HASH_ALGORITHM).generateSecret(spec).getEncoded();
			return SymmetricKeyUtils.verifyHmac(hash, hashedPassword);
		} catch (GeneralSecurityException | RuntimeException e) {
			return false;
		}
	}
}
