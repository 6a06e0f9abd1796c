/*
 * Builds ISO 7816-style command APDUs, laid out as class, instruction, P1, P2, an optional length
 * plus data, and an optional expected-length byte, for file selection, creation, deletion, reading
 * and writing, PIN login and logout, and data queries. Each command goes through the inherited
 * reader's SendAPDU in the byte order set by the constructor. File operations first select the
 * target's folder or the file itself and send their main command only if that selection succeeded.
 * Most public operations wrap their exchanges in reader.beginExclusive and an endExclusive in
 * finally. Reads and writes are split into chunks of at most 255 bytes because each carries a
 * one-byte length.
 */
package nornedor.token;

import java.io.IOException;
import java.nio.ByteOrder;

import nornedor.reader.APDU;
import nornedor.reader.Owner;
import nornedor.reader.Response;
import nornedor.reader.rtUtil;

public class Rutoken extends RutokenBase
{
    
    /**
     * Sets the inherited byte orders used when packing IDs and tag values: commands and file IDs
     * big-endian, folder IDs and the 0x82 descriptor little-endian. It also sets a root path
     * string.
     */
    public Rutoken()
    {
        mainTokenByteOrder = ByteOrder.BIG_ENDIAN;
        selectFolderIDByteOrder = ByteOrder.LITTLE_ENDIAN;
        TAG_DECSR_0x82_ByteOrder = ByteOrder.LITTLE_ENDIAN;
        TAG_FILE_ID_0x83_ByteOrder = ByteOrder.BIG_ENDIAN;
        TAG_FILE_LEN_0x80_ByteOrder = ByteOrder.BIG_ENDIAN;
        cryptoProRootPath = "1000/1003/";
    }

    /**
     * The path is packed by rtUtil.preparePath. If that yields no bytes, "3f00" is selected
     * instead and P1 becomes 0 rather than 8. The command is header, length byte, path bytes and a
     * trailing 0xff as expected length, so a 4-byte path gives a 10-byte command.
     */
    public Response selectFile(String path) throws Exception
    {
        int indexP2 = 0;
        byte[] bData = rtUtil.preparePath(path, mainTokenByteOrder);
        
        if (bData.length == 0)
        {
            bData = rtUtil.preparePath("3f00", mainTokenByteOrder);
            indexP2 = 1; 
        }
        
        byte[] exData = new byte[6 + bData.length];
        
        exData[0] = 0;
        exData[1] = (byte)0xA4;
        exData[2] = indexP2 == 0 ? (byte)8 : (byte)0;
        exData[3] = 4;
        exData[4] = (byte)bData.length;
        System.arraycopy(bData, 0, exData, 5, bData.length);
        exData[5+bData.length] = (byte)0xff;
        
        APDU command = new APDU(exData);
        
        return reader.SendAPDU(command, mainTokenByteOrder);
    }
    
    /**
     * Same instruction with P1 0 and no data, only the expected-length byte 0xff.
     */
    protected Response selectNext() throws Exception
    {
        byte[] exData = new byte[] {0, 0, 0, 0, 0};
        
        exData[0] = 0;
        exData[1] = (byte)0xA4;
        exData[2] = 0;
        exData[3] = 4;
        exData[4] = (byte)0xff;
        
        APDU command = new APDU(exData);
        
        return reader.SendAPDU(command, mainTokenByteOrder);
    }
    
    /**
     * Same instruction with P2 6 and a two-byte id packed in the main byte order.
     */
    protected Response selectNext(short id) throws Exception
    {
        byte[] exData = new byte[] {0, 0, 0, 0, 0, 0, 0, 0};
        
        exData[0] = 0;
        exData[1] = (byte)0xA4;
        exData[2] = 0;
        exData[3] = 6;
        exData[4] = 2;
        exData[5] = rtUtil.getHiByte(id, mainTokenByteOrder);
        exData[6] = rtUtil.getLoByte(id, mainTokenByteOrder);
        exData[7] = (byte)0xff;
        
        APDU command = new APDU(exData);
        
        return reader.SendAPDU(command, mainTokenByteOrder);
    }
    
    /**
     * Same instruction with P1 3 and no data.
     */
    protected Response selectParent() throws Exception
    {
        byte[] exData = new byte[] {0, 0, 0, 0, 0};
        
        exData[0] = 0;
        exData[1] = (byte)0xA4;
        exData[2] = 3;
        exData[3] = 4;
        exData[4] = (byte)0xff;
        
        APDU command = new APDU(exData);
        
        return reader.SendAPDU(command, mainTokenByteOrder);
    }
    
