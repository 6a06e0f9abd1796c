package nornedor.JCP;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * <b>Class: </b>Folder enumeration
 */
public class RutokenFolderEnumeration implements Enumeration
{
    private String folders;

    /**
     * <b>Constructor: </b> Initialize operational attribute
     * @param str Containers names separated by "/" (<code>null</code> if there are none),
     * 	in KS (JCP) format
     */
    public RutokenFolderEnumeration(String str)
    {
        folders = str;
    }

    /*
     * Has next element in enumeration(non-Javadoc)
     * @see java.util.Enumeration#hasMoreElements()
     */
    public boolean hasMoreElements()
    {
        return folders != null;
    }

    /*
     * Return string from enumeration (containers names)(non-Javadoc)
     * @see java.util.Enumeration#nextElement()
     */
    public Object nextElement() throws NoSuchElementException
    {
        if(folders == null) throw new NoSuchElementException();
        String str = null;

        int index;
        if((index = folders.indexOf("/")) == -1)
        {
        	str = folders;
        	folders = null;
        }
        else
        {
        	str = folders.substring(0, index);
        	folders = folders.substring(index + "/".length());
        }

        return str;
    }
}
