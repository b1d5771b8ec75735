/*
 * Builds one keystore on disk before all tests and checks three readers of it: the file lists the
 * tool service returns, a FileKeystoreService reading the folders back, and a KeyRetrievalService
 * layered over that service. The keystore, the tool and the returned lists are static and shared
 * by every test. A test that added to the keystore would therefore change what later tests see, so
 * the refusal test only makes calls that are expected to throw.
 */
package com.salesforce.keystore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.salesforce.keystore.KeystoreService.KeyRetrievalParameters;
import com.salesforce.keystore.impl.FileKeystoreService;
import com.salesforce.keystore.impl.FileKeystoreServiceBuilder;
import com.salesforce.security.CryptoContext.OperatingMode;
import com.salesforce.security.Key;
import com.salesforce.security.KeyFragment;
import com.salesforce.security.KeyFragmentSource;
import com.salesforce.security.KeyRetrievalService;
import com.salesforce.security.SalesforceSecurityException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The keystore tool service, the file keystore service and key retrieval on one keystore of two
 * versions, each with an RSA key pair; version 2, the active one, also holds an AES key and a
 * secret.
 */
public class KeystoreServicesTest {

    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();

    private static File keystore;
    private static KeystoreToolService tool;
    /**
     * Lists returned by the tool for version 2, kept so one test can compare them with the paths
     * they should name.
     */
    private static List<File> kekFiles;
    private static List<File> aesFiles;
    private static List<File> rsaFiles;
    private static List<File> secretFiles;

    @BeforeClass
    public static void createKeystore() throws Exception {
        keystore = temp.newFolder("ks");
        new File(keystore, "1").mkdir();
        new File(keystore, "2").mkdir();
        // Naming version 2 here makes it the active version for the file service and the latest
        // for key retrieval, while version 1 stays readable for getAllPublicKeys.
        Files.write(new File(keystore, KeystoreService.VERSION_FILE).toPath(),
                "{\"version\":\"2\"}".getBytes(StandardCharsets.UTF_8));
        tool = new FileKeystoreServiceBuilder().setKeystoreLocation(keystore.getPath()).getKeystoreToolService();
        // Each version gets its key-encrypting keys before the keys and the secret stored in it,
        // the same order TestKeystore uses.
        tool.addKeyEncryptingKey("1");
        tool.addAsymmetricKeyPair("1", "rsa");
        kekFiles = tool.addKeyEncryptingKey("2");
        rsaFiles = tool.addAsymmetricKeyPair("2", "rsa");
        aesFiles = tool.addSymmetricKey("2", "aes");
        secretFiles = tool.addSecret("2", "db", "s3cr3t");
    }

    @Test
    public void toolServiceReturnsTheFilesItMade() throws Exception {
        // Expected paths start from the canonical folder because the tool returns canonical files;
        // where the temporary folder sits behind a symbolic link, the plain path would not compare
        // equal.
        File version = new File(keystore, "2").getCanonicalFile();
        // Order matters in these lists: two asymmetric key-encrypting keys then one symmetric, a
        // key's meta file then its version 1, and for a secret its own Symmetric_KEK/1 under the
        // alias folder, then a file named after the alias.
        assertEquals(files(version, "Asymmetric_KEK/1", "Asymmetric_KEK/2", "Symmetric_KEK/1"), kekFiles);
        assertEquals(files(version, "aes/meta", "aes/1"), aesFiles);
        assertEquals(files(version, "rsa/meta", "rsa/1"), rsaFiles);
        assertEquals(files(version, "db/Symmetric_KEK/1", "db/db"), secretFiles);
    }

    @Test
    public void toolServiceRefusesNullArgumentsAndAUsedAlias() {
        assertThrows(NullPointerException.class, () -> tool.addKeyEncryptingKey(null));
        assertThrows(NullPointerException.class, () -> tool.addSymmetricKey("2", null));
        assertThrows(NullPointerException.class, () -> tool.addAsymmetricKeyPair(null, "other"));
        assertThrows(NullPointerException.class, () -> tool.addSecret("2", "other", null));
        // Keys and secrets share one set of aliases: db is already a secret and aes is already a
        // symmetric key, so each reuse is refused with SalesforceSecurityException.
        assertThrows(SalesforceSecurityException.class, () -> tool.addSymmetricKey("2", "db"));
        assertThrows(SalesforceSecurityException.class, () -> tool.addSecret("2", "aes", "other"));
    }

