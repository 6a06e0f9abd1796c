/*
 * Installs and uninstalls the Rutoken add-on for CryptoPro JCP through the JCP shell installer.
 * main reads the command line, records in preferences whether the key store part and the OCF part
 * are wanted, and passes control to ShellInstaller.makeActionNoEx with this class name and the jar
 * list. install reads those preferences, registers the store, page and card-factory classes, and
 * copies the jars and the native library; if it does not finish, its finally block undoes the
 * steps already done. uninstall removes the registrations and files whatever the preferences say,
 * then starts a separate JVM to delete the jars. m_settings is set only in parseArgs, so parseArgs
 * must run before install or uninstall.
 */
package nornedor.JCP;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedAction;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import nornedor.reader.rtUtil;

import ru.CryptoPro.Install.ArgumentException;
import ru.CryptoPro.Install.FileTools;
import ru.CryptoPro.Install.GeneralSettingsInterface;
import ru.CryptoPro.Install.PackageInterface;
import ru.CryptoPro.Install.ShellInstaller;
import ru.CryptoPro.JCP.ControlPane.MainControlPaneConfig;
import ru.CryptoPro.JCP.JCP;
import ru.CryptoPro.JCP.KeyStore.KeyStoreConfig;
import ru.CryptoPro.JCP.KeyStore.OCF.OpenCardProperties;
import ru.CryptoPro.JCP.pref.JCPPref;

public class RutokenShellInstaller implements PackageInterface {

    /**
     * Installer settings that give the destination directory and are passed to FileTools; null
     * until parseArgs runs, so install and uninstall would fail with a NullPointerException before
     * that.
     */
    private GeneralSettingsInterface m_settings = null;

    private static final String JAR_NAME_SHORT = "nornedor.jar",
            LIB_JAR_NAME_SHORT = "rtjcard.jar";

    /**
     * Base names given to System.mapLibraryName; for example "rtjcard" becomes "rtjcard.dll" on
     * Windows and "librtjcard.so" on Linux.
     */
    public static final String LIB_NAME = "rtjcard",
            LIB_NAME_AMD64 = "rtjcardx64";

    /**
     * Jar list handed to ShellInstaller in main, in both call forms.
     */
    private static final String
            ALL_JARS_SHORT[] = new String[]
                    {
                            JAR_NAME_SHORT
                            , LIB_JAR_NAME_SHORT
                    },
            PACKAGE_NICKNAME = "nornedor";

    /**
     * STORE and OCF hold the boolean choices written by main; JCPPATH and DLLPATH hold the paths
     * recorded by install.
     */
    public static final String
            KEY_INS_RUTOKENSTORE = "KEY_INS_RUTOKENSTORE",
            KEY_INS_RUTOKENOCF = "KEY_INS_RUTOKENOCF",
            KEY_INS_RUTOKENJCPPATH = "KEY_INS_RUTOKENJCPPATH",
            KEY_INS_RUTOKENDLLPATH = "KEY_INS_RUTOKENDLLPATH";

    /**
     * Preference store that carries the choices made in main over to install and uninstall.
     */
    protected static final JCPPref pref = new JCPPref(RutokenShellInstaller.class);

    /**
     * Fallback for absent preference keys: with no flags stored by main, neither the store nor the
     * OCF part is installed.
     */
    boolean useDefault = false;

    public String depends() {
        return "Installer,JCP";
    }

    /**
     * Any value other than "64", including a missing property, selects the 32-bit library name.
     */
    public static boolean isAMD64() {
        return "64".equals(System.getProperty("sun.arch.data.model"));
    }