    /**
     * Directories get FOLDER_DESCRIPTOR and a body size of 0, and files get descriptor 1 and the
     * given size. Rights stay 0x43 with type 2 except for a file created with access false, which
     * gets 0x42 and 0. The parent folder is selected inside an exclusive section, and the create
     * command is sent only if that worked. The last response is returned either way.
     */
    public Response createFile(String fileName, int fileSize, boolean dirOrFile, boolean access) throws Exception
    {
        try
        {        
            byte[] exData = null;
            int rights = 0x43;
            short typeFile = 0x02;
            
            if ((!access)&&(!dirOrFile))
            {
                rights = 0x42;
                typeFile = 0;
            }

            int f80FileSize = 0;
            
            if (!dirOrFile)
                f80FileSize = fileSize;
            
            short fileID = rtUtil.path2Id(rtUtil.checkPath(fileName));
             
            int decSR = 0x0001;
            
            if (dirOrFile)
                decSR = FOLDER_DESCRIPTOR; 
            
            // 0x62 0x1D wraps the 29 bytes that follow: 4 each for tags 0x82, 0x80 and 0x83, plus
            // 2 + 15 for tag 0x86, whose 0x0F length covers rights, type, two 5-byte groups and 3
            // trailing zeros. The 31-byte block makes a 36-byte command.
            byte[] sendBuffer = new byte[] { 0x62, 0x1D,
                                    Response.TAG_DESCRIPTOR_0x82, 0x02, rtUtil.getHiByte(decSR, TAG_DECSR_0x82_ByteOrder), rtUtil.getLoByte(decSR, TAG_DECSR_0x82_ByteOrder),
                                    Response.TAG_FILEBODYSIZE_0x80, 0x02, rtUtil.getHiByte(f80FileSize, TAG_FILE_LEN_0x80_ByteOrder), rtUtil.getLoByte(f80FileSize, TAG_FILE_LEN_0x80_ByteOrder),
                                    Response.TAG_ID_0x83, 0x02, rtUtil.getHiByte(fileID, TAG_FILE_ID_0x83_ByteOrder), rtUtil.getLoByte(fileID, TAG_FILE_ID_0x83_ByteOrder),
                                    Response.TAG_SECATTR_0x86, 0x0F, (byte)rights, (byte)typeFile,
                                    0x02, 0, 0, 0, 0,
                                    0x02, 0, 0, 0, 0,
                                    0, 0, 0
                                  };
            
            exData = new byte[5 + sendBuffer.length];
            
            exData[0] = 0;
            exData[1] = (byte)0xE0;
            exData[2] = 0;
            exData[3] = 0;
            exData[4] = (byte)sendBuffer.length;
            System.arraycopy(sendBuffer, 0, exData, 5, sendBuffer.length);
            
            reader.beginExclusive();
            Response response = selectFile(rtUtil.filePath2FolderPath(rtUtil.checkPath(fileName)));
            
            if (response.isSuccess())
            {
                APDU command = new APDU(exData);
                response = reader.SendAPDU(command, mainTokenByteOrder);
            }
            
            return response;
        }
        finally
        {
            reader.endExclusive();
        }    
    }
    
    /**
     * Sends the file ID as two data bytes in the main byte order, after selecting the folder that
     * holds the file.
     */
    public Response deleteFile(String fileName) throws Exception
    {
        try
        {
            byte[] exData = new byte[7];
            
            exData[0] = 0;
            exData[1] = (byte)0xE4;
            exData[2] = 0;
            exData[3] = 0;
            exData[4] = 2;
            short fileID = rtUtil.path2Id(rtUtil.checkPath(fileName));
            exData[5] = rtUtil.getHiByte(fileID, mainTokenByteOrder);
            exData[6] = rtUtil.getLoByte(fileID, mainTokenByteOrder);
            
            reader.beginExclusive();
            Response response = selectFile(rtUtil.filePath2FolderPath(rtUtil.checkPath(fileName)));
           
            if (response.isSuccess())
            {
                APDU command = new APDU(exData);
                response = reader.SendAPDU(command, mainTokenByteOrder);
            }
            
            return response;
        }
        finally
        {
            reader.endExclusive();
        }
    }
    
