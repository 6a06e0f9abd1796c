/*
 * Stand-in for the JCP host: a wrong installer argument.
 */
package ru.CryptoPro.Install;

public class ArgumentException extends Exception {
    public ArgumentException(String message) {
        super(message);
    }
}
