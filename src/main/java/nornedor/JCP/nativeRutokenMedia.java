/*
 * Exposes a token as JCP storage media: it lists the JCP folders already on the token, proposes a
 * free folder name, identifies the token by its serial number, and opens container readers. The
 * folder list is cached in static fields, so the cache is shared by every instance and reused
 * while the token's free memory and serial number stay the same. Container readers are cached per
 * instance and reused by folder name; enumNew relies on the static cache that enumExisting fills.
 */
package nornedor.JCP;

import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Locale;

import nornedor.reader.Response;
import nornedor.token.RutokenBase;

import ru.CryptoPro.JCP.KeyStore.ContainerReaderInterface;
import ru.CryptoPro.JCP.KeyStore.MediaInterface;

public class nativeRutokenMedia implements MediaInterface
{

  private RutokenBase m_fs = null; 

  /**
   * Static, so a cache filled for one token object also answers for another whose free memory and
   * serial number match.
   */
  private static Enumeration m_en = null;
  private static String      m_folderExist = null;
  /**
   * -1 and 0 are starting values for the free memory and serial number the cache was built
   * against.
   */
  private static int         m_free = -1;
  private static int         m_serial = 0;
  private LinkedList         m_container = null;

  public nativeRutokenMedia(RutokenBase fs)
  { 
    m_fs = fs;
    m_container = new LinkedList();
  }

  // the cached folder list is valid while free memory and serial number are unchanged
  private boolean checkFolderExisting()
  {
    try
    {
      int freeMem = m_fs.getFreeMemory();
      int sn      = m_fs.getSerialNumber();
      if
      (
        freeMem == m_free && 
        null != m_folderExist && 
        m_serial == sn
      )
      return true;
   
      m_free = freeMem;
      m_serial = sn;
      m_folderExist = null;
    }
    catch(Exception e)
    {
    }
    return false;
  }

  public Enumeration enumExisting(String folder)
      throws IOException
  {
    try
    {
      String  name = null;
      if(checkFolderExisting())
      {
        // An empty cached string means the token had no JCP folders; it is turned back into null
        // for the enumeration.
        name = m_folderExist.length() == 0 ? null : m_folderExist;
        m_en = new RutokenFolderEnumeration(name);
        return m_en;
      }
      LinkedList ls = new LinkedList();
      // Collects nested names under the CryptoPro root, then keeps only those equal, ignoring
      // case, to an entry of jcpFoldersNames; i advances only when an entry is kept, because
      // remove shifts the later entries down.
      m_fs.getListSelectNestedRecursive(m_fs.cryptoProRootPath, ls, true, 0);
      for(int i = 0; i < ls.size(); )
      {
        int j = 0;
        for(; j < m_fs.jcpFoldersNames.length; j++)
        if( ((String)ls.get(i) ).equalsIgnoreCase(m_fs.jcpFoldersNames[j]) )
        break;
       
        if( j >= m_fs.jcpFoldersNames.length )
        {
          ls.remove(i);
        }
        else
        {
          i++;
        }
      }
      // Kept names are joined with "/" and the trailing separator is removed, e.g. ["a","b"] gives
      // "a/b"; with none kept, name stays null and "" is cached.
      if(ls.size() != 0)
      name = "";
      for(int i = 0; i < ls.size(); i++)
      name += (String)ls.get(i) + "/";
     if
      (
        null != name &&
        name.charAt(name.length() - 1) == "/".charAt(0)
      )
      {
        name = name.substring(0, name.length() - "/".length());
      }
      m_en = new RutokenFolderEnumeration(name         );
      m_folderExist = name != null ? name : "";
      return m_en;
    }
    catch(Exception e)
    {
      // Clearing the cache makes the next call read the token again.
      m_folderExist = null;
      throw new IOException("enumExisting -> error during read");  
    }
  }

  // offers the first JCP folder name not yet present on the token
  public Enumeration enumNew(String folder)
      throws IOException
  {
    if(!checkFolderExisting())
    {
      enumExisting(folder);
    }
    
    // The cached list is lowercased and each JCP folder name is searched in it as a substring; the
    // first name not found is offered, and null is offered when all are present.
    folder = m_folderExist.toLowerCase(Locale.ENGLISH);
    String name = null;
    int    i = 0;
    for
    (
      i = 0; 
      i < m_fs.jcpFoldersNames.length; 
      i++
    )
    {
      if(folder.indexOf(m_fs.jcpFoldersNames[i]) == -1)
      break;
    }
    if(i < m_fs.jcpFoldersNames.length)
    name = m_fs.jcpFoldersNames[i];
    m_en = new RutokenFolderEnumeration(name);
    return m_en;
  }

  public String mediaUnique()
      throws IllegalArgumentException
  {
    try
    {
      // The serial is shown as eight uppercase hex digits, e.g. 255 becomes "000000FF".
      return String.format("%08X", m_fs.getSerialNumber());
    }
    catch(Exception e)
    {
      throw e instanceof IllegalArgumentException ? (IllegalArgumentException)e : new IllegalArgumentException(e);
    }
  }
  
  public ContainerReaderInterface open(String folderShort, boolean folderCreateRequest)
      throws IOException
  {
    try
    {
      RutokenContainerReader reader = null;
      
      // Looks for a cached reader whose folder name matches, ignoring case; reader ends up null
      // when none matches.
      int i = 0;
      for(; i < m_container.size(); i++) {
        reader = (RutokenContainerReader) m_container.get(i);
        if(folderShort.equalsIgnoreCase(reader.m_folderShort))
          break;
        reader = null;
      }
      if(reader == null) {
        reader = new RutokenContainerReader(m_fs, this, m_fs.cryptoProRootPath);
        m_container.addLast(reader);
      }
      
      // Each call points the reader at this media's token and at this object, whether the reader
      // is new or cached.
      synchronized (this) {
        reader.setReader(m_fs);
        reader.setMedia(this);
      }
      
      String folderBase = reader.m_folderRoot + folderShort;
      Response sr = m_fs.selectFile(folderBase);
      // 0x6A82 (file not found) still lets the folder be opened
      if(!sr.isSuccess() && (sr.getSW() != 0x6A82))
      {
        reader.m_folderOpened = false;
        throw new IOException("Unexpected Error");
      }
      
      // The folder state is updated only after the select succeeds or reports not found.
      reader.m_folderOpened = true ;
      reader.m_folderShort = folderShort;
      reader.m_folderCreateRequestExist = folderCreateRequest;
      
      return reader;
    }
    catch(Exception e)
    {
      // Any other exception is wrapped so callers see only IOException.
      throw e instanceof IOException ? (IOException)e : new IOException(e);
    }
  }

  public String toString()
  {
    return "Rutoken"; 
  }

  /**
   * Errors while disconnecting from PC/SC are ignored.
   */
  public void unlock()
  {
    try
    {
      m_fs.disconnectPCSC(true);
    }
    catch(Exception e)
    {
    }
  }
}
