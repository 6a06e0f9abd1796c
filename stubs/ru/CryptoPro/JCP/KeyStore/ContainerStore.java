/*
 * Stand-in for the JCP host: the containers of a key store, reached through its reader.
 */
package ru.CryptoPro.JCP.KeyStore;

public class ContainerStore {
    private final ReaderInterface reader;

    public ContainerStore(ReaderInterface reader) {
        this.reader = reader;
    }

    public ReaderInterface getReader() {
        return reader;
    }
}
