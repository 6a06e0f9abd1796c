/*
 * Starts two virtual tokens once per JVM, each on a daemon thread that connects to its own vpcd
 * port, and waits until pcscd shows a card in each reader. It then offers two jobs that the media
 * tests run. containerJob expects an empty token and leaves it empty. containersOpenAtOnce checks
 * that containers on two tokens, and two containers on one token, keep separate files.
 */
package nornedor;

import static org.junit.Assert.*;

import java.io.IOException;
import java.security.UnrecoverableKeyException;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.smartcardio.TerminalFactory;

import device.VirtualRutoken;
import ru.CryptoPro.JCP.KeyStore.ContainerReaderInterface;
import ru.CryptoPro.JCP.KeyStore.MediaInterface;

/** The two virtual tokens in pcscd's vpcd readers, and the container job run on a media */
public class TokenTestHelper {
    /**
     * Each reader name is paired with a port and a serial in startTokens, and both tokens check
     * this PIN.
     */
    public static final String S_READER = "Virtual PCD 00 00", LITE_READER = "Virtual PCD 00 01", PIN = "12345678";
    private static boolean started;

    /**
     * The started flag, guarded by synchronized, starts the tokens only once even when several
     * test classes call this method.
     */
    public static synchronized void startTokens() throws Exception {
        if (started)
            return;
        startToken(VirtualRutoken.Kind.S, 35963, S_READER, 0x10000011);
        startToken(VirtualRutoken.Kind.LITE, 35964, LITE_READER, 0x20000011);
        started = true;
    }

    private static void startToken(VirtualRutoken.Kind kind, int port, String reader, int serial) throws Exception {
        Thread thread = new Thread(new VirtualRutoken(kind, port, PIN, serial));
        // Daemon threads keep the tokens' connections from holding the JVM open after the tests.
        thread.setDaemon(true);
        thread.start();
        // Waits up to 20 seconds for pcscd to see the card, and fails with the reader's name
        // otherwise.
        assertTrue(reader + " holds no card", TerminalFactory.getDefault().terminals().getTerminal(reader).waitForCardPresent(20000));
    }

    /** Lists, creates a container with two files, reads them back, removes them */
    public static void containerJob(MediaInterface media) throws Exception {
        byte[] first = new byte[300], second = "second file".getBytes();
        // The fixed seed gives the same 300 bytes on every run. 300 bytes is more than one short
        // APDU can carry (at most 255 data bytes), so storing and reading this file take several
        // commands.
        new Random(1).nextBytes(first);
        // The job needs a token that holds no container.
        assertFalse(media.enumExisting("").hasMoreElements());
        // The first name offered by enumNew becomes the new container.
        String name = (String) media.enumNew("").nextElement();

        ContainerReaderInterface created = media.open(name, true);
        assertTrue(created.login(PIN.toCharArray()));
        created.storeFile(0, first, true);
        created.storeFile(1, second, true);
        // A third file number is refused with IOException.
        assertThrows(IOException.class, () -> created.storeFile(2, new byte[0], true));
        created.close();
        assertEquals(List.of(name), Collections.list(media.enumExisting("")));

        ContainerReaderInterface container = media.open(name, false);
        // A wrong PIN throws UnrecoverableKeyException, and the right PIN after it still logs in.
        assertThrows(UnrecoverableKeyException.class, () -> container.login("87654321".toCharArray()));
        container.login(PIN.toCharArray());
        assertEquals(first.length, container.fileSize(0));
        assertArrayEquals(first, container.readFile(0, 0, first.length));
        // A length of -1 reads the whole file.
        assertArrayEquals(second, container.readFile(1, 0, -1));
        container.removeFile(1);
        assertThrows(IOException.class, () -> container.readFile(1, 0, -1));
        container.removeFolder();
        assertFalse(media.enumExisting("").hasMoreElements());
    }

    /** Two containers open at once on the LITE token and one of the same name on the S token keep their own files */
    public static void containersOpenAtOnce(MediaInterface lite, MediaInterface s) throws Exception {
        // mediaUnique is the token's serial as 8 hex digits, so 0x20000011 gives "20000011".
        assertEquals("20000011", lite.mediaUnique());
        assertEquals("10000011", s.mediaUnique());
        String nameA = (String) lite.enumNew("").nextElement();
        ContainerReaderInterface a = lite.open(nameA, true);
        a.login(PIN.toCharArray());
        a.storeFile(0, new byte[]{'A'}, true);
        // With A created, enumNew now offers a different name. B stores its file without its own
        // login, relying on the login A made on the same token.
        ContainerReaderInterface b = lite.open((String) lite.enumNew("").nextElement(), true);
        b.storeFile(0, new byte[]{'B'}, true);
        // C reuses A's name on the other token, so equal names on different tokens must not mix
        // their files.
        ContainerReaderInterface c = s.open(nameA, true);
        c.login(PIN.toCharArray());
        c.storeFile(0, new byte[]{'C'}, true);

        assertArrayEquals(new byte[]{'A'}, a.readFile(0, 0, -1));
        assertArrayEquals(new byte[]{'B'}, b.readFile(0, 0, -1));
        assertArrayEquals(new byte[]{'C'}, c.readFile(0, 0, -1));
        c.removeFolder();
        b.removeFolder();
        a.removeFolder();
    }
}
