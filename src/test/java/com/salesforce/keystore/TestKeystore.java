package com.salesforce.keystore;

import com.salesforce.keystore.impl.FileKeystoreServiceBuilder;
import com.salesforce.security.KeyFragmentSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.rules.TemporaryFolder;

/**
 * Makes a keystore the way the README does: version 1 with its key-encrypting keys and the AES
 * key sfdc.cidbproxy, and activeversion.json naming version 1.
 */
public final class TestKeystore {

    private TestKeystore() {
    }

    public static File create(TemporaryFolder temp) throws IOException {
        File keystore = temp.newFolder();
        new File(keystore, "1").mkdir();
        KeystoreToolService tool = new FileKeystoreServiceBuilder().setKeystoreLocation(keystore.getPath())
                .getKeystoreToolService();
        tool.addKeyEncryptingKey("1");
        tool.addSymmetricKey("1", "sfdc.cidbproxy");
        Files.write(new File(keystore, KeystoreService.VERSION_FILE).toPath(),
                "{\"version\":\"1\"}".getBytes(StandardCharsets.UTF_8));
        return keystore;
    }

    /**
     * The keystore services of a new keystore, as SecurityRequestSigner hands them on.
     */
    public static HashMap<KeyFragmentSource, KeystoreService> keystoreServices(TemporaryFolder temp) throws IOException {
        HashMap<KeyFragmentSource, KeystoreService> keystoreServices = new HashMap<KeyFragmentSource, KeystoreService>();
        keystoreServices.put(KeyFragmentSource.FILE,
                new FileKeystoreServiceBuilder().setKeystoreLocation(create(temp).getPath()).build());
        return keystoreServices;
    }
}
