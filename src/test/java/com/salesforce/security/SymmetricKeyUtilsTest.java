/*
 * Sets up two keystores made by TestKeystore, a third whose sfdc.cidbproxy key is 256 bits, and an
 * in-memory keystore of source DB. It then builds signing contexts over chosen sets of them.
 * getSymmetricKey xors the fragment of each keystore in the context into one key and returns a
 * lone fragment unchanged. It refuses fragments of unequal length and any keystore not of FILE
 * source.
 */
package com.salesforce.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.salesforce.cms.cidb.security.CIDBSecurityCryptoCommon;
import com.salesforce.keystore.KeystoreService;
import com.salesforce.keystore.TestKeystore;
import com.salesforce.keystore.impl.CustomKeyczarTool;
import com.salesforce.keystore.impl.FileKeystoreServiceBuilder;
import com.salesforce.security.CryptoContext.OperatingMode;

import java.io.File;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Keys assembled from the fragments of several keystores.
 */
public class SymmetricKeyUtilsTest {

    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();

    private static KeystoreService first;
    private static KeystoreService second;
    private static KeystoreService longer;

    /** A keystore of another source, as a caller of the library would supply one. */
    private static final KeystoreService DB_KEYSTORE = new KeystoreService() {
        @Override
        public KeyFragment getSymmetricKeyFragment(KeyRetrievalParameters keyRetrievalParams) {
            return new KeyFragment(KeyFragmentSource.DB, new byte[16]);
        }

        @Override
        public KeyPair getAsymmetricKeyPair(KeyRetrievalParameters keyRetrievalParams) {
            return null;
        }

        @Override
        public byte[] getSecret(KeyRetrievalParameters keyRetrievalParams) {
            return null;
        }

        @Override
        public String getActiveVersion() {
            return "1";
        }

        @Override
        public String[] getAllSupportedVersions() {
            return new String[] {"1"};
        }

        @Override
        public KeyFragmentSource getSupportedKeyFragmentSource() {
            return KeyFragmentSource.DB;
        }
    };

    @BeforeClass
    public static void createKeystores() throws Exception {
        first = keystore(TestKeystore.create(temp));
        second = keystore(TestKeystore.create(temp));
        File longerKeystore = temp.newFolder();
        File version = new File(longerKeystore, "1");
        version.mkdir();
        // The third keystore is made by hand because addSymmetricKey takes no size; main with
        // --size=256 writes a 32-byte key under the same alias the others use.
        new FileKeystoreServiceBuilder().setKeystoreLocation(longerKeystore.getPath()).getKeystoreToolService()
                .addKeyEncryptingKey("1");
        CustomKeyczarTool.main(new String[] {"addkey", "--location=" + version, "--alias=sfdc.cidbproxy", "--size=256"});
        longer = keystore(longerKeystore);
    }

    @Test
    public void fragmentsAreXoredIntoOneKey() {
        byte[] key = SymmetricKeyUtils.getSymmetricKey(context(first, second));
        // Two 16-byte fragments give their 16-byte xor.
        assertArrayEquals(Utils.xor(fragment(first), fragment(second)), key);
        assertArrayEquals(fragment(first), SymmetricKeyUtils.getSymmetricKey(context(first)));
        assertEquals(32, fragment(longer).length);
    }

    @Test
    public void unequalOrForeignFragmentsAreRefused() {
        // Fragments of 16 and 32 bytes give IllegalArgumentException, while the DB keystore gives
        // IllegalStateException.
        assertThrows(IllegalArgumentException.class, () -> SymmetricKeyUtils.getSymmetricKey(context(first, longer)));
        assertThrows(IllegalStateException.class, () -> SymmetricKeyUtils.getSymmetricKey(context(first, DB_KEYSTORE)));
    }

    private static KeystoreService keystore(File dir) {
        return new FileKeystoreServiceBuilder().setKeystoreLocation(dir.getPath()).build();
    }

    private static byte[] fragment(KeystoreService keystore) {
        // Fragments are read for version 1 in SIGNING mode, the same version and mode as the
        // contexts below.
        return keystore.getSymmetricKeyFragment(KeystoreService.KeyRetrievalParameters
                .builder("1", "sfdc.cidbproxy", OperatingMode.SIGNING).build()).getData();
    }

    private static CryptoContext context(KeystoreService... keystores) {
        try {
            return CryptoContext.builder(OperatingMode.SIGNING, new CIDBSecurityCryptoCommon(), new byte[0], "1", "test")
                    .keystoreServicesUsedByThisKey(new HashSet<KeystoreService>(Arrays.asList(keystores))).build();
        } catch (SfdcGeneralSecurityException e) {
            // A build failure becomes a test error, so callers such as the tests above need no
            // throws clause.
            throw new AssertionError(e);
        }
    }
}
