/*
 * Runs the installer's main class in a separate JVM inside a temporary copy of the built install
 * folder and checks what it registered and copied into a temporary JRE folder. setUp copies
 * target/install and clears the page, store and factory registrations, so each test starts with
 * none of them. java() starts a process that shares the test's preferences root and asserts its
 * exit code. assertInstalled starts one more JVM that runs this class's main, so the registrations
 * are read the way a fresh process sees them, and then checks the files under the temporary JRE.
 * The tests cover help, full and partial install, uninstall, rollback after a missing library, and
 * the deleter jar.
 */
package nornedor;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nornedor.JCP.RutokenShellInstaller;
import ru.CryptoPro.JCP.ControlPane.MainControlPaneConfig;
import ru.CryptoPro.JCP.KeyStore.KeyStoreConfig;
import ru.CryptoPro.JCP.KeyStore.OCF.OpenCardProperties;
import ru.CryptoPro.JCP.pref.JCPPref;

/** The installer jobs, run as "java ... nornedor.Main" in a copy of the install folder */
public class InstallerTest {
    /**
     * System.mapLibraryName adds the platform's prefix and suffix to the 32- or 64-bit library
     * name, giving the file the installer copies into jre/bin.
     */
    private static final String PAGE = "nornedor.JCP.RutokenPage", STORE = "nornedor.JCP.RutokenStore",
            FACTORY = "nornedor.JCP.RutokenCardServiceFactory", LIB = System.mapLibraryName(RutokenShellInstaller.isAMD64() ? RutokenShellInstaller.LIB_NAME_AMD64 : RutokenShellInstaller.LIB_NAME);

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File install, jre, ext;

    @Before
    public void setUp() throws Exception {
        install = temp.newFolder("install");
        // target/install must already exist. Otherwise listFiles gives null and setUp fails with a
        // NullPointerException.
        for (File file : new File("target/install").listFiles())
            Files.copy(file.toPath(), new File(install, file.getName()).toPath());
        jre = temp.newFolder("jre");
        ext = new File(jre, "lib/ext");
        new File(jre, "bin").mkdir();
        // Registrations left by an earlier test would make the asserts in assertInstalled pass or
        // fail for the wrong reason, so all three are removed before each run.
        MainControlPaneConfig.getConfig().removeClass(PAGE);
        KeyStoreConfig.getConfig().removeClass(STORE);
        OpenCardProperties.removeCardFactory(FACTORY);
    }

    private String java(int exitCode, String classPath, String... args) throws Exception {
        // The child gets the same preferences root as this JVM, so both read and write the same
        // registrations. jcp.jre makes the installer copy into the temporary JRE, which is where
        // assertInstalled looks.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Djcp.jre=" + jre, "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"), "-cp", classPath));
        command.addAll(Arrays.asList(args));
        // Standard error is merged into the output, and the output is read to its end before
        // waitFor, so the child cannot block on a full pipe. The captured text is the assert
        // message, so a wrong exit code shows what the child printed.
        Process process = new ProcessBuilder(command).directory(install).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, exitCode, process.waitFor());
        return output;
    }

    private String run(int exitCode, String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "nornedor.Main";
        System.arraycopy(args, 0, command, 1, args.length);
        // The installer runs from the copied folder, using its nornedor.jar plus target/stubs.jar
        // from the project.
        return java(exitCode, "nornedor.jar" + File.pathSeparator + new File("target/stubs.jar").getAbsolutePath(), command);
    }

    /** Prints the registered classes and the library folder, as the next run of the host reads them */
    public static void main(String[] args) {
        // The library folder is printed last, which lets installAll check it with endsWith.
        System.out.print(MainControlPaneConfig.getConfig().classes() + " " + KeyStoreConfig.getConfig().classes() + " "
                + OpenCardProperties.getCardFactories() + " "
                + new JCPPref(RutokenShellInstaller.class).get(RutokenShellInstaller.KEY_INS_RUTOKENDLLPATH, null));
    }

    private String assertInstalled(boolean store, boolean ocf) throws Exception {
        // These classpaths let the main method above run in a fresh JVM.
        String registered = java(0, new File("target/classes").getAbsolutePath() + File.pathSeparator
                + new File("target/test-classes").getAbsolutePath(), "nornedor.InstallerTest");
        assertEquals(registered, store, registered.contains(PAGE));
        assertEquals(registered, store, registered.contains(STORE));
        assertEquals(registered, ocf, registered.contains(FACTORY));
        // nornedor.jar is copied when either part is installed, but rtjcard.jar and the native
        // library are copied only with the own store. For example, after "-install -ocf" only the
        // factory is registered, nornedor.jar is present, and neither of the other two files
        // exists.
        assertEquals(store || ocf, new File(ext, "nornedor.jar").isFile());
        assertEquals(store, new File(ext, "rtjcard.jar").isFile());
        assertEquals(store, new File(jre, "bin/" + LIB).isFile());
        return registered;
    }

    @Test
    public void helpPrintsUsage() throws Exception {
        assertEquals(Main.m_help, run(0, "-help"));
        assertEquals(Main.m_help, run(0));
    }

    @Test
    public void installAll() throws Exception {
        run(0, "-install");
        // A full install records the canonical path of the temporary jre/bin as the library
        // folder.
        assertTrue(assertInstalled(true, true).endsWith(" " + new File(jre, "bin").getCanonicalPath()));
    }

    @Test
    public void installOcfOnly() throws Exception {
        run(0, "-install", "-ocf");
        assertInstalled(false, true);
    }

    @Test
    public void installOwnStoreOnly() throws Exception {
        run(0, "-install", "-rutoken");
        assertInstalled(true, false);
    }

    @Test
    public void uninstallRemovesAll() throws Exception {
        run(0, "-install");
        run(0, "-uninstall");
        assertInstalled(false, false);
    }

    @Test
    public void deleterDeletesTheGivenFiles() throws Exception {
        File file = temp.newFile();
        // The second path names no file, so isFile is false and the deleter skips it. The deleter
        // then leaves its retry loop at once with exit code 0.
        java(0, "rtjdeleter.jar", "-jar", "rtjdeleter.jar", file.getPath(), new File(jre, "missing").getPath());
        assertFalse(file.exists());
    }

    @Test
    public void failedInstallRollsBack() throws Exception {
        // Without the native library the install must fail with exit code 1 and name the library
        // in its output. assertInstalled(false, false) then shows that nothing stays registered or
        // copied.
        new File(install, LIB).delete();
        assertTrue(run(1, "-install").contains(LIB));
        assertInstalled(false, false);
    }
}
