/*
 * Builds one signature service over a keystore made by TestKeystore, at version 1, with KEY as its
 * only key metadata. Parameters are sealed into a URL whose sorted, escaped query ends in a token.
 * They are verified the way a receiver does, from a map of received names and values.
 */
package com.salesforce.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.salesforce.cms.cidb.security.CIDBSecurityCryptoCommon;
import com.salesforce.cryptoservice.CryptoServiceBuilder;
import com.salesforce.keystore.TestKeystore;

import common.udd.CryptoCommon;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TamperProofRequestParamsTest {

    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();

    private static final CryptoCommon KEY = new CIDBSecurityCryptoCommon();
    private static SignatureService service;

    @BeforeClass
    public static void createService() throws Exception {
        service = new CryptoServiceBuilder().setKeyMetadata(Collections.singletonMap(KEY.key(), KEY))
                .setKeystoreServices(TestKeystore.keystoreServices(temp)).setVersion("1").buildSignatureService();
    }

    @Test
    public void sealedParamsAreSortedAndVerify() throws Exception {
        // Names added as b then a come out sorted, a then b.
        String sealed = new TamperProofRequestParams("u").add("b", "2").add("a", "1").sealAndSignWithParams(KEY.key(), service);
        String prefix = "u?a=1&b=2&" + TamperProofRequestParams.TOKEN_KEY_IDENTIFIER + "=";
        // The sealed string is passed as the failure message, so a mismatch shows the whole
        // output.
        assertTrue(sealed, sealed.startsWith(prefix));
        assertTrue(verifies(sealed.substring(prefix.length()), "a", "1", "b", "2"));
    }

    @Test
    public void separatorsInAValueAreEscapedSoTheTokenFitsOnlyItsOwnParams() throws Exception {
        String sealed = new TamperProofRequestParams("u").add("a", "1&b=2").sealAndSignWithParams(KEY.key(), service);
        // The & and = in a value are percent-escaped, so the token signs one parameter a and
        // cannot also verify a=1 with b=2.
        String prefix = "u?a=1%26b%3D2&" + TamperProofRequestParams.TOKEN_KEY_IDENTIFIER + "=";
        assertTrue(sealed, sealed.startsWith(prefix));
        String token = sealed.substring(prefix.length());
        assertTrue(verifies(token, "a", "1&b=2"));
        assertFalse(verifies(token, "a", "1", "b", "2"));
    }

    @Test
    public void theTokenIsReservedAndRequired() {
        TamperProofRequestParams params = new TamperProofRequestParams("u").add("a", "1");
        assertThrows(IllegalArgumentException.class, () -> params.add(TamperProofRequestParams.TOKEN_KEY_IDENTIFIER, "x"));
        // addAll is refused on this instance, which already holds a and receives a map with no
        // token; verifies below calls it on a fresh instance with the token included.
        assertThrows(IllegalStateException.class, () -> params.addAll(Collections.singletonMap("b", "2")));
        // Verifying without a token throws: NullPointerException when parameters are present,
        // IllegalStateException when there are none.
        assertThrows(NullPointerException.class, () -> params.verify(KEY.key(), service));
        assertThrows(IllegalStateException.class, () -> new TamperProofRequestParams("u").verify(KEY.key(), service));
    }

    /**
     * Verifies the token on "u" with the given names and values, as a receiver of the request does.
     */
    private static boolean verifies(String token, String... namesAndValues) throws Exception {
        Map<String, String> received = new HashMap<String, String>();
        // Names and values alternate, so an odd count would fail on the missing last value.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            received.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        received.put(TamperProofRequestParams.TOKEN_KEY_IDENTIFIER, token);
        TamperProofRequestParams params = new TamperProofRequestParams("u");
        params.addAll(received);
        return params.verify(KEY.key(), service);
    }
}
