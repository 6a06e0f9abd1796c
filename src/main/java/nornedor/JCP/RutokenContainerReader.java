package nornedor.JCP;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.UnrecoverableKeyException;
import java.util.Date;

import nornedor.reader.Owner;
import nornedor.reader.Response;
import nornedor.reader.rtUtil;
import nornedor.token.RutokenBase;

import ru.CryptoPro.JCP.KeyStore.ContainerReaderInterface;
import ru.CryptoPro.JCP.KeyStore.MediaInterface;

/**
 * <b>Class: </b>Container reader
 * @remark Final class
 */
public final class RutokenContainerReader implements ContainerReaderInterface
{
	private MediaInterface m_media;
	protected String m_folderShort;
	protected String m_folderRoot;
    protected boolean m_folderOpened;
    protected boolean m_folderCreateRequestExist;
    protected boolean m_login;
    private RutokenBase m_fs = null;

    /**
     * <b>Constructor: </b> Initialize operational attribute
     * @param fs Specific class work with token
     * @param media Media
     * @param folderRoot Root folder
     */
    public RutokenContainerReader(RutokenBase fs, MediaInterface media, String folderRoot)
    {
        m_media = media;
        m_folderOpened = false;
        m_folderCreateRequestExist = false;
        m_folderShort = null;
        m_folderRoot = folderRoot;
        m_login = false;
        setReader(fs);
    }

    /**
     * <b>Function: </b> Create requested folder
     * @throws IOException If error occur
     * @throws Exception If internal error occur
     */
    private void createRequestedFolder() throws IOException, Exception
    {
        Response res = null;
    	if (!m_folderOpened || !m_folderCreateRequestExist) return;
        try
        {
        	String filePath = m_folderRoot + m_folderShort;
        	res = m_fs.createFile(filePath, 0, true, true);
            m_folderCreateRequestExist = false;
            // error creating folder (0x6A89 - already exists)
            if (!res.isSuccess() && res.getSW() != 0x6A89)
            {
                m_folderOpened = false;
                if(res.getSW() == 0x6982)
                	throw new IOException("Access deny");
            	throw new IOException("Unexpected Error");
            }
        }
        finally
        {	// clear all response object
            if (res != null) res.clear();
        }
    }

    /**
     * <b>Function: </b> Convert file names.
     * For interconnect with KS function. Regard order file in
     * container.
     * @param folder Name folder in container (root folder for token)
     * @param fileNum Number of file
     * @return Converted file number
     * @throws Exception If error occur
     */
    private short convertFileNum(String folder, int fileNum) throws Exception
    {
        return (short) (Short.parseShort(rtUtil.checkPath(folder), 16) +
        		(fileNum + 1));
    }

	protected synchronized void setReader(RutokenBase fs) {m_fs = fs;}
	protected synchronized void setMedia(MediaInterface media) {m_media = media;}

    /*
	 * Close folder in container
	 * (non-Javadoc)
	 * @see ru.CryptoPro.JCP.KeyStore.ContainerReaderInterface#close()
	 */
    public void close()
    {
        try
        {
            m_folderOpened = false;
            m_folderCreateRequestExist = false;
            if(m_login)
            {
            	m_login = false;
            	m_fs.logout();
            }
        }
        catch(Exception exception) {}
    }

    /*
     * Return file size(non-Javadoc)
     * @see ru.CryptoPro.JCP.KeyStore.ContainerReaderInterface#fileSize(int)
     */
    public int fileSize(int fileNum) throws IOException
    {
    	Response res = null;

        try
        {
        	String fileName = rtUtil.toHexString(convertFileNum(m_folderShort, fileNum));
            String filePath = m_folderRoot + m_folderShort + "/" + fileName;
            res = m_fs.selectFile(filePath);
            if(!res.isSuccess()) throw new IOException("Error file size");
            return res.getTLVShort(Response.TAG_FILEBODYSIZE_0x80, m_fs.TAG_FILE_LEN_0x80_ByteOrder);
        }
        catch(IOException ioexception) { throw ioexception; }
    	catch(Exception e) { throw new IOException("Unexpected error"); }
    	finally {if(res != null) res.clear();}
    }

    /*
     * Return folder name(non-Javadoc)
     * @see ru.CryptoPro.JCP.KeyStore.ContainerReaderInterface#folder()
     */
    public String folder()
    {
        return m_folderShort;
    }

    /*
     * Creation date is not supported(non-Javadoc)
     * @see ru.CryptoPro.JCP.KeyStore.ContainerReaderInterface#getCreationDate()
     */
    public Date getCreationDate() throws IOException
    {
        return null;
    }

    /*
     * Return media information(non-Javadoc)
     * @see ru.CryptoPro.JCP.KeyStore.ContainerReaderInterface#getMedia()
     */
    public MediaInterface getMedia()
    {
        return m_media;
    }

