package com.salesforce.keystore.impl;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.keyczar.exceptions.KeyczarException;
import org.keyczar.i18n.Messages;
import org.keyczar.interfaces.KeyczarReader;

/**
 * Reads keyczar key and metadata files from a directory.
 */
public class CustomKeyczarFileReader implements KeyczarReader {

    private String location;

    /**
     * Creates a reader that reads from the specified location.
     *
     * @param fileLocation String representation of the directory
     */
    public CustomKeyczarFileReader(String fileLocation) {
        // File names are built by plain string appending, for example version 3 reads location +
        // "3". This path must therefore end exactly where a file name begins.
        location = KeystoreUtil.formatFilePath(fileLocation);
    }

    @Override
    public String getKey(int version) throws KeyczarException {
        return readFile(location + version);
    }

    @Override
    public String getKey() throws KeyczarException {
        // Parses the metadata to find the primary version, then reads that key file. Throws
        // NoPrimaryKeyException when no version is PRIMARY.
        CustomKeyMetadata metadata = CustomKeyMetadata.readMetadata(getMetadata());
        return getKey(metadata.getPrimaryVersion().getVersionNumber());
    }

    @Override
    public String getMetadata() throws KeyczarException {
        return readFile(location + "meta");
    }

    /**
     * Reads the first line of the given file as UTF-8.
     *
     * @throws KeyczarException (Wrapping an IOException)
     */
    private String readFile(String filename) throws KeyczarException {
        BufferedReader in = null;
        String fileContents = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(filename), KeystoreUtil.UTF8_CHARSET));
            // Only the first line is returned and the rest of the file is ignored. An empty file
            // yields null.
            fileContents = in.readLine();
        } catch (IOException e) {
            throw new KeyczarException(Messages.getString("KeyczarFileReader.FileError", filename), e);
        } finally {
            // A close failure is also reported as KeyczarException. If reading had already failed,
            // this new exception replaces the earlier one.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                throw new KeyczarException(Messages.getString("KeyczarFileReader.FileError", filename), e);
            }
        }
        return fileContents;
    }
}
