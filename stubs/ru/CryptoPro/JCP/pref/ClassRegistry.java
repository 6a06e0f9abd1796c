/*
 * Stand-in for the JCP host: a list of registered class names, kept with JCPPref, and the
 * loading of those classes from the jars in the JRE's lib/ext folder. The JRE folder is the
 * setting "jcp.jre" (a system property), by default java.home.
 */
package ru.CryptoPro.JCP.pref;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ClassRegistry {
    private static final String KEY = "classes";
    private static ClassLoader extLoader;
    private final JCPPref pref;

    protected ClassRegistry(Class owner) {
        pref = new JCPPref(owner);
    }

    /** The JRE's lib/ext: where the installer puts the jars and the hosts load them from */
    public static File extDir() {
        return new File(System.getProperty("jcp.jre", System.getProperty("java.home")), "lib" + File.separator + "ext");
    }

    public List<String> classes() {
        String value = pref.get(KEY, "");
        return new ArrayList<>(value.isEmpty() ? List.of() : Arrays.asList(value.split(";")));
    }

    /** @return true when the class was added, false when it was registered already */
    public boolean addClassUnchecked(String name) {
        List<String> list = classes();
        if (list.contains(name))
            return false;
        list.add(name);
        pref.put(KEY, String.join(";", list));
        return true;
    }

    public void removeClass(String name) {
        List<String> list = classes();
        list.remove(name);
        pref.put(KEY, String.join(";", list));
    }

    /** Creates the registered class, loaded from the jars of lib/ext */
    public static synchronized Object create(String name) throws Exception {
        if (extLoader == null) {
            File[] jars = extDir().listFiles((dir, file) -> file.endsWith(".jar"));
            List<URL> urls = new ArrayList<>();
            for (File jar : jars == null ? new File[0] : jars)
                urls.add(jar.toURI().toURL());
            extLoader = new URLClassLoader(urls.toArray(new URL[0]), ClassRegistry.class.getClassLoader());
        }
        return Class.forName(name, true, extLoader).getDeclaredConstructor().newInstance();
    }
}
