/*
 * Stand-in for the JCP host: the reader of a key store, which hands out its media.
 */
package ru.CryptoPro.JCP.KeyStore;

import java.io.IOException;

public interface ReaderInterface {
    MediaInterface lock() throws IOException;
}
