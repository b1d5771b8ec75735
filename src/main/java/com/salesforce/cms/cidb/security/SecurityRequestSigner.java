/*
 * Signs and verifies request parameters with a signature service built from one file keystore and
 * the single key described by CIDBSecurityCryptoCommon. The constructor sets the log level,
 * registers the file keystore under KeyFragmentSource.FILE, picks the keystore version and builds
 * the SignatureService once. verify, getSignedUri and getToken each normalise the raw parameter
 * map through getModifiedParameterMap, load it into a new TamperProofRequestParams for the URI,
 * and sign or verify with the first key in cryptoCommonMap, so signer and verifier work on the
 * same canonical values.
 */
package com.salesforce.cms.cidb.security;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.salesforce.cms.cidb.util.CidbSecurityLogHandler;
import com.salesforce.cryptoservice.CryptoServiceBuilder;
import com.salesforce.keystore.KeystoreService;
import com.salesforce.keystore.impl.FileKeystoreServiceBuilder;
import com.salesforce.security.Key;
import com.salesforce.security.KeyFragmentSource;
import com.salesforce.security.SfdcGeneralSecurityException;
import com.salesforce.security.SignatureService;
import com.salesforce.security.TamperProofRequestParams;

import common.udd.CryptoCommon;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.lang.StringUtils;

public class SecurityRequestSigner {
	private final HashMap<KeyFragmentSource, KeystoreService> keystoreServicesMap;
	private Map<Key, CryptoCommon> cryptoCommonMap;
	private String version;
	private SignatureService signatureService;
	private static final String UTF_8 = "UTF-8";

	public SecurityRequestSigner(final String keyStoreLocation) {
		this(keyStoreLocation, null, null);
	}

	public SecurityRequestSigner(final String keyStoreLocation, Level level) {
		this(keyStoreLocation, null, level);
	}

	/**
	 * A null or empty version falls back to the keystore's active version; the level is passed to
	 * CidbSecurityLogHandler before any keystore work, including when it is null from the shorter
	 * constructors.
	 */
	public SecurityRequestSigner(final String keyStoreLocation, String version, Level level) {
		CidbSecurityLogHandler.setLevel(level);
		keystoreServicesMap = Maps.newHashMapWithExpectedSize(1);
		final KeystoreService fileKeystoreService = new FileKeystoreServiceBuilder()
				.setKeystoreLocation(keyStoreLocation).build();
		keystoreServicesMap.put(KeyFragmentSource.FILE, fileKeystoreService);
		Map<Key, CryptoCommon> cryptoMap = Maps.<Key, CryptoCommon>newHashMapWithExpectedSize(1);
		CryptoCommon cryptoCommon = new CIDBSecurityCryptoCommon();
		cryptoMap.put(cryptoCommon.key(), cryptoCommon);
		// The map built here is immutable and has one entry, keyed by the metadata object's own
		// key instance.
		this.cryptoCommonMap = ImmutableMap.<Key, CryptoCommon>copyOf(cryptoMap);
		if (StringUtils.isEmpty(version)) {
			version = fileKeystoreService.getActiveVersion();
		}
		this.version = version;
		CryptoServiceBuilder csBuilder = new CryptoServiceBuilder();
		csBuilder.setKeyMetadata(cryptoCommonMap).setKeystoreServices(keystoreServicesMap).setVersion(version);
		this.signatureService = csBuilder.buildSignatureService();
	}

	public Map<Key, CryptoCommon> getCryptoCommonMap() {
		return cryptoCommonMap;
	}