    /**
     * Each flag records a step that finished, so the finally block undoes only what was registered
     * or copied.
     */
    public void install() throws Exception {
        boolean ocfInstalled = false, storeInstalled = false, pageInstalled = false;
        boolean libCopied = false, done = false;
        String dllName, newDllName = null;

        try {
            File destDir = m_settings.getDestDir();

            pref.put(KEY_INS_RUTOKENJCPPATH, destDir.getCanonicalPath());

            if (pref.getBoolean(KEY_INS_RUTOKENSTORE, useDefault)) {
                pageInstalled = MainControlPaneConfig.getConfig().addClassUnchecked(
                        RutokenPage.class.getName()
                );

                storeInstalled = KeyStoreConfig.getConfig().addClassUnchecked(
                        RutokenStore.class.getName()
                );

                // Removing first makes the copy replace an older rtjcard.jar rather than leave it
                // in place.
                FileTools.removeFile(LIB_JAR_NAME_SHORT, m_settings);
                FileTools.copyFile(LIB_JAR_NAME_SHORT, m_settings);

                // The library goes two levels above the destination directory, into "bin"; for a
                // destination of ".../jre/lib/ext" this gives ".../jre/bin/rtjcard.dll" on 32-bit
                // Windows.
                newDllName = destDir.getParentFile().getParentFile().getCanonicalPath()
                        + File.separator;
                dllName = System.mapLibraryName(isAMD64() ? LIB_NAME_AMD64 : LIB_NAME);
                pref.put(KEY_INS_RUTOKENDLLPATH, newDllName + "bin");
                newDllName += "bin" + File.separator + dllName;
                // Set before the copy, so a copy that throws part-way still has its target file
                // deleted during rollback.
                libCopied = true;
                // The source is a relative path, so the library is read from the current working
                // directory.
                rtUtil.copyFile(new File(dllName), new File(newDllName));
            }

            if (pref.getBoolean(KEY_INS_RUTOKENOCF, useDefault)) {
                ocfInstalled = OpenCardProperties.addCardFactory
                        (
                                RutokenCardServiceFactory.class.getName()
                        );
            }

            FileTools.removeFile(JAR_NAME_SHORT, m_settings);
            FileTools.copyFile(JAR_NAME_SHORT, m_settings);

            // Reached only if every step above succeeded; any exception leaves done false, runs
            // the rollback, and still propagates to the caller.
            done = true;
        } finally {
            // roll back whatever was registered or copied before the failure
            if (!done) {
                if (ocfInstalled) {
                    OpenCardProperties.removeCardFactory
                            (
                                    RutokenCardServiceFactory.class.getName()
                            );
                }
                if (storeInstalled) {
                    KeyStoreConfig.getConfig().removeClass
                            (
                                    RutokenStore.class.getName()
                            );
                }
                if (pageInstalled) {
                    MainControlPaneConfig.getConfig().removeClass
                            (
                                    RutokenPage.class.getName()
                            );
                }
                // Both jars are removed during rollback even if they were never copied.
                FileTools.removeFile(JAR_NAME_SHORT, m_settings);
                FileTools.removeFile(LIB_JAR_NAME_SHORT, m_settings);

                if (libCopied && newDllName != null) {
                    File newFile = new File(newDllName);
                    if (newFile.exists()) newFile.delete();
                }
            }
        }
    }

    public String nickname() {
        return PACKAGE_NICKNAME;
    }

    public String[] options() {
        return new String[]{};
    }

    public String[] optionsAnnotation() {
        return new String[]{};
    }

    /**
     * Only the settings are kept; the argument arrays and the bit set are ignored.
     */
    public void parseArgs(String[] arg0, String[] args, BitSet arg2, GeneralSettingsInterface settings)
            throws ArgumentException {
        m_settings = settings;
    }

    // hands the given files to rtjdeleter.jar, run in a separate JVM
    public void startProcessDelete(String[] files) throws IOException {
        // A null or empty list starts no process.
        if (files == null || files.length == 0) return;

        Runtime runtime = Runtime.getRuntime();
        Properties prop = System.getProperties();
        String javaHome = prop.getProperty("java.home");
        // Uses the java launcher of the JRE running this code.
        String javaRunProg = javaHome + File.separator + "bin" + File.separator + "java";
        String newFiles[] = new String[3 + files.length];

        newFiles[0] = javaRunProg;
        newFiles[1] = "-jar";
        newFiles[2] = "rtjdeleter.jar";
        System.arraycopy(files, 0, newFiles, 3, files.length);
        // The child process is neither waited for nor has its output read, so deletion happens
        // after this method returns.
        runtime.exec(newFiles);

    }