    /**
     * Invalid lengths return 0x6A80 without any card exchange. The file is selected and its size
     * and 0x86 attributes are read from the reply; a missing size (-1) or missing attributes
     * throws IOException. When the data would run past the end, the file is recreated at offset +
     * bytesToWrite bytes with its leading bytes preserved, and the data is then written in chunks.
     */
    public Response writeFile(String fileName, int offset, byte[] buffer, int bytesToWrite) throws Exception
    {
        try
        {
            if ((buffer.length < bytesToWrite) || (bytesToWrite <= 0))
                return new Response((short)0x6A80); // Некорректный запрос;
            
            reader.beginExclusive();
            
            Response response = selectFile(rtUtil.checkPath(fileName));
            
            if (!response.isSuccess())
                return response;
            
            short fileLen = response.getTLVShort(Response.TAG_FILEBODYSIZE_0x80, TAG_FILE_LEN_0x80_ByteOrder);
            
            byte[] f86 = response.getTLVByteArray(Response.TAG_SECATTR_0x86);
            
            if ((null != f86) && (0 != f86.length) && (-1 != fileLen))
            {
                // Example: fileLen 100, offset 90, bytesToWrite 20 gives 20 > 10, so the first 90
                // bytes are read and kept, the file is deleted and recreated with 110 bytes, and
                // those 90 bytes are written back before the new data.
                if (bytesToWrite > (fileLen - offset))
                {   
                    // the file is made anew: the bytes before the offset are read to be written back
                    byte[] kept = new byte[Math.min(offset, fileLen)];
                    if (kept.length > 0)
                    {
                        response = readFile(fileName, 0, kept, kept.length);
                        if (!response.isSuccess())
                            return response;
                    }

                    response = deleteFile(fileName);
                    
                    if (!response.isSuccess())
                        return response;
                    
                    boolean fLock = false;
                    
                    // The low bit of the first attribute byte is passed on as the access argument.
                    // A file created with rights 0x43 is therefore recreated with 0x43, and one
                    // with 0x42 with 0x42.
                    if (1 == (f86[0] & 0x01))
                        fLock = true;
                    
                    response = createFile(fileName, (bytesToWrite + offset), false, fLock);
                    
                    if (!response.isSuccess())
                        return response;

                    if (kept.length > 0)
                    {
                        response = writeFile(fileName, 0, kept, kept.length);
                        if (!response.isSuccess())
                            return response;
                    }
                }
                
                int bytesOffs = 0;
                byte[] command;
                int bytesToWriteThis;
                while (bytesOffs < bytesToWrite)
                {   
                    response.clear();
                    // Chunks are at most 255 bytes, so 600 bytes go out as 255, 255 and 90.
                    bytesToWriteThis = (bytesToWrite - bytesOffs) > 0xff ? 0xff : (bytesToWrite - bytesOffs);
                    command = new byte[5 + bytesToWriteThis];
                    command[0] = 0;
                    command[1] = (byte)0xD6;
                    // The absolute offset is split into P1 (high bits, top bit masked off, so
                    // offsets up to 0x7FFF) and P2 (low byte); offset 300 gives P1 0x01, P2 0x2C.
                    command[2] = (byte)(((offset + bytesOffs) >> 8) & 0x7f);
                    command[3] = (byte)((offset + bytesOffs) & 0xff);
                    command[4] = (byte)bytesToWriteThis;
                    for (int i = 0 ; i < bytesToWriteThis; i++)
                        command[5 + i] = buffer[bytesOffs + i];
                    
                    APDU apdu = new APDU(command);
                    response = reader.SendAPDU(apdu, mainTokenByteOrder);
                    
                    if (!response.isSuccess())
                        return response;

                    bytesOffs += bytesToWriteThis; 
                }
                
                return response;
            }
            else
                throw new IOException("Error during writing to file: FCP is invalid");
        }
        finally
        {
            reader.endExclusive();
        }
    }
    
    /**
     * Asks for 4 bytes; a 2-byte answer is read as a short, and any other size as an int.
     */
    public int getFreeMemory() throws Exception
    {
        try
        {      
            byte[] exData = new byte[] {0, 0, 0, 0, 0};
            
            exData[0] = 0;
            exData[1] = (byte)0xCA;
            exData[2] = 1;
            exData[3] = (byte)0x8A;
            exData[4] = 4;
            
            reader.beginExclusive();
            
            APDU command = new APDU(exData);
            Response response = reader.SendAPDU(command, mainTokenByteOrder);
            
            if (response.getAnswerSize() == 2)
                return response.getAnswerShort();
            else
                return response.getAnswerInt();
        }
        finally
        {
            reader.endExclusive();
        }
    }

