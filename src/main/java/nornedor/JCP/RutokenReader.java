/*
 * Gives the key store a token medium in the reader saved by RutokenPage. lock reads that reader's
 * ATR and maps the card type to a token implementation, RutokenS or Rutoken. It attaches the
 * native reader, wraps the token in a nativeRutokenMedia and opens a PC/SC connection. Any other
 * failure than IOException is reported as an IOException.
 */
package nornedor.JCP;

import java.io.IOException;

import nornedor.reader.IJavaReader;
import nornedor.readerImpl.nativeWinJavaReader;
import nornedor.token.Rutoken;
import nornedor.token.RutokenATRs;
import nornedor.token.RutokenBase;
import nornedor.token.RutokenS;

import ru.CryptoPro.JCP.KeyStore.MediaInterface;
import ru.CryptoPro.JCP.KeyStore.ReaderInterface;

/**
 * Класс получения носителя.
 * 
 */
public class RutokenReader implements ReaderInterface {
	private IJavaReader m_reader = null;
	private RutokenBase m_fs = null;
	private nativeRutokenMedia m_media = null;

	public RutokenReader() {
		m_reader = new nativeWinJavaReader();
	}

	public void load() throws IOException {
	}

	/**
	 * Захват носителя
	 */
	public MediaInterface lock() throws IOException {
		// Reads the preference directly, so a page instance does not need to exist.
		String reader = RutokenPage.getReaderName();
		byte[] atr = null;

		try {
			atr = nativeWinJavaReader.getAtr(reader, "T=0|T=1");
		} catch (Exception ex) {
			throw new IOException("Can't connect to " + reader);
		}

		try {
			RutokenATRs.RutokenCardType rutokenType = new RutokenATRs().getTokenType(atr);
			if ( rutokenType.Value() == RutokenATRs.RutokenCardType.RUTOKEN_S )
				m_fs = new RutokenS();
			else if ( rutokenType.Value() == RutokenATRs.RutokenCardType.RUTOKEN_LITE ||
					  rutokenType.Value() == RutokenATRs.RutokenCardType.RUTOKEN_ECP )
				m_fs = new Rutoken();

			m_fs.setReader(m_reader);
			m_media = new nativeRutokenMedia(m_fs);

			// The media object is created before connecting, but it is returned only when the
			// connection succeeds.
			if (!m_fs.connectPCSC(reader, "T=0|T=1").isSuccess())
				throw new IOException("Can't connect to " + reader);

		} catch (IOException ioex) {
			throw ioex;
		} catch (Exception ex) {
			throw new IOException("Unexpected error");
		}
		return m_media;
	}
}
