/*
 * Creates keystore files on disk: per-version key-encrypting keys, Keyczar key sets whose key
 * versions are stored encrypted, and stored secrets. The public methods and main turn their inputs
 * into Keyczar-style command arguments and hand them to parseArgs. parseArgs reads the flags,
 * makes an alias subdirectory, dispatches to the metadata writer, the version writer or the secret
 * writer, and returns every file it made. Key-encrypting keys form two tiers: an RSA pair in
 * Asymmetric_KEK (public key in file 1, private key in file 2) encrypts an AES key held in
 * Symmetric_KEK, and that AES key encrypts the data with CBC and a random IV. A version
 * directory's key-encrypting keys must therefore exist before keys or secrets are added under it.
 */
package com.salesforce.keystore.impl;

import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.salesforce.keystore.KeystoreToolService;
import com.salesforce.security.SalesforceSecurityException;
import com.salesforce.security.SfdcGeneralSecurityException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.keyczar.DefaultKeyType;
import org.keyczar.KeyVersion;
import org.keyczar.KeyczarTool;
import org.keyczar.KeyczarToolKeyParameters;
import org.keyczar.enums.Flag;
import org.keyczar.enums.KeyPurpose;
import org.keyczar.enums.KeyStatus;
import org.keyczar.exceptions.Base64DecodingException;
import org.keyczar.exceptions.KeyczarException;
import org.keyczar.i18n.Messages;
import org.keyczar.interfaces.KeyczarReader;
import org.keyczar.keyparams.KeyParameters;
import org.keyczar.util.Base64Coder;
import org.keyczar.util.Util;

/**
 * Implements the keystore tool service on top of KeyczarTool. Every file operation is a static
 * helper, so the only instance state is the builder and the formatted keystore path from which
 * version directories are built.
 */
public class CustomKeyczarTool extends KeyczarTool implements KeystoreToolService { 
    /**
     * These public messages are passed to Guava's checkNotNull and become the NullPointerException
     * text when a required argument is null. parseArgs throws the alias-in-use message when the
     * alias directory already exists.
     */
    public static final String MESSAGE_VERSION_CANNOT_BE_NULL = "Version cannot be null.";
    public static final String MESSAGE_ALIAS_CANNOT_BE_NULL = "Alias cannot be null.";
    public static final String MESSAGE_SECRET_CANNOT_BE_NULL = "Secret cannot be null.";
    public static final String MESSAGE_ALIAS_ALREADY_IN_USE = "Alias already in use.";

    /**
     * Command words and flag prefixes in the form parseArgs expects: a command is a bare word and
     * a flag is "--name=value".
     */
    private static final String ADDKEY_ARG = "addkey";
    private static final String ADDSECRET_ARG = "addsecret";
    private static final String LOCATION_ARG = "--location=";
    private static final String ALIAS_ARG = "--alias=";
    private static final String PURPOSE_ARG = "--purpose=";
    private static final String RSA_ASYMMETRIC_ARG = "--asymmetric=RSA";
    private static final String SECRET_ARG = "--secret=";
    private static final String CRYPT_PURPOSE = "crypt";
    private static final String PRIMARY_STATUS_ARG = "--status=primary";    
    private static final String VERSION_ARG = "--version=";
   
    /**
     * Kept from construction; only its keystore location is read, in the constructor.
     */
    private FileKeystoreServiceBuilder builder;
    /**
     * Canonical keystore path after KeystoreUtil.formatFilePath. Each public method appends the
     * version string directly to it to get the version directory used as the Keyczar location.
     */
    private String formattedKeyLocation;
    
    public CustomKeyczarTool(FileKeystoreServiceBuilder serviceBuilder) {
        this.builder = serviceBuilder;
        try {
            // The canonical path is resolved once here, so every later call shares the same base.
            // A failure to resolve it is rethrown as SalesforceSecurityException, so no instance
            // is built without a path.
            formattedKeyLocation = KeystoreUtil.formatFilePath(builder.getKeystoreLocation().getCanonicalPath());
        } catch(IOException e) {
            throw new SalesforceSecurityException("Error initializing Keyczar Tool.", e);
        }
    }
    
    /**
     * Adds an AES Keyczar key set under the version and alias by building the arguments a user
     * would type: addkey with crypt purpose, primary status and no asymmetric flag, which create
     * maps to the AES key type. The version directory's key-encrypting keys must already exist,
     * because the new key version is encrypted with them.
     */
    @Override
    public List<File> addSymmetricKey(String version, String alias) {
            List<File> createdFiles = new ArrayList<File>();
            String args[] = null;
            try {
                // A null version or alias throws NullPointerException from Guava before args is
                // built. It is not one of the caught types, so it reaches the caller unwrapped.
                checkNotNull(version, alias);

                String keyLocation = formattedKeyLocation + version;

                // For version "188" and alias "db" this yields addkey, "--location=" followed by
                // the keystore path and 188, "--alias=db", "--purpose=crypt", "--status=primary"
                // and "--version=188".
                args = new String[6];
                args[0] = ADDKEY_ARG;
                args[1] = LOCATION_ARG + keyLocation;
                args[2] = ALIAS_ARG + alias;
                args[3] = PURPOSE_ARG + CRYPT_PURPOSE;
                args[4] = PRIMARY_STATUS_ARG;
                args[5] = VERSION_ARG + version;
                
                createdFiles = parseArgs(args);
                
            } catch(IOException e) {
                // These arguments hold no secret, so they are quoted in full. The
                // SfdcGeneralSecurityException branch below wraps only the cause, without the
                // message or the arguments.
                throw new SalesforceSecurityException("Error adding symmetric key; args: " + Arrays.toString(args), e);
            } catch(KeyczarException e) {
                throw new SalesforceSecurityException("Error adding symmetric key; args: " + Arrays.toString(args), e);
            } catch(SfdcGeneralSecurityException e) {
                throw new SalesforceSecurityException(e.getCause());
            }
            return createdFiles;
    }
    
