package com.salesforce.security;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Bytes;
import com.salesforce.keystore.KeystoreService;

import common.udd.CryptoCommon;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;

/**
 * Class which encapsulates the logic necessary to build and validate the
 * "signed crypto header": a 28-byte header followed by its 32-byte signature.
 */
public class SignedCryptoHeader {

    /*
     * The version of our crypto service should be stored in the
     * first 3 bits of byte 0 of the header as documented below.
     */
    private static final int CURRENT_CRYPTO_SERVICE_VER = 0;

    /**
     * The full signed header is 28 + 32 = 60 bytes, with the header first. The 32-byte signature
     * matches the HmacSHA256 output length used by SymmetricKeyUtils.
     */
    public static final int HEADER_SIZE_IN_BYTES = 28;
    static final int HEADER_SIGNATURE_SIZE_IN_BYTES = 32;

    private static final int RESERVE_BITS_SIZE_IN_BITS = 4;

    /**
     * Masks bits 0-2 of byte 0. For example, byte 0x08 (encryption bit set, version 0) gives 0.
     */
    private static final byte CRYPTO_SERVICE_VER_BITMASK = 0x07;

    /**
     * Means no expiry, both for the key validity in seconds and for the timestamp stored in the
     * header.
     */
    private static final long NEVER_EXPIRE = -1;

    public static final String MESSAGE_INVALID_HEADER_BITS
        = "Invalid header: highest 4 bits of byte 0 are reserved and should all be 0.";

    public static final String MESSAGE_DATA_HEADER_HAS_AN_INVALID_SIGNATURE = "Data header has an invalid signature.";

    /**
     * Signed crypto header. The header consists of:
     *  -  byte[0]: bitfield: 0-2: version of this crypto service;
     *      3: is for encryption/decryption (1) or signing/secrets (0);
     *      4-7 reserved.
     *  - bytes[1-8]: expiration date in ms since Jan. 1, 1970
     *  - bytes[9-23]: xinstanceInfoId (i.e., the KEY_TABLECREATED_ON_ID) (or unused if key
     *      is not from the db-based keystore)
     *  - bytes[24-27]: the version field for this key (i.e., the VERSION field).
     * The header signature is the HMAC of header bytes[0-27].
     */
    private final byte[] headerData, headerSignature;

    private final byte[] xinstanceInfoId;

    private final int appVer;

    /* An inner builder class used to build this class. */
    static final class Builder {
        private final KeystoreService.KeyRetrievalParameters krp;
        private final CryptoCommon keyMetadata;
        private final Set<KeystoreService> keystoreServicesUsedByThisKey;
        private final byte[] data;
        private final boolean dataHasHeader;
        private byte[] headerData, headerSignature;
        // default a missing xInstanceInfo value to null
        private byte[] xinstanceInfoId = null;
        private int appVer;

        private Builder(KeystoreService.KeyRetrievalParameters krp, CryptoCommon keyMetadata,
                        Set<KeystoreService> keystoreServicesUsedByThisKey, byte[] data, boolean dataHasHeader) {
            this.krp = krp;
            this.keyMetadata = keyMetadata;
            this.keystoreServicesUsedByThisKey = keystoreServicesUsedByThisKey;
            this.data = data;
            this.dataHasHeader = dataHasHeader;
        }

