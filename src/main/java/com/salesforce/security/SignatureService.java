package com.salesforce.security;

/**
 * A signing utility intended to provide signatures that meet standards.
 */
public interface SignatureService {

    /**
     * The preferred utility - signs the supplied data with the supplied key and returns a base64 URL safe
     * SafeString of the resulting signature
     *
     * @param key - the key with which to sign the data
     * @param data - the data to sign
     * @return - the signature
     * @throws SfdcGeneralSecurityException - thrown on unexpected error.
     */
    SafeString sign(Key key, byte[] data) throws SfdcGeneralSecurityException;

    /**
     * The preferred utility - signs the supplied data with the supplied key and returns a base64 URL save
     * String encoding of the resulting signature
     *
     * @param key  - the key with which to sign the data
     * @param data - the data to sign
     * @return - the signature
     * @throws SfdcGeneralSecurityException - thrown on unexpected error.
     */
    SafeString sign(Key key, SafeString data) throws SfdcGeneralSecurityException;

    /**
     *
     * Use only when necessary. Returns raw bytes of the signature of the data passed in, using the key passed in.
     * @throws SfdcGeneralSecurityException
     *
     */
    byte[] signReturnRaw(Key key, byte[] data) throws SfdcGeneralSecurityException;

    /**
     * Use only when necessary. Returns raw bytes of the signature of the data passed in, using the key passed in.
     * @throws SfdcGeneralSecurityException
     *
     */
    byte[] signReturnRaw(Key key, SafeString data) throws SfdcGeneralSecurityException;

    /**
     * Use this utility if the signature you are verifying is a base64 URL encoded String, such as those generated
     * by the sign methods in this interface. This method is the reciprocal verify method to the sign method of the
     * same signature.
     *
     * @param key - the key to use to verify the signature
     * @param data - the data that was meant to be signed
     * @param base64EncodedSignatureBytes - URL-safe-base64-encoded bytes of the signature in question
     * @return - true if the signature was verified with the provided key, false otherwise
     * @throws SfdcGeneralSecurityException
     */
    boolean verify(Key key, byte[] data, byte[] base64EncodedSignatureBytes) throws SfdcGeneralSecurityException;

    /**
     * Use this utility if the signature you are verifying is a base64 url safe encoded String, such as those generated
     * by the sign methods in this interface. This method is the reciprocal verify method to the sign method of the
     * same signature.
     *
     * @param key - the key to use to verify the signature
     * @param data - the data that was meant to be signed
     * @param base64EncodedSignatureSafeString - the signature string we want to verify
     * @return - true if the signature was verified with the provided key, false otherwise
     * @throws SfdcGeneralSecurityException
     */
    boolean verify(Key key, SafeString data, SafeString base64EncodedSignatureSafeString) throws SfdcGeneralSecurityException;

    /**
     * Verifies that a hashed password matches a plain text password, given the salt as a byte array.
     *
     * @param password - The plain text user supplied password
     * @param salt - The raw bytes of the salt added to the original user password before it was hashed
     * @param hashedPassword - The hashed version of the original user password
     * @return - true if the password is correct or false if it is not (or on error)
     */
    boolean verifyPassword(byte[] password, byte[] salt, byte[] hashedPassword);

}