    /**
     * Works like addSymmetricKey but adds --asymmetric=RSA, which create turns into the RSA
     * private key type for the crypt purpose. The key versions are written encrypted with the
     * version's key-encrypting keys.
     */
    @Override
    public List<File> addAsymmetricKeyPair(String version, String alias) {
        List<File> createdFiles = new ArrayList<File>();
        String args[] = null;
        try {
            checkNotNull(version, alias);
            
            String keyLocation = formattedKeyLocation + version;
            
            args = new String[7];
            args[0] = ADDKEY_ARG;
            args[1] = LOCATION_ARG + keyLocation;
            args[2] = ALIAS_ARG + alias;
            args[3] = PURPOSE_ARG + CRYPT_PURPOSE;
            args[4] = RSA_ASYMMETRIC_ARG;
            args[5] = PRIMARY_STATUS_ARG;
            args[6] = VERSION_ARG + version;
            
            createdFiles = parseArgs(args);
            
        } catch(IOException e) {
            throw new SalesforceSecurityException("Error adding asymmetric key; args: " + Arrays.toString(args), e);
        } catch(KeyczarException e) {
            throw new SalesforceSecurityException("Error adding asymmetric key; args: " + Arrays.toString(args), e);
        } catch(SfdcGeneralSecurityException e) {
            throw new SalesforceSecurityException("Error adding asymmetric key; args: " + Arrays.toString(args), e);
        }
        return createdFiles;
    }
    
    /**
     * Stores a secret under the version and alias. parseArgs makes a fresh AES key-encrypting key
     * inside the alias directory, wraps it with the version's RSA key, and writes the encrypted
     * secret to a file named after the alias in that directory.
     */
    @Override
    public List<File> addSecret(String version, String alias, String secret) {
        List<File> createdFiles = new ArrayList<File>();
        String args[] = null;
        try {
            checkNotNull(version, alias);  
            // The secret is checked on its own because checkNotNull covers only version and alias.
            Preconditions.checkNotNull(secret, MESSAGE_SECRET_CANNOT_BE_NULL);
            
            String keyLocation = formattedKeyLocation + version;
            
            args = new String[5];
            args[0] = ADDSECRET_ARG;
            args[1] = LOCATION_ARG + keyLocation;
            args[2] = ALIAS_ARG + alias;
            args[3] = SECRET_ARG + secret;
            args[4] = VERSION_ARG + version;
            
            createdFiles = parseArgs(args);
            
        } 
        catch(IOException e) {
            // Every error message passes the arguments through maskSecret, so the secret value
            // never appears in the exception text.
            throw new SalesforceSecurityException("Error adding secret; args: " + Arrays.toString(maskSecret(args)), e);
        } 
        catch(KeyczarException e) {
            throw new SalesforceSecurityException("Error adding secret; args: " + Arrays.toString(maskSecret(args)), e);
        }
        catch(SfdcGeneralSecurityException e) {
            throw new SalesforceSecurityException("Error adding secret; args: " + Arrays.toString(maskSecret(args)), e);
        }
        return createdFiles;
    }
    
    /**
     * Creates both key-encrypting keys directly in the version directory, without going through
     * parseArgs. The RSA pair must be made first, because the AES key is wrapped with the public
     * key read back from Asymmetric_KEK/1.
     */
    @Override
    public List<File> addKeyEncryptingKey(final String version) {
        List<File> createdFiles = new ArrayList<File>();
        try {            
            Preconditions.checkNotNull(version, MESSAGE_VERSION_CANNOT_BE_NULL);
            
            String keyLocation = formattedKeyLocation + version;
            
            //Add an asymmetric key-encrypting key
            List<File> asymFiles = createAsymmetricKeyEncryptingKey(keyLocation);  
            
            //Add a symmetric key-encrypting key
            List<File> symFiles = createSymmetricKeyEncryptingKey(keyLocation, keyLocation);
            
            // The returned list holds the public key file, then the private key file, then
            // Symmetric_KEK/1.
            createdFiles.addAll(asymFiles);
            createdFiles.addAll(symFiles);
            
        }
        catch(IOException e) {
            throw new SalesforceSecurityException("Error adding key-encrypting key.", e);
        } catch (SfdcGeneralSecurityException e) {
            throw new SalesforceSecurityException("Error adding key-encrypting key.", e);
        }
        return createdFiles;
    }
    
    /**
     * Command-line entry point. The user supplies the command word, --location, --alias and any
     * other flags, and the run always uses crypt purpose and primary status.
     */
    public static void main(String args[]) {
        try {            
            //Add two more arguments to the args used
            //The reason for doing this is to ensure that any public and public/private 
            //key pairs made for crypter purposes only encrypt and decrypt, and not sign/verify
            int len = args.length;
            // Copying into an array two slots longer keeps the user's arguments in place.
            // parseArgs stores flags in a map where later entries overwrite earlier ones, so these
            // appended values replace any --purpose or --status the user gave; for example,
            // "--purpose=sign" ends up as crypt.
            String[] mainArgs = Arrays.copyOf(args, len + 2);
            mainArgs[len] = PURPOSE_ARG + CRYPT_PURPOSE;
            mainArgs[len + 1] = PRIMARY_STATUS_ARG;
            
            // The list of created files is ignored here, and success prints nothing.
            parseArgs(mainArgs);

        } catch(Exception e) {
            // Any failure, including unchecked ones from an unknown flag or command, prints the
            // stack trace and then exits with status 1 through printErrorMsgAndExit.
            e.printStackTrace();
            printErrorMsgAndExit("Error using CustomKeyczarTool. Make sure to:" + System.getProperty("line.separator") + 
                                 "-Specify the appropriate flags" + System.getProperty("line.separator") + 
                                 "-Check that all specified directories are version directories (e.g. MainLocation/188/)" + System.getProperty("line.separator") +
                                 "-Remove any directories that may have been created during this run" + "\n");
        }
    }
    