        public SignedCryptoHeader build()
                throws InvalidAlgorithmParameterException, SfdcGeneralSecurityException {
            CryptoContext.OperatingMode operatingMode = krp.getOperatingMode();
            // With a header, the data is parsed and checked. Without one, a new header is built
            // from krp and keyMetadata. Each branch allows only the two modes that match it.
            if (dataHasHeader) {
                Preconditions.checkState(operatingMode == CryptoContext.OperatingMode.DECRYPTING 
                        || operatingMode == CryptoContext.OperatingMode.VERIFYING, 
                    "In " + operatingMode + " mode but SingedCryptoHeader.build() has "
                        + "this.dataHasHeader set to true.");
                String alias = keyMetadata.key().getId();
                // Parse header and header signature.
                this.headerData = Arrays.copyOfRange(data, 0, HEADER_SIZE_IN_BYTES);
                this.headerSignature = Arrays.copyOfRange(data, HEADER_SIZE_IN_BYTES,
                    HEADER_SIZE_IN_BYTES + HEADER_SIGNATURE_SIZE_IN_BYTES);

                // xinstanceInfoId and appVer must be read from the header before
                // buildHeaderSignature, which signs with them.
                this.xinstanceInfoId = getXinstanceInfoIdFromHeaderInDataWithHeader(this.headerData);
                this.appVer = getAppVerFromHeaderInDataWithHeader(this.headerData);

                // byte 0: the highest 4 bits are reserved; bit 3 tells whether the key is for
                // encryption/decryption or signing/secrets, and bits 0-2 hold the crypto service version.
                int reserveBits = this.headerData[0] >> (Byte.SIZE - RESERVE_BITS_SIZE_IN_BITS);
                // headerData[0] is a signed byte, so the shift is arithmetic. 0x80 gives -8, which
                // is still non-zero and rejected, as is 0x10, which gives 1.
                Preconditions.checkArgument(reserveBits == 0, "[Key %s] "+MESSAGE_INVALID_HEADER_BITS+" (instead of %s).",
                                    alias, String.format("%4s", Integer.toBinaryString(reserveBits)).replace(' ', '0'));
                // After the checkState above, only DECRYPTING and VERIFYING get here. Bit 3 of the
                // header must agree with the mode.
                switch (operatingMode) {
                    case ENCRYPTING:
                    case DECRYPTING:
                        checkIsForEncryptionDecryptionNotSigningNorSecretsAccordingToHeader(alias);
                        break;
                    case SIGNING:
                    case VERIFYING:
                        checkIsForSigningOrSecretsNotEncryptionDecryptionAccordingToHeader(alias);
                        break;
                }

                // Reject data whose header has expired.
                long expirationTimestampFromHeader = getExpirationTimestampFromHeader();
                // Expiry is checked before the signature, so an expired header fails with the
                // expiry message even if its signature is also wrong.
                if (expirationTimestampFromHeader != NEVER_EXPIRE
                                    && expirationTimestampFromHeader < System.currentTimeMillis()) {
                    throw new InvalidAlgorithmParameterException("Data has been expired since "
                                                    + new Date(expirationTimestampFromHeader) + ".");
                }
                // The header is re-signed with the key and compared to the stored 32 bytes, so a
                // header altered after signing fails here.
                byte[] regeneratedSignature = buildHeaderSignature();
                // MessageDigest.isEqual compares without stopping at the first differing byte.
                if (!SymmetricKeyUtils.verifyHmac(regeneratedSignature, this.headerSignature)) {
                    throw new InvalidAlgorithmParameterException(MESSAGE_DATA_HEADER_HAS_AN_INVALID_SIGNATURE
                                                    + " (orig.: " + Arrays.toString(this.headerSignature) + ")");
                }
            } else {
                Preconditions.checkState(operatingMode == CryptoContext.OperatingMode.ENCRYPTING ||
                        operatingMode == CryptoContext.OperatingMode.SIGNING, 
                    "In " + operatingMode + " mode but SingedCryptoHeader.build() has "
                        + "this.dataHasHeader set to false.");
                this.xinstanceInfoId = krp.getXinstanceInfoId();
                // krp.getVersion() must be a decimal integer string; otherwise Integer.parseInt
                // throws NumberFormatException.
                this.appVer = Integer.parseInt(krp.getVersion());

                // Starts all zero, so the reserved bits and an unset xinstanceInfoId stay 0.
                this.headerData = new byte[HEADER_SIZE_IN_BYTES];

                // Setup byte 0: The first three bits define our crypto service version, then the forth bit
                // is whether the key is for encryption/decryption (1) or signing/secrets (0).  No 
                // information for the remaining 4 bits.
                this.headerData[0] += (((operatingMode == CryptoContext.OperatingMode.ENCRYPTING 
                                         || operatingMode == CryptoContext.OperatingMode.DECRYPTING) ? 0b1 : 0b0)
                                    << (Byte.SIZE - (RESERVE_BITS_SIZE_IN_BITS + 1))) + CURRENT_CRYPTO_SERVICE_VER;
                // Setup next 8 bytes: timestamp (milliseconds since Jan. 1, 1970);
                // EXCEPTION TO THE RULE: -1 means no expiry;
                long expirationTimestamp = keyMetadata.getValidityInSeconds() == NEVER_EXPIRE
                                ? NEVER_EXPIRE : System.currentTimeMillis() + (1000L * keyMetadata.getValidityInSeconds());
                // ByteBuffer writes big-endian. For example, a validity of 3600 seconds gives now
                // + 3,600,000 ms in bytes 1-8, and -1 is written as eight 0xFF bytes.
                byte[] expirationTimestampAsBytes = ByteBuffer.allocate(Long.BYTES).putLong(expirationTimestamp).array();
                System.arraycopy(expirationTimestampAsBytes, 0, this.headerData, 1, expirationTimestampAsBytes.length);

                // Setup next 15 bytes: xinstanceInfoId.
                if (this.xinstanceInfoId != null) {
                    // Copies exactly 15 bytes into bytes 9-23. A non-null xinstanceInfoId shorter
                    // than 15 bytes makes arraycopy throw; only the first 15 bytes of a longer one
                    // are used.
                    System.arraycopy(this.xinstanceInfoId, 0, this.headerData, 9, 15);
                }
                
                // Setup next 4 bytes: appVer.
                byte[] appVerAsBytes = ByteBuffer.allocate(Integer.BYTES).putInt(this.appVer).array();
                // appVer occupies bytes 24-27, big-endian; for example, 5 is written as 00 00 00
                // 05.
                System.arraycopy(appVerAsBytes, 0, this.headerData, 24, appVerAsBytes.length);

                // The signature is computed last, over the finished 28 bytes.
                this.headerSignature = buildHeaderSignature();
            }
            return new SignedCryptoHeader(this);
        }

