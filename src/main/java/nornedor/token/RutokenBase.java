package nornedor.token;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.LinkedList;

import nornedor.reader.IJavaReader;
import nornedor.reader.Owner;
import nornedor.reader.Response;
import nornedor.reader.rtUtil;

/**
 * <b>Class: </b>Base of the token classes: the byte orders of the token kind, the JCP folders,
 * the reader channel and the token operations that each kind writes.
 */
public abstract class RutokenBase
{
    // byte order of numbers and identifiers in commands and answers
    public ByteOrder mainTokenByteOrder;
    // byte order of the file ID (tag 0x83) in the answer of select
    public ByteOrder selectFolderIDByteOrder;
    // byte order of the file descriptor (tag 0x82)
    public ByteOrder TAG_DECSR_0x82_ByteOrder;
    // byte order of the file ID (tag 0x83) in the create command
    public ByteOrder TAG_FILE_ID_0x83_ByteOrder;
    // byte order of the file size (tag 0x80)
    public ByteOrder TAG_FILE_LEN_0x80_ByteOrder;
    // folder of the JCP containers
    public String cryptoProRootPath;
    // names of the JCP container folders, in the order new ones are taken
    public String[] jcpFoldersNames = {"1100", "1200", "1300", "1400", "1500", "1600", "1700", "1800"};

    protected IJavaReader reader;
    protected boolean isLoggedIn = false;

    // file descriptor (tag 0x82) of a folder
    protected static final short FOLDER_DESCRIPTOR = 0x0038;

    public void setReader(IJavaReader reader)
    {
        this.reader = reader;
    }

    public Response connectPCSC(String readerName, String protocol) throws Exception
    {
        return reader.ConnectPCSC(readerName, protocol, null);
    }

    /**
     * <b>Function: </b> Close the channel with the reader
     * @param logout Log out first, if logged in
     */
    public Response disconnectPCSC(boolean logout) throws Exception
    {
        if (logout && isLoggedIn)
            logout();
        return reader.DisconnectPCSC();
    }

    /**
     * <b>Function: </b> List the files under a folder
     * @param path Folder path
     * @param list Receives the names (4 hex digits; nested ones as "folder/name")
     * @param onlyFolders List folders only
     * @param level How many levels of nested folders to list too
     */
    public void getListSelectNestedRecursive(String path, LinkedList list, boolean onlyFolders, int level) throws Exception
    {
        if (!selectFile(path).isSuccess())
            throw new IOException("Can't select " + path);
        listCurrentFolder("", list, onlyFolders, level);
    }

    private void listCurrentFolder(String prefix, LinkedList list, boolean onlyFolders, int level) throws Exception
    {
        Response response = selectNext();
        while (response.isSuccess())
        {
            short id = response.getTLVShort(Response.TAG_ID_0x83, selectFolderIDByteOrder);
            boolean folder = response.getTLVShort(Response.TAG_DESCRIPTOR_0x82, TAG_DECSR_0x82_ByteOrder) == FOLDER_DESCRIPTOR;
            String name = prefix + rtUtil.toHexString(id);

            if (folder || !onlyFolders)
                list.addLast(name);
            // a selected folder becomes the current one: list it if asked, then go back
            if (folder)
            {
                if (level > 0)
                    listCurrentFolder(name + "/", list, onlyFolders, level - 1);
                if (!selectParent().isSuccess())
                    throw new IOException("Can't select parent of " + name);
            }
            response = selectNext(id);
        }
        // 0x6A82 - no more files
        if (response.getSW() != 0x6A82)
            throw new IOException("Error during list of files");
    }

    public abstract Response selectFile(String path) throws Exception;

    // selects the first file of the current folder
    protected abstract Response selectNext() throws Exception;

    // selects the file after the given one in the current folder
    protected abstract Response selectNext(short id) throws Exception;

    // selects the parent of the current folder
    protected abstract Response selectParent() throws Exception;

    public abstract Response createFile(String fileName, int fileSize, boolean dirOrFile, boolean access) throws Exception;

    public abstract Response deleteFile(String fileName) throws Exception;

    public abstract Response writeFile(String fileName, int offset, byte[] buffer, int bytesToWrite) throws Exception;

    public abstract Response readFile(String fileName, int offset, byte[] buffer, int bytesToRead) throws Exception;

    public abstract int getFreeMemory() throws Exception;

    public abstract int getSerialNumber() throws Exception;

    public abstract Response login(char[] password, Owner userRole) throws Exception;

    public abstract Response logout() throws Exception;
}
