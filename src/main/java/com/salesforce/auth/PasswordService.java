package com.salesforce.auth;

import com.salesforce.security.SafeString;

/**
 * Interface which may be implemented by various password services.
 */
public interface PasswordService {
    /** Specifies the length of the password hash */
    static final short PASSWORD_HASH_LENGTH = 256;
    /** Number of PBKDF2 hashing iterations */
    static final short PBKDF2_ITERATIONS = 10_000;

    /*
     * Various key/value names used in these services.
     */
    static final String PASSWORD_HASH = "passwordHash";
    /**
     * These strings act as lookup keys, so changing one breaks anything that reads data stored or
     * sent under the old key.
     */
    static final String PASSWORD_HASH_TYPE = "passwordHashType";
    static final String PASSWORD = "password";

    /**
     * Generate a hash value from the password submitted. Return the hash value
     * and metadata (salt values, algorithm, etc.)
     *
     * @param password
     * @return the hashed password
     */
    PasswordData hash(final String password);

    /**
     * Produce password data for this password using the given hash type.
     *
     * @param proposedPassword  - the password
     * @param targetHash        - the hash type to use
     * @return the resulting password data
     */
    PasswordData rotate(final SafeString proposedPassword, final PasswordHashEnum targetHash);
}
