package nornedor;

import java.io.File;
import java.io.IOException;

import nornedor.JCP.RutokenShellInstaller;

import ru.CryptoPro.JCP.pref.JCPPref;

/**
 * <b>Class: </b>JNI binding to PC/SC (library "rtjcard" / "rtjcardx64").
 * Each call does the PC/SC call it is named after; a call that returns no status
 * throws <code>IOException</code> when PC/SC reports an error.
 */
public class nativeAPI
{
	/**
	 * <b>Function: </b> Load the native library from the folder the installer put it in
	 * (<code>KEY_INS_RUTOKENDLLPATH</code>), else from <code>java.library.path</code>
	 */
	public static void loadLibrary()
	{
		String name = RutokenShellInstaller.isAMD64() ? RutokenShellInstaller.LIB_NAME_AMD64 : RutokenShellInstaller.LIB_NAME;
		String dir = new JCPPref(RutokenShellInstaller.class).get(RutokenShellInstaller.KEY_INS_RUTOKENDLLPATH, null);
		File lib = new File(dir == null ? "" : dir, System.mapLibraryName(name));

		if (dir != null && lib.isFile())
			System.load(lib.getAbsolutePath());
		else
			System.loadLibrary(name);
	}

	public static native void SCardEstablishContext(int dwScope, int pvReserved1, int pvReserved2, long[] phContext) throws IOException;

	public static native void SCardReleaseContext(long hContext) throws IOException;

	/** @return ATR of the connected card */
	public static native byte[] SCardConnect(long hContext, char[] szReader, int dwShareMode, int dwPreferredProtocols,
			long[] phCard, int[] pdwActiveProtocol) throws IOException;

	public static native void SCardDisconnect(long hCard, int dwDisposition) throws IOException;

	public static native void SCardBeginTransaction(long hCard) throws IOException;

	public static native void SCardEndTransaction(long hCard, int dwDisposition) throws IOException;

	/** Puts the protocol control information of the protocol into <code>pioPci[0]</code> */
	public static native void getSCARDIOREQUEST(int dwProtocol, long[] pioPci);

	public static native void SCardTransmit(long hCard, long pioSendPci, byte[] pbSendBuffer, int cbSendLength,
			long[] pioRecvPci, byte[] pbRecvBuffer, int[] pcbRecvLength) throws IOException;

	/** @return PC/SC status (0 - success, 0x80100008 - buffer too small, size in <code>pcchReaders[0]</code>) */
	public static native int SCardListReaders(long hContext, char[] mszGroups, char[] mszReaders, int[] pcchReaders);
}