    /**
     * Checks that the version and the alias are not null.
     * @param version - Version used to specified what version subdirectory the key/keystore will be placed in.
     * @param alias - Another subdirectory under version used to differentiate various different keys within the same version.
     */
    private static void checkNotNull(String version, String alias) {
        Preconditions.checkNotNull(version, MESSAGE_VERSION_CANNOT_BE_NULL);
        Preconditions.checkNotNull(alias, MESSAGE_ALIAS_CANNOT_BE_NULL);
    }
    
    /**
     * Returns a copy of the args with the secret value masked, for use in error messages.
     */
    private static String[] maskSecret(String[] args) {
        // Returns null for null input, so callers can pass args without checking it first.
        if (args == null) {
            return null;
        }
        // Cloning leaves the caller's array untouched. Only elements starting with "--secret=" are
        // replaced; for example, "--secret=abc" becomes "--secret=****".
        String[] masked = args.clone();
        for (int i = 0; i < masked.length; i++) {
            if (masked[i] != null && masked[i].startsWith(SECRET_ARG)) {
                masked[i] = SECRET_ARG + "****";
            }
        }
        return masked;
    }
    
    /**
     * Parses the String args.
     * 
     * @param args
     *      Parses the possible cmds/args from the given String array. Throws a Keyczar KeyczarException/SalesforceSecurityException when there are invalid args.
     * @return a List of File objects which are the created Salesforce Custom Keystore files.
     * @throws IOException
     * @throws KeyczarException
     * @throws SfdcGeneralSecurityException
     */
    private static List<File> parseArgs(String args[]) throws IOException, KeyczarException, SfdcGeneralSecurityException {        
        // Files are added in creation order. If the run throws part way, no list is returned, but
        // files and directories already written stay on disk.
        List<File> createdFiles = new ArrayList<File>();

        //Things that there should only be one of
        String locationFlag;
        KeyPurpose purposeFlag;
        KeyStatus statusFlag;
        String asymmetricFlag;
        String nameFlag;
        String version;
        String aliasFlag;
        
        //Make a list of the arguments that did not have a flag
        //e.g. if one of the args was "location=keyczar" instead of "--location=keyczar"
        ArrayList<String> nonFlagArgs = new ArrayList<String>();
        
        // Empty input is rejected before any flag is looked up.
        if(args.length == 0) {
            throw new SalesforceSecurityException("Please specify the arguments.");
        }
        
        // Names known to Keyczar's Flag enum go into flagMap, which also feeds the Keyczar key
        // parameters. Other names go into customFlagMap as CustomFlag values. Both maps keep only
        // the last value given for a repeated flag.
        HashMap<Flag, String> flagMap = new HashMap<Flag, String>();
        HashMap<CustomFlag, String> customFlagMap = new HashMap<CustomFlag, String>();
        for(String arg: args) {
            // Only "--name=value" arguments are read as flags, split on the first '=' so that a
            // value may hold '='. A flag with no value, such as "--alias" or "--alias=", is
            // dropped without an error.
            if(arg.startsWith("--")) {
                arg = arg.substring(2);
                String[] nameValuePair = arg.split("=", 2);
                if(nameValuePair.length > 1 && !nameValuePair[1].isEmpty()) {
                    try {
                        Flag f = Flag.getFlag(nameValuePair[0]);
                        flagMap.put(f, nameValuePair[1]);
                    } catch(IllegalArgumentException e) {
                        // A name in neither enum makes CustomFlag.valueOf throw
                        // IllegalArgumentException, which leaves parseArgs uncaught, so an unknown
                        // flag ends the run.
                        customFlagMap.put(CustomFlag.valueOf(nameValuePair[0].toUpperCase()), nameValuePair[1]);
                    }
                }
            } else {
                // Bare words are collected in order, and only the first one is ever read, as the
                // command.
                nonFlagArgs.add(arg);
            }
        }
        
        locationFlag = flagMap.get(Flag.LOCATION);
        purposeFlag = KeyPurpose.getPurpose(flagMap.get(Flag.PURPOSE));
        statusFlag = KeyStatus.getStatus(flagMap.get(Flag.STATUS));
        asymmetricFlag = flagMap.get(Flag.ASYMMETRIC);
        nameFlag = flagMap.get(Flag.NAME);
        version = flagMap.get(Flag.VERSION);
        aliasFlag = customFlagMap.get(CustomFlag.ALIAS);
        // Keeps the location exactly as given, before formatting. It serves as the directory
        // holding the version's key-encrypting keys, while locationFlag goes on to become the
        // alias directory.
        String crypterLocation = locationFlag;

        if(locationFlag != null) {    
            locationFlag = KeystoreUtil.formatFilePath(locationFlag);
            
            //Check what type of command it is
            if(CustomCommand.valueOf(nonFlagArgs.get(0).toUpperCase()).equals(CustomCommand.ADDKEK)){
                //Add an asymmetric key-encrypting key
                List<File> asymFiles = createAsymmetricKeyEncryptingKey(locationFlag);
                 
                //Add a symmetric key-encrypting key
                List<File> symFiles = createSymmetricKeyEncryptingKey(locationFlag, locationFlag);
                
                createdFiles.addAll(asymFiles);
                createdFiles.addAll(symFiles);
            }
            else {
                if(aliasFlag != null) {
                    // The alias is appended to the formatted location and the result formatted
                    // again. This gives the alias directory path that every later file in this
                    // branch is placed under.
                    locationFlag = KeystoreUtil.formatFilePath(locationFlag + aliasFlag);
                }
                else {
                    throw new SalesforceSecurityException("Please specify the alias.");
                }
                
                //Create a directory for the alias; fail if the alias is already in use
                File aliasSubDir = new File(locationFlag);
                // An existing alias directory means the alias is taken. Refusing here keeps an
                // earlier key set or secret from being overwritten.
                if(aliasSubDir.exists()) {
                    throw new SalesforceSecurityException(MESSAGE_ALIAS_ALREADY_IN_USE);
                }
                
                // The directory is made before the command runs, so a later failure leaves it
                // behind. This matches main's advice to remove directories created during the run.
                aliasSubDir.mkdir();
                
                // Only ADDKEY and ADDSECRET are handled here. Any other CustomCommand constant
                // reaches the default branch after the alias directory already exists.
                switch(CustomCommand.valueOf(nonFlagArgs.get(0).toUpperCase())) {
                    case ADDKEY:
                        // create writes the plain metadata file first, because the
                        // CustomKeyczarFileReader in addKey reads it to load the key set. addKey
                        // then rewrites that metadata with the encrypted flag set. The meta file
                        // is listed once, from create, because writeEncrypted lists only version
                        // files.
                        List<File> initFiles = create(locationFlag, nameFlag, purposeFlag, asymmetricFlag);
                        List<File> addKeyFiles = addKey(locationFlag, statusFlag, crypterLocation, version, new KeyczarToolKeyParameters(flagMap));
                        
                        createdFiles.addAll(initFiles);
                        createdFiles.addAll(addKeyFiles);
                        
                        break;
                    case ADDSECRET:
                        String secretFlag = customFlagMap.get(CustomFlag.SECRET);
                        
                        // The secret gets an AES key made for this alias alone. The new
                        // Symmetric_KEK goes in the alias directory, while the RSA pair that wraps
                        // it is the one at the version location. storeSecret must run after it,
                        // because encrypt reads that alias-level Symmetric_KEK.
                        if(secretFlag != null) {
                           //Add a symmetric key-encrypting key
                           List<File> secretSymFiles = createSymmetricKeyEncryptingKey(crypterLocation, locationFlag);
                           createdFiles.addAll(secretSymFiles);
                           
                           //Store the secret
                           List<File> storeSecretFiles = storeSecret(locationFlag, secretFlag, aliasFlag, crypterLocation);
                           createdFiles.addAll(storeSecretFiles);
                           
                        } else {
                            throw new SalesforceSecurityException("Please specify the secret string.");
                        }
                        
                        break;
                    default:
                        // Reached by any CustomCommand other than ADDKEY and ADDSECRET; the
                        // message quotes the word as typed.
                        throw new SalesforceSecurityException("Invalid command: " + nonFlagArgs.get(0) + ".");
                }
            }
        }
        else {
            // Every command needs --location. Its absence is detected after parsing but before any
            // file or directory is touched.
            throw new SalesforceSecurityException("Please specify the location.");
        }
        
        return createdFiles;
    }
    
