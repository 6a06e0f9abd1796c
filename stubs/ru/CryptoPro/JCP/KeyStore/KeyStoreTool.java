/*
 * Stand-in for the JCP host: what JCP does with a key store, from the command line. It creates
 * the first key store class registered in KeyStoreConfig (or, with -ocf, takes the card service
 * of the registered OCF factories), locks its reader, runs one command and unlocks it.
 *
 *   [-ocf] list | id | create PIN FILE... | read NAME PIN NUM... | remove-file NAME PIN NUM | remove NAME PIN
 */
package ru.CryptoPro.JCP.KeyStore;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.List;

import ru.CryptoPro.JCP.KeyStore.OCF.OCFReader;
import ru.CryptoPro.JCP.pref.ClassRegistry;

public class KeyStoreTool {
    public static void main(String[] args) throws Exception {
        boolean ocf = args.length > 0 && args[0].equals("-ocf");
        int first = ocf ? 1 : 0;
        if (args.length == first) {
            System.out.println("usage: [-ocf] list | id | create PIN FILE... | read NAME PIN NUM... | remove-file NAME PIN NUM | remove NAME PIN");
            System.exit(2);
        }
        MediaInterface media = null;
        int status = 0;
        try {
            media = (ocf ? new OCFReader() : storeReader()).lock();
            run(media, args, first);
        } catch (Exception e) {
            System.out.println("error: " + e);
            status = 1;
        } finally {
            if (media != null)
                media.unlock();
        }
        System.exit(status);
    }

    private static ReaderInterface storeReader() throws Exception {
        List<String> stores = KeyStoreConfig.getConfig().classes();
        if (stores.isEmpty())
            throw new IllegalStateException("No key store is registered");
        return ((JCPKeyStore) ClassRegistry.create(stores.get(0))).getContainerStore().getReader();
    }

    private static void run(MediaInterface media, String[] args, int first) throws Exception {
        String command = args[first];
        if (command.equals("list")) {
            for (Enumeration e = media.enumExisting(""); e.hasMoreElements(); )
                System.out.println(e.nextElement());
            return;
        }
        if (command.equals("id")) {
            System.out.println(media.mediaUnique());
            return;
        }
        boolean create = command.equals("create");
        String name = create ? (String) media.enumNew("").nextElement() : args[first + 1];
        int pin = create ? first + 1 : first + 2;
        ContainerReaderInterface container = media.open(name, create);
        try {
            container.login(args[pin].toCharArray());
            if (create) {
                for (int i = pin + 1; i < args.length; i++)
                    container.storeFile(i - pin - 1, Files.readAllBytes(Paths.get(args[i])), true);
                System.out.println(name);
            } else if (command.equals("read")) {
                for (int i = pin + 1; i < args.length; i++) {
                    int num = Integer.parseInt(args[i]);
                    int size = container.fileSize(num);
                    StringBuilder hex = new StringBuilder();
                    for (byte b : container.readFile(num, 0, size))
                        hex.append(String.format("%02X", b));
                    System.out.println(num + " " + size + " " + hex);
                }
            } else if (command.equals("remove-file")) {
                container.removeFile(Integer.parseInt(args[pin + 1]));
            } else if (command.equals("remove")) {
                container.removeFolder();
            } else {
                throw new IllegalArgumentException("Unknown command " + command);
            }
        } finally {
            container.close();
        }
    }
}
