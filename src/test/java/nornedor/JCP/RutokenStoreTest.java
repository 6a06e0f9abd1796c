/*
 * Drives the own key store end to end. lock saves the reader name in RutokenPage's preferences and
 * takes a media from a new RutokenStore, which reaches the virtual tokens through
 * nativeWinJavaReader, the JNI library and pcscd. The tests run the shared container jobs, check
 * PIN and missing-container errors, check the message for an unknown reader, and, through
 * RutokenBase directly, check a write that runs past a file's end.
 */
package nornedor.JCP;

import static org.junit.Assert.*;

import java.io.IOException;
import java.security.UnrecoverableKeyException;

import org.junit.BeforeClass;
import org.junit.Test;

import nornedor.TokenTestHelper;
import nornedor.reader.Owner;
import nornedor.readerImpl.nativeWinJavaReader;
import nornedor.token.Rutoken;
import nornedor.token.RutokenBase;
import ru.CryptoPro.JCP.KeyStore.ContainerReaderInterface;
import ru.CryptoPro.JCP.KeyStore.MediaInterface;

/** The own key store: RutokenStore's reader, nativeWinJavaReader, the JNI library and pcscd to the virtual tokens */
public class RutokenStoreTest {
    private static final char[] PIN = TokenTestHelper.PIN.toCharArray();

    @BeforeClass
    public static void startTokens() throws Exception {
        TokenTestHelper.startTokens();
    }

    private static MediaInterface lock(String reader) throws IOException {
        // The reader name has to be saved before the store is created and locked.
        RutokenPage.pref.put(RutokenPage.KEY_RUTOKEN_READERNAME, reader);
        return new RutokenStore().getContainerStore().getReader().lock();
    }

    @Test
    public void containersOnBothTokenKinds() throws Exception {
        for (String reader : new String[]{TokenTestHelper.S_READER, TokenTestHelper.LITE_READER}) {
            MediaInterface media = lock(reader);
            try {
                TokenTestHelper.containerJob(media);
            } finally {
                media.unlock();
            }
        }
    }

    @Test
    public void emptyPinIsRefusedAndMissingContainerIsNotRead() throws Exception {
        MediaInterface media = lock(TokenTestHelper.S_READER);
        try {
            // "1700" is opened without creating it, so the login with the right PIN succeeds, but
            // file 0 does not exist and both fileSize and readFile throw IOException. Before that,
            // an empty PIN is refused with UnrecoverableKeyException.
            ContainerReaderInterface container = media.open("1700", false);
            assertThrows(UnrecoverableKeyException.class, () -> container.login(new char[0]));
            container.login(PIN);
            assertThrows(IOException.class, () -> container.fileSize(0));
            assertThrows(IOException.class, () -> container.readFile(0, 0, -1));
        } finally {
            media.unlock();
        }
    }

    @Test
    public void wrongReaderNameIsNotConnected() {
        IOException e = assertThrows(IOException.class, () -> lock("No such reader"));
        // The message names the reader that could not be reached.
        assertEquals("Can't connect to No such reader", e.getMessage());
    }

    @Test
    public void containersOpenAtOnceKeepTheirFiles() throws Exception {
        MediaInterface lite = lock(TokenTestHelper.LITE_READER), s = lock(TokenTestHelper.S_READER);
        try {
            TokenTestHelper.containersOpenAtOnce(lite, s);
        } finally {
            lite.unlock();
            s.unlock();
        }
    }

    @Test
    public void writingPastTheEndAtAnOffsetKeepsTheBytesBefore() throws Exception {
        RutokenBase fs = new Rutoken();
        fs.setReader(new nativeWinJavaReader());
        // "T=0|T=1" lets the connection use either protocol.
        assertTrue(fs.connectPCSC(TokenTestHelper.LITE_READER, "T=0|T=1").isSuccess());
        try {
            fs.login(PIN, Owner.USER);
            // "1800" is the last of jcpFoldersNames, and file 1801 sits inside it.
            String folder = fs.cryptoProRootPath + "1800", file = folder + "/1801";
            fs.createFile(folder, 0, true, true);
            fs.createFile(file, 4, false, true);
            fs.writeFile(file, 0, "0123".getBytes(), 4);
            // The file was created with 4 bytes, and writing 4 bytes at offset 2 reaches byte 6.
            // The expected read of "0123" overwritten from offset 2 with "abcd" is "01abcd", so
            // the file must grow and the first two bytes must stay.
            assertTrue(fs.writeFile(file, 2, "abcd".getBytes(), 4).isSuccess());
            byte[] read = new byte[6];
            assertTrue(fs.readFile(file, 0, read, 6).isSuccess());
            assertArrayEquals("01abcd".getBytes(), read);
            // Deleting the folder also removes the file inside it, so the token is left without
            // the test's folder.
            fs.deleteFile(folder);
        } finally {
            // true makes disconnect log out first, because the login above succeeded.
            fs.disconnectPCSC(true);
        }
    }
}
