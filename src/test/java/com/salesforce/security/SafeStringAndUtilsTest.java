/*
 * Checks SafeString comparison and encoding, the xor helpers in Utils, annotation of
 * SfdcGeneralSecurityException and exact-case lookup of key sources. Each test pairs accepted
 * input with the inputs each method refuses.
 */
package com.salesforce.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import org.junit.Test;

/**
 * SafeString, Utils, SfdcGeneralSecurityException and the key source enums.
 */
public class SafeStringAndUtilsTest {

    @Test
    public void safeEqualsComparesStoredWithUserInput() {
        SafeString stored = new SafeString.Builder("pässword").build();
        // A string is held as its UTF-8 bytes, so ä takes two bytes.
        assertArrayEquals("pässword".getBytes(StandardCharsets.UTF_8), stored.getData());
        // safeEquals needs a stored receiver and a user-input argument; a one-letter mismatch, a
        // length mismatch in either direction, or empty input gives false.
        assertTrue(stored.safeEquals(new SafeString.Builder("pässword").isUserInput().build()));
        assertFalse(stored.safeEquals(new SafeString.Builder("pøssword").isUserInput().build()));
        assertFalse(new SafeString.Builder("pässword").isUserInput().build().safeEquals(new SafeString.Builder("pä").build()));
        assertFalse(stored.safeEquals(new SafeString.Builder("").isUserInput().build()));

        // Two stored values, or a hash receiver whatever the argument, throw IllegalStateException
        // instead of returning false.
        assertThrows(IllegalStateException.class, () -> stored.safeEquals(new SafeString.Builder("pässword").build()));
        SafeString hash = new SafeString.Builder(new byte[] {1, 2}).isHash().build();
        assertThrows(IllegalStateException.class, () -> hash.safeEquals(new SafeString.Builder("p").isUserInput().build()));
        assertThrows(IllegalStateException.class,
                () -> hash.safeEquals(new SafeString.Builder(new byte[] {1}).isHash().isUserInput().build()));
        // Bytes fb ff split into the 6-bit groups 62, 63 and 60, which this URL-safe alphabet
        // writes as -, _ and 8, followed by one pad.
        assertEquals("-_8=", new SafeString.Builder(new byte[] {(byte) 0xfb, (byte) 0xff}).build().getBase64String());
    }

    @Test
    public void xorAndXorSalt() {
        assertArrayEquals(new byte[] {3, 0}, Utils.xor(new byte[] {1, 2}, new byte[] {2, 2}));
        byte[] same = new byte[16];
        // The same array given as both arguments is refused, as are a null argument and a length
        // mismatch.
        assertThrows(IllegalArgumentException.class, () -> Utils.xor(same, same));
        assertThrows(NullPointerException.class, () -> Utils.xor(same, null));
        assertThrows(IllegalArgumentException.class, () -> Utils.xor(same, new byte[1]));

        byte[] large = new byte[32];
        large[20] = 5;
        byte[] small = new byte[16];
        small[4] = 3;
        byte[] salted = Utils.xorSalt(small, large);
        assertEquals(32, salted.length);
        // The small array repeats across the large one: index 20 takes small[4], so 5 xor 3 = 6,
        // while index 4 gives 0 xor 3 = 3.
        assertEquals(6, salted[20]);
        assertEquals(3, salted[4]);
        assertThrows(IllegalArgumentException.class, () -> Utils.xorSalt(small, new byte[24]));
    }

    @Test
    public void annotationsFollowTheMessageNewestFirst() {
        SfdcGeneralSecurityException x = SfdcGeneralSecurityException.wrapAndAnnotate(
                new GeneralSecurityException("message"), "first");
        // Wrapping an SfdcGeneralSecurityException returns that same object with the annotation
        // added, and the newest annotation sits right after the message.
        assertTrue(x == SfdcGeneralSecurityException.wrapAndAnnotate(x, "second"));
        assertEquals("message\n\nsecond\n\nfirst", x.getMessage());
        assertEquals("second", x.removeLastAnnotation());
        assertEquals("message\n\nfirst", x.getMessage());
    }

    @Test
    public void sourcesFromTheirApiNamesInExactCase() {
        assertEquals(KeySource.HSM, KeySource.fromApiName("Hsm"));
        assertThrows(IllegalStateException.class, () -> KeySource.fromApiName("HSM"));
        assertEquals(KeyFragmentSource.DB, KeyFragmentSource.fromApiValue("Db"));
        assertThrows(IllegalStateException.class, () -> KeyFragmentSource.fromApiValue("db"));
    }
}
