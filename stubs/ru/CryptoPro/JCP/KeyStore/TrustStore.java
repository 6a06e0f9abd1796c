/*
 * Stand-in for the JCP host: the trusted certificates of a key store (none kept here).
 */
package ru.CryptoPro.JCP.KeyStore;

public class TrustStore {
}
