/*
 * Wraps the native PC/SC calls in nativeAPI behind the IJavaReader interface. ConnectPCSC opens a
 * context and connects to a named reader in shared mode, SendAPDU sends commands over that
 * connection, and DisconnectPCSC closes it. The card handle, context handle, active protocol and
 * connected flag belong to each instance. The library-loaded flag, the list of reader names and
 * the per-reader exclusive flags are static, so all instances share them. beginExclusive and
 * endExclusive bracket transactions and record them in that shared table, while static helpers
 * read a card's ATR or list readers through a temporary or caller-supplied context.
 */
package nornedor.readerImpl;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedList;

import nornedor.nativeAPI;
import nornedor.reader.APDU;
import nornedor.reader.IJavaReader;
import nornedor.reader.Response;

public class nativeWinJavaReader implements IJavaReader
{    
    /**
     * Native PC/SC context handle; 0 means no context is held, and the release paths test for that
     * value.
     */
    private long m_hContext;
    private boolean m_bConnected;
    /**
     * Native card handle from SCardConnect; 0 means disconnected, which is the value checked first
     * by DisconnectPCSC, beginExclusive, endExclusive and SendAPDU.
     */
    private long m_hCard;
    /**
     * Protocol agreed on at connect time, passed to getSCARDIOREQUEST in SendAPDU to get the
     * matching send header.
     */
    private int m_dwActiveProtocol;
    
    /**
     * Reader names connected so far by any instance, in order of first connection; a name's
     * position is its index into m_inExclusive, and names are never removed.
     */
    private static LinkedList m_connectedTerminals = new LinkedList();
    /**
     * This instance's position in m_connectedTerminals, -1 until the first successful connect.
     */
    private int m_index = -1;
    /**
     * One exclusive flag per entry of m_connectedTerminals, rebuilt one slot longer by copying
     * whenever a new reader name is added.
     */
    private static boolean[] m_inExclusive = null;
    /**
     * True while this instance holds a transaction, so DisconnectPCSC can end it before
     * disconnecting.
     */
    private boolean m_bCatchExclusive;
    /**
     * Records that nativeAPI.loadLibrary has run, so ConnectPCSC, getAtr and listReaders call it
     * only when this is false.
     */
    private static boolean m_dllLoad = false;

    public nativeWinJavaReader() 
    {
        m_bConnected = false;
        m_hContext = 0;
        m_hCard = 0;
        m_dwActiveProtocol = 0;
        m_bCatchExclusive = false;
        // The flag is static, so creating any instance makes the next connect or listing from any
        // instance call nativeAPI.loadLibrary again.
        m_dllLoad = false;
    }
    
    /**
     * A null reader or protocol falls back to the defaults below. The protocol string is matched
     * by case-insensitive substring, so "t=0 t=1" gives flags 1 | 2 = 3. If anything throws, the
     * context opened here is released before the exception is rethrown.
     */
    public Response ConnectPCSC(String szReader, String szProtocol, byte[] mask) throws Exception
    {
        try
        {
            Response response = new Response();
            long phContext[] = new long[1];
            
            if (m_dllLoad == false)
                nativeAPI.loadLibrary();
            m_dllLoad = true;
            
            // Reconnecting an instance first closes its previous card and context, so their
            // handles are not overwritten while still open.
            if (m_bConnected == true)
                DisconnectPCSC();
            
            nativeAPI.SCardEstablishContext(0, 0, 0, phContext);
            m_hContext = phContext[0];

            if (szReader == null)
                szReader = "Aktiv Co. ruToken 0";
            if (szProtocol == null)
                szProtocol = "T=0";
                
            // protocol flags: 1 = T=0, 2 = T=1, 4 = RAW
            int dwPreferredProtocols=0;
            if (szProtocol.toUpperCase().indexOf("T=0")!=-1)
                dwPreferredProtocols |= 1;
            if (szProtocol.toUpperCase().indexOf("T=1")!=-1)
                dwPreferredProtocols |= 2;
            if (szProtocol.toUpperCase().indexOf("RAW")!=-1)
                dwPreferredProtocols |= 4;
                
            long hCard[] = new long[1];
            int nProtocol[] = new int[1];
            
            // share mode 2: shared access
            nativeAPI.SCardConnect(m_hContext, szReader.toCharArray(), 2, dwPreferredProtocols, hCard, nProtocol);
            
            m_hCard = hCard[0];
            m_dwActiveProtocol = nProtocol[0];
            
            m_bConnected = true;

            // The indexOf in the condition already sets m_index for a known name, and that
            // reader's exclusive flag is then left as it was. A new name is appended, the flag
            // array grows by one with old flags copied, and the new slot starts false.
            if ((m_index = m_connectedTerminals.indexOf(szReader)) == -1)
            {
                m_connectedTerminals.addLast(szReader);
                
                boolean[] bCurrent = new boolean[m_connectedTerminals.size()];
                for (int i=0; m_inExclusive != null && i<m_inExclusive.length; i++)
                    bCurrent[i] = m_inExclusive[i];
                m_inExclusive = bCurrent;
                
                m_index = m_connectedTerminals.indexOf(szReader);
                m_inExclusive[m_index] = false;
                m_bCatchExclusive = false;
            }
            response.setSW(Response.swSUCCESS);
            
            return response;
        }
        catch (Exception e)
        {
            // Only the context needs releasing here, since m_hCard is not set until SCardConnect
            // has returned.
            if (m_hContext != 0)
            {
                nativeAPI.SCardReleaseContext(m_hContext);
                m_hContext = 0;
            }
            
            throw e;
        }
    }
 
