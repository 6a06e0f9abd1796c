/*
 * Stand-in for the JCP host: a package that the installer installs or uninstalls.
 */
package ru.CryptoPro.Install;

import java.util.BitSet;

public interface PackageInterface {
    String nickname();

    void parseArgs(String[] options, String[] args, BitSet used, GeneralSettingsInterface settings) throws ArgumentException;

    void install() throws Exception;

    void uninstall() throws Exception;
}
