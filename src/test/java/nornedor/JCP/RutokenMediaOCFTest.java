/*
 * Registers the Rutoken card service factory with OCF, picks a reader through the opencard.reader
 * property and locks an OCFReader, which must hand back a RutokenMediaOCF. The shared container
 * jobs then run on both virtual tokens. The factory is also asked directly which service classes
 * it gives for several ATRs.
 */
package nornedor.JCP;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import nornedor.TokenTestHelper;
import opencard.core.terminal.CardID;
import ru.CryptoPro.JCP.KeyStore.MediaInterface;
import ru.CryptoPro.JCP.KeyStore.OCF.OCFReader;
import ru.CryptoPro.JCP.KeyStore.OCF.OpenCardProperties;

/** The OCF card service, handed by the registered factory, to the virtual tokens */
public class RutokenMediaOCFTest {
    @BeforeClass
    public static void startTokens() throws Exception {
        TokenTestHelper.startTokens();
    }

    private static MediaInterface lock(String reader) throws Exception {
        // Both the factory and the reader property are set on every lock, so the tests need no
        // fixed order. The property chooses which vpcd reader OCF opens.
        OpenCardProperties.addCardFactory(RutokenCardServiceFactory.class.getName());
        System.setProperty("opencard.reader", reader);
        return new OCFReader().lock();
    }

    @Test
    public void containersThroughOcfOnBothTokenKinds() throws Exception {
        for (String reader : new String[]{TokenTestHelper.S_READER, TokenTestHelper.LITE_READER}) {
            MediaInterface media = lock(reader);
            try {
                assertTrue(media instanceof RutokenMediaOCF);
                TokenTestHelper.containerJob(media);
            } finally {
                // Unlocking in finally keeps a failed job from leaving a token locked for the next
                // reader or test.
                media.unlock();
            }
        }
    }

    @Test
    public void containersOpenAtOnceThroughOcfKeepTheirFiles() throws Exception {
        MediaInterface lite = lock(TokenTestHelper.LITE_READER), s = lock(TokenTestHelper.S_READER);
        try {
            TokenTestHelper.containersOpenAtOnce(lite, s);
        } finally {
            lite.unlock();
            s.unlock();
        }
    }

    private static List classesFor(String atr) throws Exception {
        RutokenCardServiceFactory factory = new RutokenCardServiceFactory();
        // The hex ATR becomes bytes through BigInteger. Each ATR here starts with 0x3B, whose top
        // bit is clear, so toByteArray adds no leading zero byte.
        return Collections.list(factory.getClasses(factory.getCardType(new CardID(new java.math.BigInteger(atr, 16).toByteArray()), null)));
    }

    @Test
    public void factoryHandsTheServiceForRutokenAtrsOnly() throws Exception {
        List service = List.of(RutokenMediaOCF.class);
        // The first three ATRs are those of the S, LITE and ECP kinds of VirtualRutoken.
        assertEquals(service, classesFor("3B6F00FF00567275546F6B6E73302000009000"));
        assertEquals(service, classesFor("3B8B015275746F6B656E6C697465C2"));
        assertEquals(service, classesFor("3B8B015275746F6B656E20445320C1"));
        // This ATR differs from the ECP one only in its last byte (C2 instead of C1), and the
        // factory gives no service for it.
        assertEquals(List.of(), classesFor("3B8B015275746F6B656E20445320C2"));
    }
}
