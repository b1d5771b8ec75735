/*
 * Runs the signature service from CryptoServiceBuilder against keystore services built once in a
 * temporary folder, each test wrapping one CryptoCommon in a single-entry metadata map at version
 * 1. It checks that raw and SafeString signatures verify and have a fixed length, that an expired
 * key's signature and a tampered header throw while a tampered HMAC just fails, and that
 * verifyPassword matches a PBKDF2 hash made directly with the JCE.
 */
package com.salesforce.cryptoservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.salesforce.auth.PasswordService;
import com.salesforce.cms.cidb.security.CIDBSecurityCryptoCommon;
import com.salesforce.keystore.KeystoreService;
import com.salesforce.keystore.TestKeystore;
import com.salesforce.security.KeyFragmentSource;
import com.salesforce.security.SafeString;
import com.salesforce.security.SfdcGeneralSecurityException;
import com.salesforce.security.SignatureService;

import common.udd.CryptoCommon;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The signature service that CryptoServiceBuilder builds, on a keystore made by the tool.
 */
public class SignatureServiceTest {

    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();

    private static HashMap<KeyFragmentSource, KeystoreService> keystoreServices;

    private static final byte[] DATA = "/api?a=1&b=2".getBytes(StandardCharsets.UTF_8);

    @BeforeClass
    public static void createKeystore() throws Exception {
        keystoreServices = TestKeystore.keystoreServices(temp);
    }

    @Test
    public void signaturesVerifyInBothForms() throws Exception {
        CryptoCommon key = new CIDBSecurityCryptoCommon();
        SignatureService service = service(key);

        byte[] raw = service.signReturnRaw(key.key(), DATA);
        // 92 bytes: a 60-byte header followed by the 32-byte HmacSHA256 output.
        assertEquals(60 + 32, raw.length);
        assertTrue(service.verify(key.key(), DATA, raw));
        // Changing one value in the signed data, b=2 to b=3, makes verify return false rather than
        // throw.
        assertFalse(service.verify(key.key(), "/api?a=1&b=3".getBytes(StandardCharsets.UTF_8), raw));

        SafeString data = new SafeString.Builder("/api?a=1&b=2").build();
        SafeString signature = service.sign(key.key(), data);
        assertTrue(service.verify(key.key(), data, signature));
        assertTrue(service.verify(key.key(), DATA, service.sign(key.key(), DATA).getData()));
        assertEquals(92, service.signReturnRaw(key.key(), data).length);
    }

    @Test
    public void expiredOrForgedSignaturesAreRefused() throws Exception {
        CryptoCommon expiredKey = new CIDBSecurityCryptoCommon("cidbproxy", "sfdc", -5);
        SignatureService expiring = service(expiredKey);
        byte[] expired = expiring.signReturnRaw(expiredKey.key(), DATA);
        // Signing with this key succeeds; only verifying its signature throws.
        assertThrows(SfdcGeneralSecurityException.class, () -> expiring.verify(expiredKey.key(), DATA, expired));

        CryptoCommon key = new CIDBSecurityCryptoCommon();
        SignatureService service = service(key);
        byte[] forgedHeader = service.signReturnRaw(key.key(), DATA);
        // Byte 8 lies in the 60-byte header, which building the VERIFYING context checks, so the
        // change throws.
        forgedHeader[8]++;
        assertThrows(SfdcGeneralSecurityException.class, () -> service.verify(key.key(), DATA, forgedHeader));

        byte[] forgedMac = service.signReturnRaw(key.key(), DATA);
        // Byte 80 lies in the HMAC, bytes 60 to 91, so the header still passes and verify just
        // returns false.
        forgedMac[80]++;
        assertFalse(service.verify(key.key(), DATA, forgedMac));
    }

    @Test
    public void verifyPasswordComparesThePbkdf2Hash() throws Exception {
        byte[] salt = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(
                "pässword".toCharArray(), salt, PasswordService.PBKDF2_ITERATIONS, PasswordService.PASSWORD_HASH_LENGTH))
                .getEncoded();
        SignatureService service = service(new CIDBSecurityCryptoCommon());

        // The password holds a non-ASCII letter, so this passes only because verifyPassword
        // decodes the bytes as UTF-8, giving the same chars the expected hash was made from.
        assertTrue(service.verifyPassword("pässword".getBytes(StandardCharsets.UTF_8), salt, hash));
        assertFalse(service.verifyPassword("pøssword".getBytes(StandardCharsets.UTF_8), salt, hash));
        // A 32-byte array that is not the derived hash, and below a null salt, both answer false
        // instead of throwing.
        assertFalse(service.verifyPassword("pässword".getBytes(StandardCharsets.UTF_8), salt, new byte[32]));
        assertFalse(service.verifyPassword("pässword".getBytes(StandardCharsets.UTF_8), null, hash));
    }

    private static SignatureService service(CryptoCommon key) {
        // Each test gets a fresh service over the shared keystore services, with only the given
        // key in its metadata.
        return new CryptoServiceBuilder().setKeyMetadata(Collections.singletonMap(key.key(), key))
                .setKeystoreServices(keystoreServices).setVersion("1").buildSignatureService();
    }
}