    /**
     * Uses the same defaults and protocol parsing as ConnectPCSC, but opens a throwaway context
     * and connection only to return the ATR that SCardConnect yields. The finally block
     * disconnects and releases whichever handles were filled in, even if connecting failed. No
     * instance or static state changes except the library-loaded flag.
     */
    public static byte[] getAtr(String szReader, String szProtocol) throws Exception
    {
        byte[] outAtr;
        long phContext[] = new long[1];
        long hCardT[] = new long[1];
        try
        {
            if (m_dllLoad == false)
                nativeAPI.loadLibrary();
            m_dllLoad = true;
                
            nativeAPI.SCardEstablishContext(0, 0, 0, phContext);
            
            if (szReader == null)
                szReader = "Aktiv Co. ruToken 0";
            if (szProtocol == null)
                szProtocol = "T=0";
                
            // protocol flags: 1 = T=0, 2 = T=1, 4 = RAW
            int dwPreferredProtocols=0;
            if (szProtocol.toUpperCase().indexOf("T=0")!=-1)
                dwPreferredProtocols |= 1;
            if (szProtocol.toUpperCase().indexOf("T=1")!=-1)
                dwPreferredProtocols |= 2;
            if (szProtocol.toUpperCase().indexOf("RAW")!=-1)
                dwPreferredProtocols |= 4;
                
            int nProtocol[] = new int[1];
            
            outAtr = nativeAPI.SCardConnect(phContext[0], szReader.toCharArray(), 2, dwPreferredProtocols, hCardT, nProtocol);
            
            return outAtr;
        }
        finally
        {
            if(hCardT[0]!=0)
                nativeAPI.SCardDisconnect(hCardT[0], 0);
            if(phContext[0]!=0)
                nativeAPI.SCardReleaseContext(phContext[0]);
        }
    }
    
    /**
     * Throws if already disconnected, so a second call fails because m_hCard is then 0. A held
     * transaction is ended first, then the card is disconnected with disposition 0 and the context
     * released.
     */
    public Response DisconnectPCSC() throws Exception 
    { 
        if (m_hCard == 0)
            throw new IllegalStateException("Card has been disconnected");
        
        Response response = new Response();
        
        if (m_bCatchExclusive)
            endExclusive();
        
        if ((m_hCard != 0) && (m_bConnected))
        {
            nativeAPI.SCardDisconnect(m_hCard, 0);
            
            m_bConnected = false;
            m_hCard = 0;
            m_dwActiveProtocol = 0;
        }
        
        if ((m_hContext != 0) && (!m_bConnected))
        {
            nativeAPI.SCardReleaseContext(m_hContext);
            m_hContext = 0;
        }
        
        response.setSW(Response.swSUCCESS);
        
        return response;
    }
    
    /**
     * Starts a PC/SC transaction and marks both this instance and the reader's shared slot as
     * exclusive; it throws instead of returning false when not connected.
     */
    public boolean beginExclusive() throws Exception
    {
        if (m_hCard == 0)
            throw new IllegalStateException("Card has been disconnected");
        
        if ((m_hCard != 0) && (m_bConnected))
        {
            nativeAPI.SCardBeginTransaction(m_hCard);
            m_inExclusive[m_index] = true;
            m_bCatchExclusive = true;
            
            return true;
        }
        
        throw new IllegalStateException("Card has been disconnected");
    }
    
    /**
     * The flags are cleared before SCardEndTransaction is called, so they read false even if that
     * native call throws.
     */
    public boolean endExclusive() throws Exception
    {
        if (m_hCard == 0)
            throw new IllegalStateException("Card has been disconnected");
        
        if ((m_hCard != 0) && (m_bConnected))
        {
            m_inExclusive[m_index] = false;
            m_bCatchExclusive = false;
            nativeAPI.SCardEndTransaction(m_hCard, 0);
            
            return true;
        }
        
        throw new IllegalStateException("Card has been disconnected");
    }
    
    public void clearBeginExclusive() throws Exception
    {
    }
    
    public void clearEndExclusive() throws Exception
    {
    }
    