	public void setCryptoCommonMap(Map<Key, CryptoCommon> cryptoCommonMap) {
		this.cryptoCommonMap = cryptoCommonMap;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * Only changes what getVersion returns; the SignatureService keeps the version it was built
	 * with in the constructor.
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	public void setSignatureService(SignatureService signatureService) {
		this.signatureService = signatureService;
	}

	public boolean verify(String uri, Map<String, String[]> paramMap)
			throws SfdcGeneralSecurityException, UnsupportedEncodingException {
		final TamperProofRequestParams tamperProofRequestParams = new TamperProofRequestParams(uri);
		tamperProofRequestParams.addAll(getModifiedParameterMap(paramMap, true));
		// With the constructor's map this is the one CIDB key; if setCryptoCommonMap supplies an
		// empty map, next() throws NoSuchElementException.
		boolean verified = tamperProofRequestParams.verify(cryptoCommonMap.keySet().iterator().next(), getSignatureService());
		return verified;
	}

	public String getSignedUri(String uri, Map<String, String[]> paramMap)
			throws SfdcGeneralSecurityException, UnsupportedEncodingException {
		TamperProofRequestParams tamperProofRequestParams = new TamperProofRequestParams(uri);
		Map<String, String> modifiedParamMap = getModifiedParameterMap(paramMap, false);
		for (Map.Entry<String, String> entry : modifiedParamMap.entrySet()) {
			tamperProofRequestParams.add(entry.getKey(), entry.getValue());
		}
		String signedUri = tamperProofRequestParams.sealAndSignWithParams(cryptoCommonMap.keySet().iterator().next(), getSignatureService());
		return signedUri;
	}
		
	/**
	 * Same input preparation as getSignedUri, but the result comes from sealAndSign instead of
	 * sealAndSignWithParams.
	 */
	public String getToken(String requestUri, Map<String, String[]> paramMap) throws SfdcGeneralSecurityException, UnsupportedEncodingException {
		TamperProofRequestParams tamperProofRequestParams = new TamperProofRequestParams(requestUri);
		Map<String, String> modifiedParamMap = getModifiedParameterMap(paramMap, false);
		for (Map.Entry<String, String> entry : modifiedParamMap.entrySet()) {
			tamperProofRequestParams.add(entry.getKey(), entry.getValue());
		}
		String token = tamperProofRequestParams.sealAndSign(
				cryptoCommonMap.keySet().iterator().next(), getSignatureService());
		return token;
	}

	private SignatureService getSignatureService() {
		return signatureService;
	}
	
	/**
	 * A null or empty paramMap gives an empty map, and each entry's values are first collapsed to
	 * one sorted, comma-joined string. A value holding a space has every whitespace character
	 * turned into %2B and is then URL-decoded, so "a b" becomes "a+b", while an existing "+"
	 * decodes to a space and other %xx sequences decode too; otherwise each "%20" is replaced by
	 * "+", so "a%20b" also becomes "a+b".
	 */
	private Map<String, String> getModifiedParameterMap(final Map<String, String[]> paramMap, boolean isVerify)
			throws UnsupportedEncodingException {
		Map<String, String> modifiedParamMap = new HashMap<>();
		if (paramMap != null && !paramMap.isEmpty()) {
			for (Map.Entry<String, String[]> entry : paramMap.entrySet()) {
				String value = getModifiedValue(entry.getValue());
				if (value == null) {
					continue;
				}
				// url decode if a whitespace is found
				if (value.contains(" ")) {
					value = URLDecoder.decode(CharMatcher.WHITESPACE.replaceFrom(value, "%2B"), UTF_8);
				}else if(value.contains("%20")) {
					value = value.replaceAll("%20", "+");
				}
				modifiedParamMap.put(entry.getKey(), value);
			}
		}
		return modifiedParamMap;
	}

	/**
	 * Splits every value on commas, sorts all pieces in natural string order and rejoins them, so
	 * {"b,a", "c"} gives "a,b,c" whatever the input order. String.split drops trailing empty
	 * pieces, so "a," contributes only "a"; an empty array gives the empty string and a null array
	 * throws NullPointerException.
	 */
	private String getModifiedValue(String[] paramValues) {
		List<String> allparams = new ArrayList<>();
		if (paramValues.length > 0 ) {
			for (String param : paramValues) {
				String[] paramTokens = param.split(",");
				allparams.addAll(Arrays.asList(paramTokens));
			}
		}
		return Joiner.on(",").join(Ordering.natural().sortedCopy(allparams));
	}
}
