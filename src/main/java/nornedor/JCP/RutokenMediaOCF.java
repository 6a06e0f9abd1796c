package nornedor.JCP;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Locale;

import opencard.core.service.CardChannel;
import opencard.core.service.CardService;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

import nornedor.reader.APDU;
import nornedor.reader.IJavaReader;
import nornedor.reader.Response;
import nornedor.token.Rutoken;
import nornedor.token.RutokenATRs;
import nornedor.token.RutokenBase;
import nornedor.token.RutokenS;

import ru.CryptoPro.JCP.KeyStore.ContainerReaderInterface;
import ru.CryptoPro.JCP.KeyStore.MediaInterface;
import ru.CryptoPro.JCP.KeyStore.OCF.OCFReader;

/**
 * <b>Class: </b>This class is the backing store of the token card.
 * 					 It provides the standard reading methods ( APDU provision, file reading,
 * 					 enumerating the containers, instantiate the container readers)
 */

public class RutokenMediaOCF extends CardService implements MediaInterface, IJavaReader
{
	private RutokenBase m_fs;
	private static Enumeration m_en = null;
	private static String m_folderExist = null;
	private static int m_free = -1;
	private static int m_serial = 0;

	private LinkedList m_container; // opened containers

    /**
     * <b>Constructor: </b> Initialize base operation attribute
     */
    public RutokenMediaOCF()
    {
    	m_fs = null;
    	m_container = new LinkedList();
    }

    /**
     * <b>Function: </b> Take the card from the framework, which hands it after the constructor,
     * and the token kind by its ATR
     */
    protected void initialize(CardServiceScheduler scheduler, SmartCard card, boolean blocking)
    {
    	super.initialize(scheduler, card, blocking);
    	if (new RutokenATRs().getTokenType(getCard().getCardID().getATR()).Value() == RutokenATRs.RutokenCardType.RUTOKEN_S)
    		m_fs = new RutokenS();
    	else m_fs = new Rutoken();
    	m_fs.setReader(this);
    }

    /*
	 * Not supported in OCF mode
   	 * (non-Javadoc)
   	 * @see nornedor.reader.IJavaReader#ConnectPCSC(java.lang.String, java.lang.String, byte[])
   	 */
    public Response ConnectPCSC(String readerName,
    														String protocolStr,
    														byte[] mask) throws Exception { return null; }
    /*
   	 * Not supported in OCF mode
   	 * (non-Javadoc)
   	 * @see nornedor.reader.IJavaReader#DisconnectPCSC()
   	 */
    public Response DisconnectPCSC() throws Exception { return null; }
    /*
   	 * Not supported in OCF mode
   	 * (non-Javadoc)
   	 * @see nornedor.reader.IJavaReader#getConnectState()
   	 */
    public boolean getConnectState() { return false;}
    /*
   	 * Not supported in OCF mode
   	 * (non-Javadoc)
   	 * @see nornedor.reader.IJavaReader#beginExclusive()
   	 */
    public boolean beginExclusive() throws Exception { return false; }
    /*
   	 * Not supported in OCF mode
   	 * (non-Javadoc)
   	 * @see nornedor.reader.IJavaReader#endExclusive()
   	 */
    public boolean endExclusive() throws Exception { return false; }
    /*
   	 * Not supported in OCF mode
   	 * (non-Javadoc)
   	 * @see nornedor.reader.IJavaReader#clearBeginExclusive()
   	 */
    public void clearBeginExclusive() throws Exception { }
    /*
   	 * Not supported in OCF mode
   	 * (non-Javadoc)
   	 * @see nornedor.reader.IJavaReader#clearEndExclusive()
   	 */
    public void clearEndExclusive() throws Exception { }

    /* (non-Javadoc)
     * @see nornedor.reader.IJavaReader#SendAPDU(nornedor.reader.APDU, java.nio.ByteOrder)
     */
   	public synchronized Response SendAPDU(APDU apdu, ByteOrder byteOrder) throws Exception
   	{
       CommandAPDU jcommand = null;
       ResponseAPDU jresponse = null;

       try
       {
       	// open channel
           allocateCardChannel();

           CardChannel cardchannel = getCardChannel();
           Response responseOut = new Response();

           // create commandAPDU to card
           jcommand = new CommandAPDU(apdu.command());
           jresponse = cardchannel.sendCommandAPDU(jcommand);
           responseOut.setResponse((short) jresponse.sw(), jresponse.getBuffer(), jresponse.getBuffer().length - 2, jcommand.getBuffer(), byteOrder, true);
           return responseOut;
       } // finally: clear sensitive data
       finally
       {
           if(jresponse != null) Arrays.fill(jresponse.getBuffer(), (byte) 0);
           if(jcommand != null) Arrays.fill(jcommand.getBuffer(), (byte) 0);
           releaseCardChannel();
       }
   	}

   	/**
   	 * <b>Function: </b> Check if cached folders list is still valid
   	 * (same token and unchanged free memory)
   	 * @return Check result
   	 */
   	private boolean checkFolderExisting()
   	{
   		try
   		{
   			int freeMem = m_fs.getFreeMemory();
   			int serial = m_fs.getSerialNumber();

   			// folders already read
   			if(freeMem == m_free && m_folderExist != null && serial == m_serial)
   				return true;
   			m_free = freeMem;
   			m_serial = serial;
   			m_folderExist = null;
   		}
   		catch(Exception e) { }
   		return false;
   	}