    @Test
    public void fileKeystoreServiceReadsWhatTheToolWrote() {
        FileKeystoreService service = fileKeystoreService();
        assertEquals("2", service.getActiveVersion());
        // Versions come back newest first, 2 then 1.
        assertArrayEquals(new String[] {"2", "1"}, service.getAllSupportedVersions());

        KeyFragment fragment = service.getSymmetricKeyFragment(krp("2", "aes"));
        assertEquals(KeyFragmentSource.FILE, fragment.getSource());
        // A symmetric key made without a size yields a 16-byte fragment.
        assertEquals(16, fragment.getData().length);

        KeyPair pair = service.getAsymmetricKeyPair(krp("2", "rsa"));
        // Equal moduli show that the public and private halves read back belong to one RSA key.
        assertEquals(((RSAPublicKey) pair.getPublic()).getModulus(), ((RSAPrivateCrtKey) pair.getPrivate()).getModulus());

        assertArrayEquals("s3cr3t".getBytes(StandardCharsets.UTF_8), service.getSecret(krp("2", "db")));
    }

    @Test
    public void fileKeystoreServiceRefusesWhatItDoesNotHold() throws Exception {
        FileKeystoreService service = fileKeystoreService();
        // Each kind of miss fails differently: an absent version or alias gives
        // NullPointerException, and a key-encrypting-key or RSA folder read as a symmetric key
        // gives a RuntimeException. An asymmetric read of the asymmetric key-encrypting keys
        // returns null instead.
        assertThrows(NullPointerException.class, () -> service.getSecret(krp("3", "db")));
        assertThrows(NullPointerException.class, () -> service.getSymmetricKeyFragment(krp("2", "missing")));
        assertThrows(RuntimeException.class, () -> service.getSymmetricKeyFragment(krp("2", "Symmetric_KEK")));
        assertNull(service.getAsymmetricKeyPair(krp("2", "Asymmetric_KEK")));
        assertThrows(RuntimeException.class, () -> service.getSymmetricKeyFragment(krp("2", "rsa")));

        String notAFolder = new File(keystore, KeystoreService.VERSION_FILE).getPath();
        // A location that is a file is refused as soon as it is set, before build.
        assertThrows(IllegalArgumentException.class, () -> new FileKeystoreServiceBuilder().setKeystoreLocation(notAFolder));

        File unversioned = temp.newFolder();
        FileKeystoreService noActiveVersion = new FileKeystoreServiceBuilder().setKeystoreLocation(unversioned.getPath()).build();
        // The same instance answers once the version file appears, so the active version is read
        // from disk when asked, not fixed when the service is built.
        assertThrows(RuntimeException.class, noActiveVersion::getActiveVersion);
        Files.write(new File(unversioned, KeystoreService.VERSION_FILE).toPath(), "{\"version\":\"1\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals("1", noActiveVersion.getActiveVersion());
    }

    @Test
    public void keyRetrievalServiceUsesTheLatestVersionAndEveryVersion() throws Exception {
        FileKeystoreService service = fileKeystoreService();
        KeyRetrievalService retrieval = new KeyRetrievalServiceBuilder().fileKeystoreService(service).build();
        Key rsa = () -> "rsa";

        assertEquals("s3cr3t", retrieval.getSecret(() -> "db"));
        // getPublicKey uses the active version 2, shown by comparing it with the pair read for
        // version 2 directly.
        assertEquals(service.getAsymmetricKeyPair(krp("2", "rsa")).getPublic(), retrieval.getPublicKey(rsa));
        // Each version string maps to that version's public key; the two versions hold different
        // pairs, so the values must differ.
        Map<String, PublicKey> publicKeys = retrieval.getAllPublicKeys(rsa);
        assertEquals(service.getAsymmetricKeyPair(krp("1", "rsa")).getPublic(), publicKeys.get("1"));
        assertEquals(retrieval.getPublicKey(rsa), publicKeys.get("2"));
        assertNotEquals(publicKeys.get("1"), publicKeys.get("2"));
        assertNull(retrieval.getToken(rsa));
    }

    private static FileKeystoreService fileKeystoreService() {
        return new FileKeystoreServiceBuilder().setKeystoreLocation(keystore.getPath()).build();
    }

    private static KeyRetrievalParameters krp(String version, String alias) {
        // Every lookup in this class uses SECRETS mode, for keys as well as for the secret.
        return KeyRetrievalParameters.builder(version, alias, OperatingMode.SECRETS).build();
    }

    private static List<File> files(File dir, String... paths) {
        File[] files = new File[paths.length];
        for (int i = 0; i < paths.length; i++) {
            files[i] = new File(dir, paths[i]);
        }
        return Arrays.asList(files);
    }
}
