/*
 * Builds one SecurityRequestSigner on a temporary keystore before any test runs and checks that a
 * signed URI lists its parameters sorted by name with the token last, that the token verifies only
 * for the same path and values, that value order and an encoded space don't matter, and that the
 * level passed to the constructor reaches the crypto logger.
 */
package com.salesforce.cms.cidb.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.salesforce.keystore.TestKeystore;
import com.salesforce.security.CryptoContext;
import com.salesforce.security.TamperProofRequestParams;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Signed request URIs on a keystore made by the tool.
 */
public class SecurityRequestSignerTest {

    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();

    private static SecurityRequestSigner signer;

    @BeforeClass
    public static void createSigner() throws Exception {
        signer = new SecurityRequestSigner(TestKeystore.create(temp).getPath(), Level.WARNING);
    }

    @Test
    public void signedUriVerifiesUntilItChanges() throws Exception {
        Map<String, String[]> params = params("b", "2", "a", "1");
        String signedUri = signer.getSignedUri("/api", params);
        assertTrue(signedUri, signedUri.matches("/api\\?a=1&b=2&system\\.sealedobjecttoken=[A-Za-z0-9_-]+=*"));

        // The token is everything after the last token=, which ends the signed URI; it is put back
        // among the parameters, as a receiver would get it.
        withToken(params, signedUri.substring(signedUri.lastIndexOf("token=") + "token=".length()));
        assertTrue(signer.verify("/api", params));
        assertFalse(signer.verify("/apx", params));
        params.put("a", new String[] {"0"});
        assertFalse(signer.verify("/api", params));
    }

    @Test
    public void tokenVerifiesWithValuesInAnyOrderAndEitherSpace() throws Exception {
        // One value 2,1 is signed, yet verification with 1 and 2 as separate values, and with %20
        // in place of the space, still succeeds.
        String token = signer.getToken("/api", params("b", "2,1", "c", "x y"));

        Map<String, String[]> split = params("c", "x%20y");
        split.put("b", new String[] {"1", "2"});
        assertTrue(signer.verify("/api", withToken(split, token)));
    }

    @Test
    public void levelSilencesTheCryptoLog() {
        // The CryptoContext logger takes the WARNING level set on its sfdc parent by the signer
        // built in createSigner, so INFO is not loggable.
        assertFalse(Logger.getLogger("sfdc." + CryptoContext.class.getName()).isLoggable(Level.INFO));
    }

    private static Map<String, String[]> params(String... namesAndValues) {
        Map<String, String[]> params = new HashMap<String, String[]>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            params.put(namesAndValues[i], new String[] {namesAndValues[i + 1]});
        }
        return params;
    }

    private static Map<String, String[]> withToken(Map<String, String[]> params, String token) {
        params.put(TamperProofRequestParams.TOKEN_KEY_IDENTIFIER, new String[] {token});
        return params;
    }
}
