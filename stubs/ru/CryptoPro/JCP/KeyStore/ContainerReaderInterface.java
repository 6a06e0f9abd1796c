/*
 * Stand-in for the JCP host: the files of one key container, numbered from 0.
 */
package ru.CryptoPro.JCP.KeyStore;

import java.io.IOException;
import java.security.UnrecoverableKeyException;

public interface ContainerReaderInterface {
    boolean login(char[] password) throws IOException, UnrecoverableKeyException;

    int fileSize(int num) throws IOException;

    byte[] readFile(int num, int offset, int size) throws IOException;

    void storeFile(int num, byte[] data, boolean protect) throws IOException;

    void removeFile(int num) throws IOException;

    void removeFolder() throws IOException;

    void close();
}
