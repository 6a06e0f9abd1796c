/*
 * Stand-in for the JCP host: the installer's settings handed to a package.
 */
package ru.CryptoPro.Install;

import java.io.File;

public interface GeneralSettingsInterface {
    /** The folder the package's jars go to: lib/ext of the JRE */
    File getDestDir();
}