        private void checkIsForEncryptionDecryptionNotSigningNorSecretsAccordingToHeader(String alias) {
            Preconditions.checkArgument(isForEncryptionDecryptionNotSigningAccordingToHeader(), 
                "[Key %s] Header says data is for signing not encryption/decryption.", alias);
        }

        private void checkIsForSigningOrSecretsNotEncryptionDecryptionAccordingToHeader(String alias) {
            Preconditions.checkArgument(!isForEncryptionDecryptionNotSigningAccordingToHeader(), 
                "[Key %s] Header says data is for encryption/decryption not signing.", alias);
        }

        private boolean isForEncryptionDecryptionNotSigningAccordingToHeader() {
            // Reads bit 3 of byte 0: 0x08 gives true, 0x00 gives false.
            return ((this.headerData[0] >> ((Byte.SIZE - (RESERVE_BITS_SIZE_IN_BITS + 1))) & 0x01) == 1);
        }

        private long getExpirationTimestampFromHeader() {
            // Reads bytes 1-8, big-endian, as written in build(); the end index 9 is exclusive.
            return ByteBuffer.wrap(Arrays.copyOfRange(this.headerData, 1, Byte.BYTES + Long.BYTES)).getLong();
        }

        /**
         * Signs headerData in SIGNING_WITH_PRESCRIBED_XIIID_AND_APP_VER mode, using this header's
         * xinstanceInfoId and appVer, and passes includeHeader false to getHmac. The result is
         * compared with, or stored as, the bytes that follow the 28 header bytes.
         */
        private byte[] buildHeaderSignature() throws SfdcGeneralSecurityException {
            CryptoContext ccForHeaderSignature = CryptoContext
                .builder(CryptoContext.OperatingMode.SIGNING_WITH_PRESCRIBED_XIIID_AND_APP_VER,
                    this.keyMetadata, this.headerData, String.valueOf(this.appVer), "Header-signing error.")
                        .keystoreServicesUsedByThisKey(this.keystoreServicesUsedByThisKey)
                        .xinstanceInfoId(this.xinstanceInfoId)
                        .build();
            ccForHeaderSignature.logInfo("ccFHS from bHS: " + ccForHeaderSignature);
            return SymmetricKeyUtils.getHmac(ccForHeaderSignature, false);
        }

