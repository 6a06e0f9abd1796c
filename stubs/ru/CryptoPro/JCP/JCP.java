/*
 * Stand-in for the JCP host: the product release.
 */
package ru.CryptoPro.JCP;

public class JCP {
    public static String getProductRelease() {
        return "2.0.0";
    }
}
