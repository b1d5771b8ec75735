/*
 * Builds contexts over a keystore made by TestKeystore and shared by all tests. Output is
 * formatted in producing modes and read back in the matching consuming mode. The helper signed
 * produces output without an IV, and context reads any bytes back. Each refusal test changes one
 * bit or byte of signed output, or its key, and expects construction in VERIFYING mode to throw.
 */
package com.salesforce.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.salesforce.cms.cidb.security.CIDBSecurityCryptoCommon;
import com.salesforce.keystore.KeystoreService;
import com.salesforce.keystore.TestKeystore;
import com.salesforce.security.CryptoContext.OperatingMode;

import common.udd.CryptoCommon;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CryptoContext output with its SignedCryptoHeader, and the checks made when it is read back.
 */
public class CryptoContextTest {

    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();

    private static final CryptoCommon KEY = new CIDBSecurityCryptoCommon();
    private static final byte[] DATA = {1, 2, 3, 4, 5};
    private static final byte[] IV = "sixteen byte IV.".getBytes();
    private static HashMap<KeyFragmentSource, KeystoreService> keystoreServices;

    @BeforeClass
    public static void createKeystore() throws Exception {
        keystoreServices = TestKeystore.keystoreServices(temp);
    }

    @Test
    public void outputIsHeaderThenIvThenData() throws Exception {
        CryptoContext encrypting = context(OperatingMode.ENCRYPTING, KEY, DATA);
        encrypting.setIv(IV);
        // DATA itself is formatted as the body and no cipher runs, so reading it back must give
        // DATA again.
        byte[] encrypted = encrypting.getFormattedOutputData(DATA, true, true);
        // With DATA of 5 bytes this is 28 + 32 + 16 + 5 = 81; the 16 is the IV set above, and 28 +
        // 32 = 60 is the same prefix length that signed output has.
        assertEquals(28 + 32 + 16 + DATA.length, encrypted.length);
        assertEquals(1, SignedCryptoHeader.getAppVerFromHeaderInDataWithHeader(encrypted));

        CryptoContext decrypting = context(OperatingMode.DECRYPTING, KEY, encrypted);
        assertArrayEquals(IV, decrypting.getIv());
        assertArrayEquals(DATA, decrypting.getRawInputData());

        byte[] signed = signed(KEY);
        // Signed output carries no IV, so it is 60 + 5 = 65 bytes.
        assertEquals(60 + DATA.length, signed.length);
        assertArrayEquals(DATA, context(OperatingMode.VERIFYING, KEY, signed).getRawInputData());
    }

    @Test
    public void badHeadersAreRefused() throws Exception {
        byte[] reserved = signed(KEY);
        // Setting bit 0x10 of the first byte, or bit 0x08 below, is enough to have signed output
        // refused.
        reserved[0] |= 0x10;
        assertThrows(SfdcGeneralSecurityException.class, () -> context(OperatingMode.VERIFYING, KEY, reserved));

        byte[] encryptionHeader = signed(KEY);
        encryptionHeader[0] |= 0x08;
        assertThrows(SfdcGeneralSecurityException.class, () -> context(OperatingMode.VERIFYING, KEY, encryptionHeader));

        // A key built with -5 as its third argument is refused when verifying its own signed
        // output.
        CryptoCommon expiredKey = new CIDBSecurityCryptoCommon("cidbproxy", "sfdc", -5);
        byte[] expired = signed(expiredKey);
        assertThrows(SfdcGeneralSecurityException.class, () -> context(OperatingMode.VERIFYING, expiredKey, expired));

        byte[] changed = signed(KEY);
        // Byte 12 lies inside the 60 bytes before the data, so changing it breaks the signature;
        // startsWith is used because annotations can follow the message.
        changed[12]++;
        SfdcGeneralSecurityException x = assertThrows(SfdcGeneralSecurityException.class,
                () -> context(OperatingMode.VERIFYING, KEY, changed));
        assertTrue(x.getMessage().startsWith(SignedCryptoHeader.MESSAGE_DATA_HEADER_HAS_AN_INVALID_SIGNATURE));
    }

    @Test
    public void xinstanceInfoIdOnlyInProducingModes() {
        byte[] id = new byte[15];
        CryptoContext.builder(OperatingMode.SIGNING, KEY, DATA, "1", "x").xinstanceInfoId(id);
        CryptoContext.builder(OperatingMode.SIGNING_WITH_PRESCRIBED_XIIID_AND_APP_VER, KEY, DATA, "1", "x").xinstanceInfoId(id);
        // The refusal comes at the xinstanceInfoId call itself, before build, in both consuming
        // modes and in SECRETS.
        for (OperatingMode mode : Arrays.asList(OperatingMode.DECRYPTING, OperatingMode.VERIFYING, OperatingMode.SECRETS)) {
            assertThrows(IllegalStateException.class, () -> CryptoContext.builder(mode, KEY, DATA, "1", "x").xinstanceInfoId(id));
        }
    }

    private static byte[] signed(CryptoCommon key) throws SfdcGeneralSecurityException {
        return context(OperatingMode.SIGNING, key, DATA).getFormattedOutputData(DATA, true, false);
    }

    private static CryptoContext context(OperatingMode mode, CryptoCommon key, byte[] data) throws SfdcGeneralSecurityException {
        return CryptoContext.builder(mode, key, data, "1", "test").keystoreServicesMap(keystoreServices).build();
    }
}
