/*
 * Prints the usage text and exits when there are no arguments or the first argument is "-h" or
 * "-help". Otherwise it passes every argument unchanged to the installer's main and then exits.
 * The search helper compares strings case-insensitively, either at one index or across the whole
 * array.
 */
package nornedor;

import nornedor.JCP.RutokenShellInstaller;

public class Main
{
	public final static String m_help = "\n" +
	"    Installer Rutoken JCP\n" +
	"    Important: call when JCP has been installed\n\n" +
	"    Install:\n" +
	"       All - OCF + own Storage: java -jar nornedor.jar -install\n" +
	"       only  OCF:               java -jar nornedor.jar -install -ocf\n" +
	"       only  own Storage:       java -jar nornedor.jar -install -rutoken\n" +
	"    (Remark: in Linux OS or Mac OS you must install open source library \"pcsclite\"\n" +
	"             for use own Storage)\n\n" +
	"    Uninstall:\n" +
	"       All:                     java -jar nornedor.jar -uninstall\n\n" +
	"    Help: java -jar nornedor.jar -help\n\n" +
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
    "         be located in folder: \"....jre\\bin\\\"\n";

	/**
	 * <b>Function: </b> Search string in array string (by index)
	 * @param a Array string
	 * @param key String for search
	 * @param index Index in array or <code>-1</code> if need search in whole array
	 * @return Result of search
	 * @remark Static method
	 */
	private static boolean search(String a[], String key, int index)
	{
		// An index of -1 scans the whole array, and the first case-insensitive match returns true.
		if(index == -1)
		{
			for(int i=0; i<a.length; i++)
				if(a[i].equalsIgnoreCase(key)) return true;
		}
		else
		{
			// The bounds check makes an index past the end return false rather than throw. For
			// example, index 0 on {"-HELP"} matches because case is ignored.
			if(index < a.length && a[index].equalsIgnoreCase(key)) return true;
		}

		return false;
	}

	public static void main(String[] args)
    {
		// Help flags count only in first position, so "-install -help" goes to the installer
		// rather than printing help. The empty check runs first and short-circuits.
		if(args.length == 0 || search(args, "-h", 0) || search(args, "-help", 0))
		{
			System.out.print(m_help);
			System.exit(0);
			return;
		}

		RutokenShellInstaller.main(args);
		// Status 0 is returned once the installer's main returns, and the exit ends the JVM even
		// if other non-daemon threads are still running.
		System.exit(0);
    }
}
