package nornedor;

import java.io.File;

/**
 * <b>Class: </b>Start class of "rtjdeleter.jar": deletes the files it is given, once the
 * process that started it has let them go
 */
public class Deleter
{
	public static void main(String[] args) throws InterruptedException
	{
		for (int tries = 0; tries < 20; tries++)
		{
			boolean left = false;
			for (int i = 0; i < args.length; i++)
			{
				File file = new File(args[i]);
				if (file.isFile() && !file.delete())
					left = true;
			}
			if (!left)
				return;
			Thread.sleep(500);
		}
		System.exit(1);
	}
}
