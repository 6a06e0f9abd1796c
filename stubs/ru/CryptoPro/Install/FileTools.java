/*
 * Stand-in for the JCP host: copies a package file from the current folder into the
 * destination folder, and removes it there.
 */
package ru.CryptoPro.Install;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileTools {
    public static void copyFile(String name, GeneralSettingsInterface settings) throws IOException {
        File dest = settings.getDestDir();
        dest.mkdirs();
        Files.copy(new File(name).toPath(), new File(dest, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static boolean removeFile(String name, GeneralSettingsInterface settings) {
        return new File(settings.getDestDir(), name).delete();
    }
}