    /**
     * Undoes all parts without reading the install choices, so it also cleans up after a partial
     * install.
     */
    public void uninstall() throws Exception {
        File destDir = m_settings.getDestDir();

        // NoClassDefFoundError is swallowed so the remaining cleanup still runs when the OCF
        // classes cannot be loaded.
        try {
            OpenCardProperties.removeCardFactory
                    (
                            RutokenCardServiceFactory.class.getName()
                    );
        } catch (NoClassDefFoundError ex) {
        }

        KeyStoreConfig.getConfig().removeClass
                (
                        RutokenStore.class.getName()
                );
        MainControlPaneConfig.getConfig().removeClass
                (
                        RutokenPage.class.getName()
                );

        // Clears the store flag so later runs do not treat the store part as selected.
        if (pref.getBoolean(KEY_INS_RUTOKENSTORE, useDefault)) {
            pref.putBoolean(KEY_INS_RUTOKENSTORE, false);
        }

        FileTools.removeFile(JAR_NAME_SHORT, m_settings);
        FileTools.removeFile(LIB_JAR_NAME_SHORT, m_settings);

        // Same path derivation as install: two levels above the destination directory, then "bin"
        // and the platform library name.
        String newDllName = destDir.getParentFile().getParentFile().getCanonicalPath()
                + File.separator + "bin"
                + File.separator;
        String dllName = System.mapLibraryName(isAMD64() ? LIB_NAME_AMD64 : LIB_NAME);
        newDllName += dllName;

        File dllFile = new File(newDllName);
        if (dllFile.isFile() && dllFile.exists()) dllFile.delete();

        // Each jar path goes to rtUtil.doEmptyAndDelete and then to startProcessDelete, which runs
        // rtjdeleter.jar in a second JVM on the same paths.
        String shredDir[] = new String[2];
        shredDir[0] = destDir.getCanonicalPath() + File.separator + LIB_JAR_NAME_SHORT;
        rtUtil.doEmptyAndDelete(shredDir[0], true);
        shredDir [1] = destDir.getCanonicalPath() + File.separator + JAR_NAME_SHORT;
        rtUtil.doEmptyAndDelete(shredDir[1], true);

        startProcessDelete(shredDir);
    }

    /**
     * Case-insensitive match; idx -1 checks every position, any other idx checks only that
     * position and gives false when it is out of range, e.g. search({"-install","-OCF"}, "-ocf",
     * 1) is true and search({"-install"}, "-ocf", 1) is false.
     */
    private static boolean
    search(String[] at, String what, int idx) {
        if (idx == -1) {
            for (int i = 0; i < at.length; i++) {
                if (at[i].equalsIgnoreCase(what))
                    return true;
            }
        } else {
            if (idx < at.length) {
                if (at[idx].equalsIgnoreCase(what))
                    return true;
            }
        }

        return false;
    }

