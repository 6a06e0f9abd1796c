/*
 * Stand-in for the JCP host: a media holding key containers (folders).
 */
package ru.CryptoPro.JCP.KeyStore;

import java.io.IOException;
import java.util.Enumeration;

public interface MediaInterface {
    Enumeration enumExisting(String folder) throws IOException;

    Enumeration enumNew(String folder) throws IOException;

    String mediaUnique();

    ContainerReaderInterface open(String folder, boolean create) throws IOException;

    void unlock();
}
