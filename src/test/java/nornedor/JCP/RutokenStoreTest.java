package nornedor.JCP;

import static org.junit.Assert.*;

import java.io.IOException;
import java.security.UnrecoverableKeyException;

import org.junit.BeforeClass;
import org.junit.Test;

import nornedor.TokenTestHelper;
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
        assertEquals("Can't connect to No such reader", e.getMessage());
    }

    @Test
    public void twoContainersOpenAtOnceKeepTheirFiles() throws Exception {
        MediaInterface media = lock(TokenTestHelper.LITE_READER);
        try {
            String nameA = (String) media.enumNew("").nextElement();
            ContainerReaderInterface a = media.open(nameA, true);
            a.login(PIN);
            a.storeFile(0, new byte[]{'A'}, true);
            ContainerReaderInterface b = media.open((String) media.enumNew("").nextElement(), true);
            b.storeFile(0, new byte[]{'B'}, true);

            assertArrayEquals(new byte[]{'A'}, a.readFile(0, 0, -1));
            assertArrayEquals(new byte[]{'B'}, b.readFile(0, 0, -1));
            b.removeFolder();
            a.removeFolder();
        } finally {
            media.unlock();
        }
    }
}