    /**
     * Each password char is cut to its low byte, so characters above 0xFF lose their high bits.
     * ADMIN maps to role 1, and any other value, null included, maps to 2. Success sets
     * isLoggedIn. A first 0x6F86 status triggers logout and one retry, and any other failure, or a
     * second 0x6F86, is returned as is.
     */
    public Response login(char[] password, Owner userRole) throws Exception
    {
        try
        {
            byte[] bPassword = new byte[password.length];
            
            for (int i = 0; i < password.length; i++)
                bPassword[i] = (byte)(password[i] & 0xFF);
            
            int role = (userRole == Owner.ADMIN) ? 1 : 2;
            
            byte[] exData = new byte[bPassword.length + 5];
            exData[0] = 0;
            exData[1] = 0x20;
            exData[2] = 0;
            exData[3] = (byte)role;
            exData[4] = (byte)bPassword.length;
            System.arraycopy(bPassword, 0, exData, 5, bPassword.length);
            
            reader.beginExclusive();
            int nRetries=0;
            while (true)
            {
                APDU command = new APDU(exData);
                Response response = reader.SendAPDU(command, mainTokenByteOrder);

                if (response.isSuccess())
                {
                    isLoggedIn = true;
                    return response;
                }

                if ((response.getSW1() == 0x6F) &&
                    (response.getSW2() == (byte)0x86) && (nRetries==0))
                {
                    logout();
                    nRetries++;
                }
                else 
                    return response;
            }
        }
        finally
        {
            reader.endExclusive();
        }
    }
    
    /**
     * A four-byte command with class 0x80 and no length byte. It has no exclusive section of its
     * own, so login calls it inside its transaction, and isLoggedIn is cleared only on success.
     */
    public Response logout() throws Exception
    {
        byte[] exData = new byte[] {0, 0, 0, 0};
        exData[0] = (byte)0x80;
        exData[1] = 0x40;
        
        APDU command = new APDU(exData);
        Response response = reader.SendAPDU(command, mainTokenByteOrder);
        
        if (response.isSuccess())
            isLoggedIn = false;

        return response;
    }
    
    /**
     * Invalid lengths answer 0x6C00 plus the low byte of the requested length without touching the
     * card; for example, 300 bytes into a 200-byte buffer gives 0x6C2C. The file is then selected
     * and read in chunks of at most 255 bytes at offset + bytesOffs, split into P1 and P2 as in
     * writeFile.
     */
    public Response readFile(String fileName, int offset, byte[] buffer, int bytesToRead) throws Exception
    {
        try
        {
            if ((buffer.length < bytesToRead) || (bytesToRead <= 0))
                return new Response((short)(0x6C00 + (bytesToRead & 0xff))); // правильная длина и то что может вернуть команда чтения с ошибкой 6c
            
            reader.beginExclusive();
            Response response = selectFile(rtUtil.checkPath(fileName));
            
            if (!response.isSuccess())
                return response;

            int bytesOffs = 0;
            int bytesToReadThis;
            byte[] command;
            while (bytesOffs < bytesToRead)
            {
                response.clear();
                bytesToReadThis = (bytesToRead - bytesOffs) > 0xff ? 0xff : (bytesToRead - bytesOffs);

                command = new byte[5];
                command[0] = 0;
                command[1] = (byte)0xB0;
                command[2] = (byte)(((offset + bytesOffs) >> 8) & 0x7f);
                command[3] = (byte)((offset + bytesOffs) & 0xff);
                command[4] = (byte)bytesToReadThis;
                
                APDU apdu = new APDU(command);
                response = reader.SendAPDU(apdu, mainTokenByteOrder);
                
                if (!response.isSuccess())
                    return response;

                // Copies only as many bytes as the card returned, but the next chunk still starts
                // bytesToReadThis further on.
                System.arraycopy(response.getAnswer(), 0, buffer, bytesOffs, response.getAnswerSize());

                bytesOffs += bytesToReadThis;
            }

            return response;
        }
        finally
        {
            reader.endExclusive();
        }
    }
    
    /**
     * Requests 8 bytes with P2 0x81 and returns getAnswerInt of the reply, outside any exclusive
     * section.
     */
    public int getSerialNumber() throws Exception
    {
        byte[] exData = new byte[] {0, 0, 0, 0, 0};
        
        exData[0] = 0;
        exData[1] = (byte)0xCA;
        exData[2] = 1;
        exData[3] = (byte)0x81;
        exData[4] = 8;
        
        APDU command = new APDU(exData);
        
        Response response = reader.SendAPDU(command, mainTokenByteOrder);
        
        return response.getAnswerInt();
    }
}