    /**
     * Sends the command with the protocol's send header into a 1024-byte receive buffer. The
     * buffer is zeroed in finally whether or not the transmit succeeded.
     */
    public Response SendAPDU(APDU command, ByteOrder order) throws Exception 
    {
        byte[] pbRecvBuffer = new byte[1024];
        
        if (m_hCard == 0)
            throw new IllegalStateException("Card has been disconnected");
        
        Response response = new Response();

        try
        {
            if ((m_hCard != 0) && (m_bConnected))
            {
                long[] pioSendPci = new long[1];
                long pioRecvPci[] = new long[0];
                int pcbRecvLength[] = new int[1];
                // The length array works both ways: it carries the buffer capacity in and the
                // number of bytes received back out.
                pcbRecvLength[0] = pbRecvBuffer.length;
                nativeAPI.getSCARDIOREQUEST(m_dwActiveProtocol, pioSendPci);
                nativeAPI.SCardTransmit(m_hCard, pioSendPci[0], command.command(), command.command().length, pioRecvPci, pbRecvBuffer, pcbRecvLength);
                
                // the last two received bytes are the status word
                response.setResponse((short)((pbRecvBuffer[pcbRecvLength[0]-2] << 8) & 0xff00 | pbRecvBuffer[pcbRecvLength[0]-1] & 0xff), pbRecvBuffer, pcbRecvLength[0]-2, null, order, true); 
            }
            
            if (m_bConnected)
                return response;
            else
                throw new IllegalStateException("Card has been disconnected");
            
        }
        finally
        {
            Arrays.fill(pbRecvBuffer, (byte)0);
        }
    }
    
    public boolean getConnectState()
    {
        return m_bConnected;
    }
    
    /**
     * Passing null makes listReaders use context handle 0 and open no context of its own.
     */
    public static char[] getListReadersDefaultContext(char listReaders[])
    {
        return getListReadersByContext(listReaders,null);
    }
    
    /**
     * A zeroed holder makes listReaders open a temporary context and release it afterwards.
     */
    public static char[] getListReadersCurrentContext(char listReaders[])
    {
        long phContext[] = new long[1];
        return getListReadersByContext(listReaders, phContext);
    }
    
    /**
     * With a null buffer, listReaders sizes and allocates one itself. If a caller's buffer is too
     * small, listReaders returns null and reports the needed length, so a buffer of exactly that
     * size is allocated and the call retried once. Any exception, including a failed retry, makes
     * this return null.
     */
    public static char[] getListReadersByContext(char listReaders[], long phContext[])
    {
        try
        {
            int pcchReaders[] = new int[1];
            pcchReaders[0] = listReaders == null ? 0 : listReaders.length;
            if (listReaders == null)
                listReaders = listReaders(listReaders, pcchReaders, phContext);
            else
                if (listReaders(listReaders, pcchReaders, phContext) == null)
                {
                    listReaders = new char[pcchReaders[0]];
                    if (listReaders(listReaders, pcchReaders, phContext) == null)
                        throw new IOException("Can't read list of readers\n"); 
                }
        }
        catch (Exception e)
        {
            listReaders = null;
        }
        return listReaders;
    }
    
    /**
     * pcchReaders receives the length reported by the last native call, on success and on failure.
     * The method returns null when the buffer was too small and throws IOException for any other
     * nonzero status. A holder containing 0 gets a context opened here, released in finally and
     * reset to 0, while a nonzero holder's context is used and left open.
     */
    public static char[] listReaders(char listReaders[], int pcchReaders[], long phContext[]) throws Exception
    {
        int pcchReadersT[] = new int[1];
        pcchReadersT[0] = listReaders == null ? 0 : listReaders.length;
        long hContext = 0;
        int bDisconnect=0;
        int status=0;

        try
        {
            if (m_dllLoad == false)
                nativeAPI.loadLibrary();
            m_dllLoad = true;  
            if (phContext != null)
            {
                if (phContext[0] == 0)
                {
                    nativeAPI.SCardEstablishContext(0, 0, 0, phContext);
                    bDisconnect = 1;
                }
            }
            if(phContext == null)
                hContext = 0;
            else
                hContext = phContext[0];

            // With no buffer, a first call with a null buffer only asks for the required length,
            // then a buffer of that size is allocated.
            if (listReaders == null)
            {
                nativeAPI.SCardListReaders(hContext, null, null, pcchReadersT);
                listReaders = new char[pcchReadersT[0]];
            }

            status = nativeAPI.SCardListReaders(hContext, null, listReaders, pcchReadersT);
            pcchReaders[0] = pcchReadersT[0];

            // 0x80100008: the buffer is too small, the required size is in pcchReaders
            if (status == 0x80100008)
                listReaders = null;
            else
                if (status != 0x00000000) 
                    throw new IOException("Can't read list of readers\n");
        }
        catch (Exception e)
        {
            // The caller still learns the last reported length when an exception escapes.
            pcchReaders[0] = pcchReadersT[0];
            throw e;
        }
        finally
        {
            if (bDisconnect == 1 && hContext != 0)
            {
                nativeAPI.SCardReleaseContext(hContext);
                phContext[0] = 0;
            }
        }
       return listReaders;
    }
}