    /**
     * Prints the given error msg and then exits the program.
     * @param msg
     *      the error msg to be printed.
     */
    private static void printErrorMsgAndExit(String msg) {
        // Prints to standard output rather than standard error, and exit status 1 signals failure
        // to the calling shell.
        System.out.println(msg);
        System.exit(1);
    }
    
    /**
     * 
     * Stores the secret in the given path. 
     * 
     * @param location
     *      path to the location where the secret will be stored
     * @param secret
     *      String containing the secret that will be store
     * @param alias
     *      name of the file the secret is written to
     * @param asymCrypterLocation
     *      path to the directory holding the asymmetric key-encrypting key
     * @throws IOException
     * @throws SfdcGeneralSecurityException
     * @return a List of File objects created
     */
    private static List<File> storeSecret(String location, String secret, String alias, String asymCrypterLocation) throws IOException, SfdcGeneralSecurityException {
        BufferedWriter writer = null;
        List<File> createdFiles = new ArrayList<File>();
        try {
            // The secret's UTF-8 bytes are wrapped as a RAW key, and Gson writes them as a JSON
            // number array; for example, "ab" becomes [97,98]. Bytes above 127 appear as negative
            // numbers because Java bytes are signed. That JSON text is what gets encrypted.
            SecretKeySpec keySpec = new SecretKeySpec(secret.getBytes(KeystoreUtil.UTF8_CHARSET), "RAW");
            Gson gson = new GsonBuilder().create();
            
            // The file takes the alias as its name inside the alias directory.
            File secretFile = new File(location + alias);
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(secretFile), KeystoreUtil.UTF8_CHARSET));
            // encrypt uses the AES key from this location's Symmetric_KEK, unwrapped with the RSA
            // private key found at asymCrypterLocation.
            writer.write(encrypt(gson.toJson(keySpec.getEncoded()), asymCrypterLocation, location));
            // The FileOutputStream has already created or truncated the file. If encryption
            // throws, the file stays on disk empty but is not returned.
            createdFiles.add(secretFile);
        } finally {
            if(writer != null) {
                writer.close();
            }
        }
        return createdFiles;
    }
    
    /**
     * Writes a new metadata file into the given location.
     * @param locationFlag
     * @param nameFlag
     * @param purposeFlag
     * @param asymmetricFlag
     * @return a List of File objects created
     * @throws IOException
     * @throws KeyczarException
     */
    private static List<File> create(String locationFlag, String nameFlag, KeyPurpose purposeFlag, String asymmetricFlag) throws IOException, KeyczarException {
        List<File> createdFiles = new ArrayList<File>();
        
        CustomKeyMetadata kmd = null;
        // A purpose is required, because the key type is chosen from it.
        if (purposeFlag == null)
        {
          throw new KeyczarException(
              Messages.getString("KeyczarTool.MustDefinePurpose")); //$NON-NLS-1$
        }
        // The key type follows the purpose and the asymmetric flag. For SIGN_AND_VERIFY, no flag
        // gives HMAC_SHA1, "rsa" or "ec" in any case give RSA or EC, and any other value gives
        // DSA. For DECRYPT_AND_ENCRYPT, any non-null flag gives RSA and no flag gives AES.
        switch(purposeFlag) {
          case TEST:
            kmd = new CustomKeyMetadata(nameFlag, KeyPurpose.TEST, DefaultKeyType.TEST);
            break;
          case SIGN_AND_VERIFY:
            if(asymmetricFlag == null) {
              kmd = new CustomKeyMetadata(nameFlag, KeyPurpose.SIGN_AND_VERIFY, DefaultKeyType.HMAC_SHA1);
            }
            else{
              if(asymmetricFlag.equalsIgnoreCase("rsa")) {
                kmd = new CustomKeyMetadata(nameFlag, KeyPurpose.SIGN_AND_VERIFY, DefaultKeyType.RSA_PRIV);
              }
              else if(asymmetricFlag.equalsIgnoreCase("ec")) {
                kmd = new CustomKeyMetadata(nameFlag, KeyPurpose.SIGN_AND_VERIFY, DefaultKeyType.EC_PRIV);
              }
              else {
                kmd = new CustomKeyMetadata(nameFlag, KeyPurpose.SIGN_AND_VERIFY, DefaultKeyType.DSA_PRIV);
              }
            }
            break;
          case DECRYPT_AND_ENCRYPT:
            if(asymmetricFlag != null) {
              kmd = new CustomKeyMetadata(nameFlag, KeyPurpose.DECRYPT_AND_ENCRYPT, DefaultKeyType.RSA_PRIV);
            }else {
              kmd = new CustomKeyMetadata(nameFlag, KeyPurpose.DECRYPT_AND_ENCRYPT, DefaultKeyType.AES);
            }
            break;
          // Purposes not listed leave kmd null, which the next check turns into an
          // unsupported-purpose error.
          default:
            break;
        }
        if (kmd == null)
        {
          throw new KeyczarException(
              Messages.getString("KeyczarTool.UnsupportedPurpose", purposeFlag)); //$NON-NLS-1$
        }
        // An existing metadata file is never overwritten; the key set must start without one.
        File file = new File(locationFlag + "meta");
        if (file.exists())
        {
          throw new KeyczarException(
              Messages.getString("KeyczarTool.FileExists", file)); //$NON-NLS-1$
        }
        
        // The metadata written here is not yet marked encrypted. writeEncrypted later rewrites the
        // same path with the flag set.
        writeFile(kmd.toString(), file.getCanonicalPath());
        
        createdFiles.add(file);
        return createdFiles;
    }
    
    /**
     * Loads the key set that create just started, through a reader chain: CustomKeyczarFileReader
     * reads the alias directory, and EncryptedFileReader wraps it together with the key-encrypting
     * key location. One new version with the given status is then added, and the whole set is
     * written back encrypted.
     */
    private static List<File> addKey(String locationFlag, KeyStatus statusFlag, String crypterLocation, String version, KeyParameters keyParams) throws IOException, KeyczarException, SfdcGeneralSecurityException {
        List<File> createdFiles = new ArrayList<File>();
        KeyczarReader reader = new CustomKeyczarFileReader(locationFlag);
        reader = new EncryptedFileReader(reader, crypterLocation);
        //Generate a new key version
        CustomGenericKeyczar genericKeyczar = new CustomGenericKeyczar(reader);
        // The new key is built from keyParams, which carries the Keyczar flags that parseArgs
        // collected in flagMap.
        genericKeyczar.addVersion(statusFlag, keyParams);
        List<File> writtenFiles = writeEncrypted(genericKeyczar, locationFlag, crypterLocation);
        
        createdFiles.addAll(writtenFiles);
        return createdFiles;
    }
    
    /**
     * Writes every key version encrypted, then the metadata marked as encrypted.
     * @param keyczar
     * @param location
     * @param crypterLocation
     */
    private static List<File> writeEncrypted(CustomGenericKeyczar keyczar, String location, String crypterLocation) throws IOException, SfdcGeneralSecurityException {
        List<File> createdFiles = new ArrayList<File>();
        CustomKeyMetadata kmd = keyczar.getMetadata();
        // The flag is set on the metadata object before it is serialized at the end, so the
        // rewritten meta file carries it.
        kmd.setIsEncrypted(true);
        for(KeyVersion version : keyczar.getVersions()) {
           // Each version's key JSON is encrypted with both tiers taken from crypterLocation and
           // written to a file named by its version number; version 1, for example, goes to
           // location plus "1". Only these version files are returned.
           File writtenFile = writeFile(encrypt(keyczar.getKey(version).toString(), crypterLocation, crypterLocation), location + version.getVersionNumber());
           createdFiles.add(writtenFile);
        }
        // Metadata is written after all versions. If a version write throws, the meta file still
        // holds the unencrypted-flag contents written by create.
        writeFile(kmd.toString(), location + "meta");
        return createdFiles;
    }
    
    /**
     * This writes a String to the file specified through location.
     * @param data
     *      The String that will be written to that file
     * @param location
     *      The path to the destination file. The destination file will automatically be created if it does not exist.
     * @throws IOException
     * @return the File Object that was written to
     */
    private static File writeFile(String data, String location) throws IOException {
        BufferedWriter writer = null;
        File fileToReturn = null;
        try {
            fileToReturn = new File(location);
            // Creates or truncates the file and writes the string as UTF-8. The finally block
            // closes the writer so the handle is released even when the write throws.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileToReturn), KeystoreUtil.UTF8_CHARSET));
            writer.write(data);
        } finally {
            if(writer != null) {
                writer.close();
            }
        }
        return fileToReturn;
    }
    
  //Encrypts the plaintext with the symmetric key-encrypting key (AES/CBC) and prefixes the random IV;
  //the symmetric key itself is first decrypted with the asymmetric private key
  private static String encrypt(String plaintext, String asymCrypterLocation, String symCrypterLocation) throws IOException, SfdcGeneralSecurityException {
      String ciphertext = null;
      BufferedReader reader = null;
      try {
          // Only the symmetric location is formatted here; decryptCrypterSymmetricKey formats the
          // asymmetric one itself.
          String formattedCrypterLocation = KeystoreUtil.formatFilePath(symCrypterLocation);
  
          //Get the path to the key 
          //the file format expects there to be only one key file
          File symKeyDir = new File(formattedCrypterLocation + "Symmetric_KEK");
          File[] dirContents= symKeyDir.listFiles();
          // The Symmetric_KEK directory must hold exactly one file, the one
          // createSymmetricKeyEncryptingKey writes as 1. listFiles returns no set order, so the
          // one-file rule is what makes dirContents[0] the key. A second file makes checkState
          // throw IllegalStateException.
          Preconditions.checkState(dirContents.length == 1, "Expected one key file, but found " + dirContents.length + ".");
          
          //Get the AES key
          Gson gson = new GsonBuilder().create();
          reader = new BufferedReader(new InputStreamReader(new FileInputStream(dirContents[0]), KeystoreUtil.UTF8_CHARSET));
          // Only the first line is read. An empty file leaves line null, and the method then
          // returns null instead of ciphertext.
          String line = reader.readLine();
          if(line != null) {
              // The stored line is the web-safe Base64 of the RSA-wrapped AES key, read back
              // through Gson as a string.
              String encryptedKey = gson.fromJson(line, String.class);
  
              //Decrypt the symmetric key using the asymmetric private key
              byte[] decryptedKeyBytes = decryptCrypterSymmetricKey(encryptedKey, asymCrypterLocation);
              
              SecretKeySpec keySpec = new SecretKeySpec(decryptedKeyBytes, "AES");
  
              // A fresh random IV on every call means encrypting the same text twice gives
              // different output. The IV is not secret and travels in front of the ciphertext.
              byte[] ivBytes = new byte[KeystoreUtil.IV_SIZE];
              Util.rand(ivBytes);
              IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
              Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
              cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
  
              // PKCS5 padding makes the ciphertext a whole number of 16-byte AES blocks and always
              // adds at least one byte. A 20-byte plaintext gives 32 bytes; a 32-byte plaintext
              // gives 48.
              byte[] encryptedBytes = cipher.doFinal(plaintext.getBytes(KeystoreUtil.UTF8_CHARSET));
                
              //Combine the byte array containing the ivBytes and the encryptedBytes into one byte array
              byte[] combinedBytes = new byte[ivBytes.length + encryptedBytes.length];
              // The layout is IV first, then ciphertext. decrypt relies on this when it splits off
              // the first IV_SIZE bytes.
              System.arraycopy(ivBytes, 0, combinedBytes, 0, ivBytes.length);
              System.arraycopy(encryptedBytes, 0, combinedBytes, ivBytes.length, encryptedBytes.length);
                
              // Web-safe Base64 uses '-' and '_' in place of '+' and '/', so the result can be
              // written as one line of text.
              ciphertext = Base64Coder.encodeWebSafe(combinedBytes);                
          }
        
      } catch(NoSuchPaddingException e) {
      // Each checked cryptography exception is wrapped into SfdcGeneralSecurityException, which
      // the public methods then rewrap as SalesforceSecurityException.
      throw SfdcGeneralSecurityException.wrap(e);
    } catch(NoSuchAlgorithmException e) {
      throw SfdcGeneralSecurityException.wrap(e); 
    } catch (InvalidKeyException e) {
      throw SfdcGeneralSecurityException.wrap(e); 
    } catch (BadPaddingException e) {
      throw SfdcGeneralSecurityException.wrap(e); 
    } catch (IllegalBlockSizeException e) {
      throw SfdcGeneralSecurityException.wrap(e); 
    } catch (InvalidAlgorithmParameterException e){
      throw SfdcGeneralSecurityException.wrap(e); 
    } finally {
      if(reader != null){
          reader.close();
      }
    }
  
      return ciphertext;
    }

    
    //Decrypts ciphertext produced by encrypt, using the symmetric key-encrypting key
    //which is first decrypted with the asymmetric private key
    protected static String decrypt(String ciphertext, String asymCrypterLocation, String symCrypterLocation) throws IOException, SfdcGeneralSecurityException {
      String plaintext = null;
      BufferedReader reader = null;
      try {
    
        // It must be given the same two locations that encrypt used, because it repeats encrypt's
        // steps for finding and unwrapping the AES key.
        String formattedCrypterLocation = KeystoreUtil.formatFilePath(symCrypterLocation);
          
          //Get the path to the key 
          //the file format expects there to be only one key file
          File symKeyDir = new File(formattedCrypterLocation + "Symmetric_KEK");
          File[] dirContents= symKeyDir.listFiles();
          Preconditions.checkState(dirContents.length == 1, "Expected one key file, but found " + dirContents.length + ".");
          
          //Get the AES key
          Gson gson = new GsonBuilder().create();
          reader = new BufferedReader(new InputStreamReader(new FileInputStream(dirContents[0]), KeystoreUtil.UTF8_CHARSET));
          String line = reader.readLine();
          if(line != null) {
              String encryptedKey = gson.fromJson(line, String.class);
  
              //Decrypt the symmetric key using the asymmetric private key
              byte[] decryptedKeyBytes = decryptCrypterSymmetricKey(encryptedKey, asymCrypterLocation);
              
              SecretKeySpec keySpec = new SecretKeySpec(decryptedKeyBytes, "AES");
              
              
            //Separate the byte array containing the ivBytes from the encryptedBytes we want to decrypt. Into two different byte arrays
            byte[] combinedBytes = Base64Coder.decodeWebSafe(ciphertext);
            // With a decoded length of n, bytes 0 to IV_SIZE become the IV and bytes IV_SIZE to n
            // become the ciphertext. The arrays allocated on these two lines are replaced by the
            // copyOfRange results and only supply the split size.
            byte[] ivBytes = new byte[KeystoreUtil.IV_SIZE];
            byte[] encryptedTextBytes = new byte[combinedBytes.length - ivBytes.length];
            ivBytes = Arrays.copyOfRange(combinedBytes, 0, ivBytes.length); 
            encryptedTextBytes = Arrays.copyOfRange(combinedBytes, ivBytes.length, combinedBytes.length);
            
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            // A wrong key or damaged text usually fails the padding check here with
            // BadPaddingException. The result is decoded as UTF-8 to match how encrypt encoded it.
            plaintext = new String(cipher.doFinal(encryptedTextBytes), KeystoreUtil.UTF8_CHARSET);
         
          }
      } catch(NoSuchPaddingException e) {
          throw SfdcGeneralSecurityException.wrap(e);
        } catch(NoSuchAlgorithmException e) {
          throw SfdcGeneralSecurityException.wrap(e); 
        } catch (InvalidKeyException e) {
          throw SfdcGeneralSecurityException.wrap(e); 
        } catch (BadPaddingException e) {
          throw SfdcGeneralSecurityException.wrap(e); 
        } catch (IllegalBlockSizeException e) {
          throw SfdcGeneralSecurityException.wrap(e); 
        } catch (InvalidAlgorithmParameterException e){
          throw SfdcGeneralSecurityException.wrap(e); 
        }  catch (Base64DecodingException e) {
          // Malformed Base64 becomes SalesforceSecurityException directly, not a wrapped checked
          // exception.
          throw new SalesforceSecurityException("Error decoding string.", e);
        } finally {
          if(reader != null){
              reader.close();
          }
        } 
        return plaintext;
    }
    
    /**
     * Wraps raw AES key bytes with the RSA public key stored in Asymmetric_KEK/1 and returns the
     * result as web-safe Base64. Returns null if that file is empty.
     */
    private static String encryptCrypterSymmetricKey(byte[] keyBytes, String asymCrypterLocation) throws IOException, SfdcGeneralSecurityException {
        String encryptedKey = null;
        BufferedReader reader = null;
        try {        
            String formattedCrypterLocation = KeystoreUtil.formatFilePath(asymCrypterLocation);
            
            //Get the path to the file
            //the file format expects exactly two files: the public key and the key pair
            File asymKeyDir = new File(formattedCrypterLocation + "Asymmetric_KEK");
            File[] dirContents= asymKeyDir.listFiles();
            // The directory must hold exactly the two files that createAsymmetricKeyEncryptingKey
            // writes. The key is then opened by its file name, 1 for the public key.
            Preconditions.checkState(dirContents.length == 2, "Expected two files (public-key file & (public-private) key-pair file), but found " + dirContents.length + ".");
            
            String asymPublicKeyFile = KeystoreUtil.formatFilePath(asymKeyDir.getCanonicalPath()) + "1";

            //Get the public key from the file
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(asymPublicKeyFile), KeystoreUtil.UTF8_CHARSET));

            String line = reader.readLine();
            if(line != null){
                SfdcRsaPublicKey sfdcPublicKey = gson.fromJson(line, SfdcRsaPublicKey.class);
                // The modulus and exponent are read from the file and turned back into numbers
                // with Keyczar's Util.decodeBigInteger.
                RSAPublicKeySpec keySpec = new RSAPublicKeySpec(Util.decodeBigInteger(sfdcPublicKey.modulus), Util.decodeBigInteger(sfdcPublicKey.publicExponent));
                RSAPublicKey publicKey = (RSAPublicKey)KeyFactory.getInstance("RSA").generatePublic(keySpec);
                
                // PKCS#1 v1.5 padding limits the input to the modulus length minus 11 bytes, for
                // example 245 bytes for a 2048-bit key. That is far above an AES key's 16 to 32
                // bytes.
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                byte[] encryptedKeyBytes = cipher.doFinal(keyBytes);                
                encryptedKey = Base64Coder.encodeWebSafe(encryptedKeyBytes);
            }
        
        } catch(NoSuchPaddingException e) {
          throw SfdcGeneralSecurityException.wrap(e);
        } catch(NoSuchAlgorithmException e) {
          throw SfdcGeneralSecurityException.wrap(e); 
        } catch (InvalidKeyException e) {
          throw SfdcGeneralSecurityException.wrap(e); 
        } catch (BadPaddingException e) {
          throw SfdcGeneralSecurityException.wrap(e); 
        } catch (IllegalBlockSizeException e) {
          throw SfdcGeneralSecurityException.wrap(e); 
        } catch(Base64DecodingException e){                
            throw new SalesforceSecurityException("Error decoding string.", e);
        } catch (InvalidKeySpecException e) {
            throw SfdcGeneralSecurityException.wrap(e); 
        } finally {
          if(reader != null){
              reader.close();
          }
        } 
        return encryptedKey;
    }
    
    /**
     * Reverses encryptCrypterSymmetricKey: it rebuilds the RSA private key from file 2 and
     * recovers the raw AES key bytes. Returns null if that file is empty.
     */
    private static byte[] decryptCrypterSymmetricKey(String encryptedKey, String asymCrypterLocation) throws IOException, SfdcGeneralSecurityException {
        byte[] decryptedKey = null;
        BufferedReader reader = null;
        try {
        
            String formattedCrypterLocation = KeystoreUtil.formatFilePath(asymCrypterLocation);
            
            //Get the path to the file
            //the file format expects exactly two files: the public key and the key pair
            File asymKeyDir = new File(formattedCrypterLocation + "Asymmetric_KEK");
            File[] dirContents= asymKeyDir.listFiles();
            Preconditions.checkState(dirContents.length == 2, "Expected two files (public-key file & (public-private) key-pair file), but found " + dirContents.length + ".");
            
            String asymPrivateKeyFile = KeystoreUtil.formatFilePath(asymKeyDir.getCanonicalPath()) + "2";

            //Get the private key from the file
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(asymPrivateKeyFile), KeystoreUtil.UTF8_CHARSET));
            String line = reader.readLine();
            if(line != null){
                SfdcRsaPrivateKey sfdcPrivateKey = gson.fromJson(line, SfdcRsaPrivateKey.class);                
                // The private key file carries the modulus and public exponent in its nested
                // public key, plus the CRT values, and RSAPrivateCrtKeySpec needs all of them.
                RSAPrivateCrtKeySpec keySpec = new RSAPrivateCrtKeySpec(Util.decodeBigInteger(sfdcPrivateKey.publicKey.modulus), 
                            Util.decodeBigInteger(sfdcPrivateKey.publicKey.publicExponent),
                            Util.decodeBigInteger(sfdcPrivateKey.privateExponent),
                            Util.decodeBigInteger(sfdcPrivateKey.primeP),
                            Util.decodeBigInteger(sfdcPrivateKey.primeQ),
                            Util.decodeBigInteger(sfdcPrivateKey.primeExponentP),
                            Util.decodeBigInteger(sfdcPrivateKey.primeExponentQ),
                            Util.decodeBigInteger(sfdcPrivateKey.crtCoefficient));        
                RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey)KeyFactory.getInstance("RSA").generatePrivate(keySpec);

                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, privateKey);                
                // Base64 is undone before RSA decryption. Data not produced with the matching
                // public key fails with BadPaddingException.
                decryptedKey = cipher.doFinal(Base64Coder.decodeWebSafe(encryptedKey));
            }
            
        } catch(NoSuchPaddingException e) {
          throw SfdcGeneralSecurityException.wrap(e);
        } catch(NoSuchAlgorithmException e) {
          throw SfdcGeneralSecurityException.wrap(e); 
        } catch (InvalidKeyException e) {
          throw SfdcGeneralSecurityException.wrap(e); 
        } catch (BadPaddingException e) {
          throw SfdcGeneralSecurityException.wrap(e); 
        } catch (IllegalBlockSizeException e) {
          throw SfdcGeneralSecurityException.wrap(e); 
        }  catch (Base64DecodingException e) {
          throw new SalesforceSecurityException("Error decoding string.", e);
        }  catch (InvalidKeySpecException e) {
            throw SfdcGeneralSecurityException.wrap(e);
        } finally {
          if(reader != null){
              reader.close();
          }
        } 
        return decryptedKey;
    }
    
    /**
     * Makes a random AES key of KeystoreUtil.SYM_KEK_SIZE bits, wraps it with the RSA public key
     * found at asymCrypterLocation, and writes the wrapped form to Symmetric_KEK/1 under
     * symCrypterLocation. The two locations are the same for version-level keys and differ for
     * secrets, whose AES key sits in the alias directory.
     */
    private static List<File> createSymmetricKeyEncryptingKey(String asymCrypterLocation, String symCrypterLocation) throws IOException, SfdcGeneralSecurityException{
        BufferedWriter writer = null;
        List<File> createdFiles = new ArrayList<File>();
        try {           

            //Generate a randomized symmetric key to encrypt with and store
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(KeystoreUtil.SYM_KEK_SIZE);
            SecretKey secretKey = generator.generateKey();
            String formattedCrypterLocation = KeystoreUtil.formatFilePath(symCrypterLocation) + "Symmetric_KEK";
            File aliasSubDir = new File(formattedCrypterLocation);
            // An existing Symmetric_KEK directory is reused and its file 1 replaced, which keeps
            // the one-file rule that encrypt and decrypt check.
            aliasSubDir.mkdir();
            
            //Store the generated key into a file
            String encryptedKey = encryptCrypterSymmetricKey(secretKey.getEncoded(), asymCrypterLocation);
            // Wrapping happens before the key file is opened, so a missing or malformed RSA pair
            // fails before any key file is written.
            File keyFile = new File(formattedCrypterLocation + 
                                    File.separator + "1");
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(keyFile), KeystoreUtil.UTF8_CHARSET));
            writer.write(encryptedKey);
            createdFiles.add(keyFile);
            
        } catch(NoSuchAlgorithmException e) {
          throw SfdcGeneralSecurityException.wrap(e); 
        } finally {
          if(writer != null){
              writer.close();
          }
        }
        return createdFiles;
    }
    
    /**
     * Generates an RSA pair of KeystoreUtil.ASYM_KEK_SIZE bits and writes it as JSON to
     * Asymmetric_KEK/1 (public key) and Asymmetric_KEK/2 (private key, with the public key
     * nested). The other methods find the keys by these file names.
     */
    private static List<File> createAsymmetricKeyEncryptingKey(String crypterLocation) throws IOException, SfdcGeneralSecurityException {
        
        BufferedWriter writer = null;
        List<File> createdFiles = new ArrayList<File>();
        
        try {
            //Creates an asymmetric public-private key for encryption purposes
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(KeystoreUtil.ASYM_KEK_SIZE, new SecureRandom());
            KeyPair keyPair = generator.generateKeyPair();
            
            RSAPublicKey publicKey = (RSAPublicKey)keyPair.getPublic();
            RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey)keyPair.getPrivate();

            SfdcRsaPublicKey sfdcPublicKey = new SfdcRsaPublicKey(publicKey.getModulus(),
                                                                  publicKey.getPublicExponent(),
                                                                  null);
            // The private key object holds the public key object, so file 2 alone is enough to
            // rebuild the full CRT private key.
            SfdcRsaPrivateKey sfdcPrivateKey = new SfdcRsaPrivateKey(sfdcPublicKey,
                                                                     privateKey.getPrivateExponent(),
                                                                     privateKey.getPrimeP(),
                                                                     privateKey.getPrimeQ(),
                                                                     privateKey.getPrimeExponentP(),
                                                                     privateKey.getPrimeExponentQ(),
                                                                     privateKey.getCrtCoefficient());

            //Store the public and private keys in different files
            String formattedCrypterLocation = KeystoreUtil.formatFilePath(crypterLocation) + "Asymmetric_KEK";
            File aliasSubDir = new File(formattedCrypterLocation);
            // Calling this again on the same location replaces both files. Any Symmetric_KEK
            // wrapped with the old public key can then no longer be unwrapped.
            aliasSubDir.mkdir();
            
            File publicKeyFile = new File(formattedCrypterLocation + 
                                          File.separator + "1");
            
            File privateKeyFile = new File(formattedCrypterLocation +
                                           File.separator + "2");            

            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(publicKeyFile), KeystoreUtil.UTF8_CHARSET));
            writer.write(gson.toJson(sfdcPublicKey));
            createdFiles.add(publicKeyFile);
            // The first writer is closed before the variable is reused, because the finally block
            // closes only the writer it holds last.
            writer.close();
            
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(privateKeyFile), KeystoreUtil.UTF8_CHARSET));
            writer.write(gson.toJson(sfdcPrivateKey));
            createdFiles.add(privateKeyFile);
            
        }catch(NoSuchAlgorithmException e) {
          throw SfdcGeneralSecurityException.wrap(e); 
        } finally {
          if(writer != null){
              writer.close();
          }
        }
        return createdFiles;
    }
}