   	/*
   	 * Enumerating token folders (containers) (non-Javadoc)
   	 * @see ru.CryptoPro.JCP.KeyStore.MediaInterface#enumExisting(java.lang.String)
   	 */
    public Enumeration enumExisting(String folder) throws IOException
    {
        try
        {
            String enumFolder = null;

            if(checkFolderExisting())
            {
        		enumFolder = (m_folderExist.length() == 0) ? null : m_folderExist;
    			m_en = new RutokenFolderEnumeration(enumFolder);
            	return m_en;
            }
            else
            {
	            LinkedList folders = new LinkedList();
	            m_fs.getListSelectNestedRecursive(m_fs.cryptoProRootPath, folders, true, 0);

	            // check folders
	            for(int i = 0; i < folders.size(); )
	            {
	            	// check is JCP folder or not
	            	for(int j = 0; ;j++)
	            	{
	            		if(j >= m_fs.jcpFoldersNames.length)
	            		{
	            			// valid only JCP folder, remove invalid folders
	            			folders.remove(i);
	            			break;
	            		}
	            		else if(((String) folders.get(i)).equalsIgnoreCase(m_fs.jcpFoldersNames[j]))
	            		{
	            			i++;
	            			break;
	            		}
	            	}
	            }

	            if(folders.size() == 0)
	            	enumFolder = null;
	            else enumFolder = "";

                for(int i = 0; i < folders.size(); i++)
                {
                	enumFolder += (String) folders.get(i) + "/";
                }
                // remove folder delimeter, if it exist
                if(enumFolder != null && enumFolder.charAt(enumFolder.length() - 1) == "/".charAt(0))
                enumFolder = enumFolder.substring(0, enumFolder.length() - "/".length());

                m_en = new RutokenFolderEnumeration(enumFolder);
                m_folderExist = (enumFolder != null) ? enumFolder : "";
                return m_en;
            }
        }
        catch(Exception exception)
        {
        	m_folderExist = null;
            throw exception instanceof IOException ? (IOException) exception : new IOException(exception);
        }
    }

    /*
   	 * Return first free token folder name for creating container (non-Javadoc)
   	 * @see ru.CryptoPro.JCP.KeyStore.MediaInterface#enumNew(java.lang.String)
   	 */
    public Enumeration enumNew(String folder) throws IOException
    {
    	// refresh folders list if needed
        if(!checkFolderExisting())
        	enumExisting(folder);

        String nameL = m_folderExist.toLowerCase(Locale.ENGLISH);
        int i = 0;
        String nameF;
        for(i = 0; i < m_fs.jcpFoldersNames.length; i++)
        	if(nameL.indexOf(m_fs.jcpFoldersNames[i]) == -1)
        		break;
        if(i < m_fs.jcpFoldersNames.length)
        	nameF = m_fs.jcpFoldersNames[i];
        else nameF = null;

		m_en = new RutokenFolderEnumeration(nameF);
		return m_en;
    }

    /*
     * Return token serial in HEX format(non-Javadoc)
     * @see ru.CryptoPro.JCP.KeyStore.MediaInterface#mediaUnique()
     */
    public String mediaUnique() throws NumberFormatException
    {
    	try {return String.format("%08X", m_fs.getSerialNumber());}
    	catch(Exception e) {throw e instanceof IllegalArgumentException ? (IllegalArgumentException) e : new IllegalArgumentException(e);}
    }

    /*
     * Open folder (container) for work (for file system KS)(non-Javadoc)
     * @see ru.CryptoPro.JCP.KeyStore.MediaInterface#open(java.lang.String, boolean)
     */
    public ContainerReaderInterface open(String folder, boolean folderCreateRequest) throws IOException
    {
        try
        {
            RutokenContainerReader containerReader = null;

            // check exist opened folder
            for(int index = 0; index < m_container.size(); index++)
            {
            	RutokenContainerReader openedReader = (RutokenContainerReader) m_container.get(index);
            	if(folder.equalsIgnoreCase(openedReader.m_folderShort))
            	{
            		containerReader = openedReader;
            		break;
            	}
            }

            // this folder is not opened
            if(containerReader == null)
            {
            	containerReader = new RutokenContainerReader(m_fs, this, m_fs.cryptoProRootPath);
            	m_container.addLast(containerReader);
            }

            // sync reader binding
            synchronized(this)
            {
                containerReader.setReader(m_fs);
                containerReader.setMedia(this);
            }
            String filePath = containerReader.m_folderRoot + folder;
            Response response = m_fs.selectFile(filePath);
            // 0x6A82 (file not found) still lets the folder be opened
            if(!response.isSuccess() && (response.getSW() != 0x6A82))
            {
            	containerReader.m_folderOpened = false;
            	throw new IOException("Unexpected Error");
            }

            // validate folder
        	containerReader.m_folderOpened = true;
            containerReader.m_folderShort = folder;
            containerReader.m_folderCreateRequestExist = folderCreateRequest;
            return containerReader;
        }
        catch(Exception exception)
        {
            throw exception instanceof IOException ? (IOException) exception : new IOException(exception);
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return "Rutoken";
    }

    /*
     * Unlock card
     */
	public void unlock() { OCFReader.unlock(getCard());}

	/*
	 * (non-Javadoc)
	 * @see opencard.core.service.CardService#setCardChannel(opencard.core.service.CardChannel)
	 */
	public synchronized void setCardChannel(CardChannel channel)
	{
		// call opencard interface method
		super.setCardChannel(channel);
		m_fs.setReader(this);
	}
}
