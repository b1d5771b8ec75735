/*
 * Checks that BaseSeedLoader calls a subclass's loadSeed once per version until that version is
 * invalidated. It also checks that each cached version is reported with a Base64 SHA-256 hash of
 * its seed.
 */
package com.salesforce.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class BaseSeedLoaderTest {

    /** A loader as a caller writes one: the seed of each version is the version's bytes. */
    private static final class CountingSeedLoader extends BaseSeedLoader {
        private int loads;

        CountingSeedLoader() {
            super(10);
        }

        @Override
        public SecretKey loadSeed(String seedVersion) {
            // Counting calls lets the test tell a cache hit from a new load.
            loads++;
            return new SecretKeySpec(seedVersion.getBytes(StandardCharsets.UTF_8), "RAW");
        }
    }

    @Test
    public void seedsAreCachedUntilInvalidated() throws Exception {
        CountingSeedLoader loader = new CountingSeedLoader();
        assertArrayEquals("1".getBytes(StandardCharsets.UTF_8), loader.getSeed("1"));
        loader.getSeed("1");
        assertEquals(1, loader.loads);

        // For version 1 the seed is the single UTF-8 byte of "1", so the expected info is the
        // standard Base64 of that byte's SHA-256 digest.
        String hash = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest("1".getBytes(StandardCharsets.UTF_8)));
        assertEquals(Collections.singletonMap("1", hash), loader.getSeedInfo());

        loader.invalidateCache("1");
        loader.getSeed("1");
        assertEquals(2, loader.loads);

        loader.getSeed("2");
        // Both cached versions are dropped, leaving getSeedInfo empty.
        loader.invalidateAll();
        assertTrue(loader.getSeedInfo().isEmpty());
    }
}