    /*
     * Login in token(non-Javadoc)
     * @see ru.CryptoPro.JCP.KeyStore.ContainerReaderInterface#login(char[])
     */
    public boolean login(char[] password) throws IOException,
    															UnrecoverableKeyException
    {
    	if (password == null || password.length == 0)
            throw new UnrecoverableKeyException("Invalid password");

        try
        {
        	Response res = m_fs.login(password, Owner.USER);
            if(!res.isSuccess())
            {
                if ((res.getSW() & (~0xFF)) == 0x6300)
                    throw new UnrecoverableKeyException("Invalid password");
                throw new UnrecoverableKeyException("Invalid password");
            }

            // login successful
            m_login = true;
            return true;
        }
        catch(UnrecoverableKeyException exception) {throw exception;}
        catch(Exception exception) {throw new IOException("Unexpected error");}
    }

    /*
     * Read file(non-Javadoc)
     * @see ru.CryptoPro.JCP.KeyStore.ContainerReaderInterface#readFile(int, int, int)
     */
    public byte[] readFile(int fileNum, int fileOffset, int fileSize) throws IOException
    {
    	Response res = null;

        try
        {
        	byte[] buffRead = null;
        	String fileName = rtUtil.toHexString(convertFileNum(m_folderShort, fileNum));
            String filePath = m_folderRoot + m_folderShort + "/" + fileName;

            // If file size is not explicitly specified
            if (fileSize == -1)
            {
            	res = m_fs.selectFile(filePath);
                if(!res.isSuccess())
                	throw new IOException("Error during get file size");
                fileSize = res.getTLVShort(Response.TAG_FILEBODYSIZE_0x80, m_fs.TAG_FILE_LEN_0x80_ByteOrder);
            	res.clear();
            }
            buffRead = new byte[fileSize];

            res = m_fs.readFile(filePath, fileOffset, buffRead, fileSize);
            if(res.isSuccess()) return buffRead;

            // check error (0x6A82 - file not found)
            if(res.getSW() == 0x6A82)
            	throw new FileNotFoundException();
            throw new IOException("Error during read file");
        }
        // just already generate exception
        catch (IOException e) { throw e; }
    	catch(Exception e) { throw new IOException("Unexpected error"); }
    	finally { if(res != null) res.clear(); }
    }
    /*
     * Delete file(non-Javadoc)
     * @see ru.CryptoPro.JCP.KeyStore.ContainerReaderInterface#removeFile(int)
     */
    public void removeFile(int fileNum) throws IOException
    {
        try
		{
        	String fileName = rtUtil.toHexString(convertFileNum(m_folderShort, fileNum));
            String filePath = m_folderRoot + m_folderShort + "/" + fileName;
            Response res = m_fs.deleteFile(filePath);
            if (res.isSuccess() || (res.getSW() == 0x6A82))
            	return;
            throw new IOException("Error during deleting file");
		}
		catch (IOException e) {throw e;}
		catch (Exception e) {throw new IOException("Unexpected error");}
    }

    /*
     * Delete folder(non-Javadoc)
     * @see ru.CryptoPro.JCP.KeyStore.ContainerReaderInterface#removeFolder()
     */
	public void removeFolder() throws IOException
	{
		try
		{
        	String filePath = m_folderRoot + m_folderShort;
            Response res = m_fs.deleteFile(filePath);
            if (res.isSuccess() || res.getSW() == 0x6A82 || res.getSW() == 0x6982)
            	return;
            // other error exception
            throw new IOException("Error during deleting folder");
		}
		catch (IOException e) {throw e;}
		catch (Exception e) {throw new IOException("Unexpected error");}
		finally {close();}
	}

    /*
     * Write file(non-Javadoc)
     * @see ru.CryptoPro.JCP.KeyStore.ContainerReaderInterface#storeFile(int, byte[], boolean)
     */
	public void storeFile(int fileNum, byte[] fileBuffer, boolean opt) throws IOException
    {
        Response res = null;
        try
        {
            // if is "deferred folder" then create it
            createRequestedFolder();

            int fileSize = fileBuffer.length;

            // create file
            String fileName = rtUtil.toHexString(convertFileNum(m_folderShort, fileNum));
            String filePath = m_folderRoot + m_folderShort + "/" + fileName;

            res = m_fs.createFile(filePath, fileSize, false, opt);
            if (!res.isSuccess() && res.getSW() != 0x6A89)
            	throw new IOException("Error during create file");

            // write buffer
            res = m_fs.writeFile(filePath, 0x00, fileBuffer, fileSize);
            if(!res.isSuccess())
            	throw new IOException("Error during writing to file");
        }
        catch (IOException e) {throw e;}
        catch (Exception e) {throw new IOException("Unexpected error");}
        finally { if (res != null) res.clear(); }
    }
}