        @Override
        public String toString() {
            // The data is never printed; only the placeholder [REDACTED] appears.
            return new StringBuilder().append("(krp, keyMetadata, keystoreServicesUsedByThisKey, data[REDACTED], "
                                            + "dataHasHeader, headerData, headerSignature, xinstanceInfoId, appVer) = ("
                                            + this.krp).append(", ").append(this.keyMetadata)
                                        .append(", ").append(this.keystoreServicesUsedByThisKey)
                                        .append(", ").append("[REDACTED]")
                                        .append(", ").append(this.dataHasHeader)
                                        .append(", ").append(Arrays.toString(this.headerData))
                                        .append(", ").append(Arrays.toString(this.headerSignature))
                                        .append(", ").append(Arrays.toString(this.xinstanceInfoId))
                                        .append(", ").append(this.appVer).append(")").toString();
        }
    }

    private SignedCryptoHeader(SignedCryptoHeader.Builder builder) {
        this.headerData = builder.headerData;
        this.headerSignature = builder.headerSignature;
        this.xinstanceInfoId = builder.xinstanceInfoId;
        this.appVer = builder.appVer;
    }

    /**
     * Create a new Builder object to build a SignedCryptoHeader object with.
     * 
     * @param krp key retrieval parameters.
     * @param keyMetadata meta information related to the key involved.
     * @param keystoreServicesUsedByThisKey keystore services supplying the fragments of the key involved.
     * @param data data whose signed cryptographic header we are building.
     * @param dataHasHeader True if data already has the header prepended to it.
     * @return a new Builder object.
     */
    public static Builder builder(KeystoreService.KeyRetrievalParameters krp, CryptoCommon keyMetadata, 
                                Set<KeystoreService> keystoreServicesUsedByThisKey, byte[] data, boolean dataHasHeader) {
        return new Builder(krp, keyMetadata, keystoreServicesUsedByThisKey, data, dataHasHeader);
    }

    /**
     * @return the bytes of the xinstanceInfoId for the key this signed cryptographic header is for, or null if the key
     * is not from the db keystore.
     */
    public byte[] getXinstanceInfoId() {
        return this.xinstanceInfoId;
    }

    /**
     * @return the integer value of the VERSION field for the key this signed cryptographic header is for.
     */
    public int getAppVer() {
        return this.appVer;
    }

    /**
     * @return the crypto service version.
     */
    public int getCryptoServiceVer() {
        // Uses bits 0-2 only, so the result is in the range 0-7.
        return this.headerData[0] & CRYPTO_SERVICE_VER_BITMASK;
    }

    /**
     * @return the header data representing this object.
     */
    public byte[] toBytes() {
        // Produces the 60-byte form that build() parses when dataHasHeader is true.
        return Bytes.concat(this.headerData, this.headerSignature);
    }

    /**
     * @param dataWithXinstanceInfoIdInHeader data which has a SignedCryptoHeader attached: the bytes of the header and
     *                                        header signature.
     * @return the xinstanceInfoId from the given data's signed cryptographic header.
     */
    public static byte[] getXinstanceInfoIdFromHeaderInDataWithHeader(byte[] dataWithXinstanceInfoIdInHeader) {
        // the xinstanceInfoId takes 15 bytes
        return Arrays.copyOfRange(dataWithXinstanceInfoIdInHeader,
                                    Byte.BYTES + Long.BYTES,
                                    Byte.BYTES + Long.BYTES + 15);
    }

    /**
     * @param dataWithAppVerInfoInHeader data which has a SignedCryptoHeader attached: the bytes of the header and
     *                                        header signature.
     * @return the appVer from the given data's signed cryptographic header.
     */
    public static int getAppVerFromHeaderInDataWithHeader(byte[] dataWithAppVerInfoInHeader) {
        // Reads bytes 24-27 (offsets 1 + 8 + 15 up to 28), big-endian. Works on the 28-byte header
        // alone or on data that starts with it.
        return ByteBuffer.wrap(Arrays.copyOfRange(dataWithAppVerInfoInHeader,
                                                Byte.BYTES + Long.BYTES 
                                            + 15,
                                                Byte.BYTES + Long.BYTES 
                                            + 15 
                                            + Integer.BYTES)).getInt();
    }

    @Override
    public String toString() {
        return new StringBuilder()
                    .append("(headerData, headerSignature, xinstanceInfoId, appVer) = (")
                        .append(Arrays.toString(this.headerData)).append(", ")
                        .append(Arrays.toString(this.headerSignature)).append(", ")
                        .append(Arrays.toString(this.xinstanceInfoId)).append(", ")
                        .append(this.appVer)
                    .append(")").toString();
    }
}
