/*
 * Stand-in for the JCP host: a key store made of a container store and a trust store.
 */
package ru.CryptoPro.JCP.KeyStore;

public class JCPKeyStore {
    private final ContainerStore containers;

    public JCPKeyStore(ContainerStore containers, TrustStore trust, String name) {
        this.containers = containers;
    }

    public ContainerStore getContainerStore() {
        return containers;
    }
}