    /**
     * The command must be in the first argument; with no arguments or a help flag, only the usage
     * text is printed.
     */
    public static void main(String args[]) {
        if (args.length == 0
                || search(args, "-h", 0)
                || search(args, "-help", 0)) {

            System.out.print
                    (
                            "\n" +
                                    "    Installer Rutoken JCP\n" +
                                    "    Important: call when JCP has been installed\n" +
                                    "\n" +
                                    "    Install:\n" +
                                    "       All - OCF + own Storage: java -jar nornedor.jar -install\n" +
                                    "       only  OCF:               java -jar nornedor.jar -install -ocf\n" +
                                    "       only  own Storage:       java -jar nornedor.jar -install -rutoken\n" +
                                "    (Remark: in Linux OS or Mac OS you must install open source library \"pcsclite\"\n" +
                                "             for use own Storage)\n" +
                                    "\n" +
                                    "    Uninstall:\n" +
                                    "       All:                     java -jar nornedor.jar -uninstall\n" +
                                    "\n" +
                                    "    Help: java -jar nornedor.jar -help\n" +
                                    "\n" +
                                    "    NOTE:\n" +
                                    "      1. For install in installation directory must be locate next files:\n" +
                                    "         1 - \"nornedor.jar\"     - main library for work (mandatory)\n" +
                                    "         2 - \"rtjcard.jar\"    - add work with own \"RutokenStore\"\n" +
                                    "         3 - \"rtjdeleter.jar\" - correct package uninstall\n" +
                                    "         4 - \"rtjcard.dll\"    - add work with own \"RutokenStore\" in Windows\n" +
                                    "         5 - \"rtjcardx64.dll\" - add work with own \"RutokenStore\" in Windows x64\n" +
                                    "         6 - \"librtjcard.so\"  - add work with own \"RutokenStore\" in Linux OS\n" +
                                    "         7 - \"librtjcardx64.so\" - add work with own \"RutokenStore\" in Linux x64 OS\n" +
                                    "         8 - \"librtjcardx64.jnilib\" - add work with own \"RutokenStore\" in Mac OS\n" +
                                    "      2) Install / uninstall commands must be called from directory with\n" +
                                    "         that files\n" +
                                    "      3) If installation failed or JCP failed, try uninstall again and\n" +
                                    "         after try install again\n" +
                                    "      4) If after installation your JCP libraries files (.jar) are located\n" +
                                    "         in folder \"....\\jre\\lib\\ext\\\", files *.dll or *.so will\n" +
                                    "         be located in folder: \"....jre\\bin\\\"\n" +
                                    ""
                    );
            return;
        }

        String[] cmdLine = null;

        if (search(args, "-i", 0) || search(args, "-install", 0)) {
            cmdLine = new String[]
                    {"-install"};

            // Options count only at positions 1 and 2; "-install" alone sets both flags, "-install
            // -ocf" sets OCF only, and "-install -x" clears both.
            if (args.length == 1
                    || search(args, "-r", 1)
                    || search(args, "-rutoken", 1)
                    || search(args, "-r", 2)
                    || search(args, "-rutoken", 2)) {
                pref.putBoolean(KEY_INS_RUTOKENSTORE, true);
            } else {
                pref.putBoolean(KEY_INS_RUTOKENSTORE, false);
            }
            if (args.length == 1
                    || search(args, "-o", 1)
                    || search(args, "-ocf", 1)
                    || search(args, "-o", 2)
                    || search(args, "-ocf", 2)) {
                pref.putBoolean(KEY_INS_RUTOKENOCF, true);
            } else {
                pref.putBoolean(KEY_INS_RUTOKENOCF, false);
            }
        } else if (search(args, "-u", 0) || search(args, "-uninstall", 0)) {
            cmdLine = new String[]
                    {"-uninstall", PACKAGE_NICKNAME};
        } else {
            // Any other first argument returns without a message and without changing preferences.
            return;
        }

        // Location of the jar or directory this class was loaded from, or null when the protection
        // domain has no code source.
        URL url = (URL) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                CodeSource codeSource = RutokenShellInstaller.class.getProtectionDomain().getCodeSource();
                if (codeSource != null) {
                    return codeSource.getLocation();
                } else {
                    return null;
                }
            }
        });

        // An exact string match on the release chooses between the two makeActionNoEx signatures.
        String JCP_DEV119_VERSION = "1.0.45";
        String versJCP = JCP.getProductRelease();

        boolean rc = false;
        // this JCP release takes the installer class names as a map
        if (versJCP.equals(JCP_DEV119_VERSION)) {
            Map m = new HashMap();
            m.put(RutokenShellInstaller.class.getName(), null);

            rc = ShellInstaller.makeActionNoEx(url, m, ALL_JARS_SHORT, cmdLine);

        } else {
            rc = ShellInstaller.makeActionNoEx
                    (
                            url,
                            RutokenShellInstaller.class.getName(),
                            ALL_JARS_SHORT,
                            cmdLine
                    );
        }

        // Failure ends the JVM with status 1; success just returns.
        if (!rc) {
            System.exit(1);
        }

    }

}
