/*
 * Drives the keystore tool through main with command-line arguments, then reads the results back
 * through a FileKeystoreService built on the keystore root. Before each test, a fresh temporary
 * folder gets version folder ks/1, and addkek writes its key-encrypting keys there. Commands
 * expected to succeed run in this JVM. Commands expected to fail run in a child JVM through
 * runFailing, which asserts exit status 1 and returns the printed text.
 */
package com.salesforce.keystore.impl;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.salesforce.keystore.KeystoreService.KeyRetrievalParameters;
import com.salesforce.security.CryptoContext.OperatingMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.keyczar.DefaultKeyType;
import org.keyczar.KeyVersion;
import org.keyczar.enums.KeyPurpose;
import org.keyczar.enums.KeyStatus;

/**
 * The keystore tool's commands, run through its main as a user runs them.
 */
public class CustomKeyczarToolTest {

    /**
     * A per-test rule, unlike the class rules elsewhere, so keys added by one test never clash
     * with another test's aliases.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File version;
    private String location;

    @Before
    public void addKeyEncryptingKey() throws IOException {
        version = temp.newFolder("ks", "1");
        // The tool takes the version folder as its location, while keystore() reads from that
        // folder's parent, the keystore root.
        location = "--location=" + version;
        CustomKeyczarTool.main(new String[] {"addkek", location});
    }

    @Test
    public void addkekWritesTheKeyEncryptingKeys() {
        assertTrue(new File(version, "Asymmetric_KEK/1").isFile());
        assertTrue(new File(version, "Asymmetric_KEK/2").isFile());
        assertTrue(new File(version, "Symmetric_KEK/1").isFile());
    }

    @Test
    public void addkeyWritesAnEncryptedAesKey() throws IOException {
        CustomKeyczarTool.main(new String[] {"addkey", location, "--alias=db"});

        assertThat(read(new File(version, "db/meta")), containsString("\"customKeyType\":\"AES\""));
        // The version file must not hold a field named aesKeyString, so the key is not written in
        // that readable form; reading it back through the service still yields 16 bytes.
        assertFalse(read(new File(version, "db/1")).contains("aesKeyString"));
        byte[] key = keystore().getSymmetricKeyFragment(krp("db")).getData();
        assertEquals(16, key.length);

        // addVersion reports true for a version not yet held, and getVersion returns the very
        // instance that was added.
        CustomKeyMetadata metadata = new CustomKeyMetadata("db", KeyPurpose.DECRYPT_AND_ENCRYPT, DefaultKeyType.AES);
        KeyVersion keyVersion = new KeyVersion(1, KeyStatus.PRIMARY, false);
        assertTrue(metadata.addVersion(keyVersion));
        assertSame(keyVersion, metadata.getVersion(1));
    }

    @Test
    public void addkeyAsymmetricWritesAnRsaKeyPair() throws IOException {
        CustomKeyczarTool.main(new String[] {"addkey", location, "--alias=rsa", "--asymmetric=RSA"});

        assertThat(read(new File(version, "rsa/meta")), containsString("\"customKeyType\":\"RSA_PRIV\""));
        KeyPair pair = keystore().getAsymmetricKeyPair(krp("rsa"));
        RSAPublicKey publicKey = (RSAPublicKey) pair.getPublic();
        // --asymmetric=RSA without a size gives a 4096-bit modulus, which the private half shares.
        assertEquals(4096, publicKey.getModulus().bitLength());
        assertEquals(publicKey.getModulus(), ((RSAPrivateCrtKey) pair.getPrivate()).getModulus());
    }

    @Test
    public void addsecretStoresTheWholeSecret() {
        CustomKeyczarTool.main(new String[] {"addsecret", location, "--alias=db", "--secret=YWJjZA=="});

        assertTrue(new File(version, "db/Symmetric_KEK/1").isFile());
        assertTrue(new File(version, "db/db").isFile());
        // The secret is stored as the UTF-8 bytes of the argument exactly as typed, not decoded
        // from Base64, under an alias folder with its own Symmetric_KEK/1.
        assertArrayEquals("YWJjZA==".getBytes(StandardCharsets.UTF_8), keystore().getSecret(krp("db")));
    }

    @Test
    public void mistakesExitWithStatusOne() throws Exception {
        CustomKeyczarTool.main(new String[] {"addkey", location, "--alias=db"});
        // Kept to prove that the refused second addkey under db leaves the first key byte for byte
        // unchanged.
        String key = read(new File(version, "db/1"));

        assertThat(runFailing("addkey", "--alias=x"), containsString("Please specify the location."));
        assertThat(runFailing("addkey", location), containsString("Please specify the alias."));
        assertThat(runFailing("addkey", location, "--alias=db"), containsString("Alias already in use."));
        assertEquals(key, read(new File(version, "db/1")));
        // A refused addsecret must leave nothing under the alias, neither a secret nor a key pair.
        assertThat(runFailing("addsecret", location, "--alias=s"), containsString("Please specify the secret string."));
        assertNull(keystore().getSecret(krp("s")));
        assertNull(keystore().getAsymmetricKeyPair(krp("s")));
        // rotate is refused with output naming CustomCommand.ROTATE, and no folder for the alias
        // is created.
        assertThat(runFailing("rotate", location, "--alias=r"), containsString("CustomCommand.ROTATE"));
        assertFalse(new File(version, "r").exists());
    }

    private FileKeystoreService keystore() {
        return new FileKeystoreServiceBuilder().setKeystoreLocation(version.getParent()).build();
    }

    private static KeyRetrievalParameters krp(String alias) {
        return KeyRetrievalParameters.builder("1", alias, OperatingMode.SECRETS).build();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Runs the tool in a new JVM, asserts that it exits with status 1 and returns what it printed.
     */
    private static String runFailing(String... args) throws IOException, InterruptedException {
        // The child runs the same Java installation and classpath as the tests, so it loads the
        // same tool class; a child is needed because these mistakes end the tool's process with
        // status 1.
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), CustomKeyczarTool.class.getName()));
        command.addAll(Arrays.asList(args));
        // Standard error is merged into standard output, so a message printed to either one is
        // returned.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Output is drained before waitFor, so the child cannot stall on a full pipe while the
        // test waits for it to exit.
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1;) {
                output.write(buffer, 0, n);
            }
        }
        assertEquals(1, process.waitFor());
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }
}
