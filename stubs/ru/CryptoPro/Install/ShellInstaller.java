/*
 * Stand-in for the JCP host: the command-line installer. It creates the named package, hands
 * it the settings and calls install() for "-install" or uninstall() for "-uninstall <nickname>".
 */
package ru.CryptoPro.Install;

import java.net.URL;
import java.util.BitSet;
import java.util.Collections;
import java.util.Map;

import ru.CryptoPro.JCP.pref.ClassRegistry;

public class ShellInstaller {
    /** @return false, after printing the error, when the action fails */
    public static boolean makeActionNoEx(URL url, Map classes, String[] jars, String[] cmdLine) {
        try {
            for (Object name : classes.keySet())
                makeAction((String) name, cmdLine);
            return true;
        } catch (Exception e) {
            System.err.println("Installer: " + e);
            return false;
        }
    }

    public static boolean makeActionNoEx(URL url, String className, String[] jars, String[] cmdLine) {
        return makeActionNoEx(url, Collections.singletonMap(className, null), jars, cmdLine);
    }

    private static void makeAction(String className, String[] cmdLine) throws Exception {
        PackageInterface pkg = (PackageInterface) Class.forName(className).getDeclaredConstructor().newInstance();
        pkg.parseArgs(new String[0], cmdLine, new BitSet(), ClassRegistry::extDir);
        if (cmdLine[0].equals("-install"))
            pkg.install();
        else if (cmdLine[0].equals("-uninstall") && cmdLine.length > 1 && cmdLine[1].equals(pkg.nickname()))
            pkg.uninstall();
        else
            throw new ArgumentException("Unknown command: " + String.join(" ", cmdLine));
    }
}
