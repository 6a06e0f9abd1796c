package nornedor.token;

import java.nio.ByteOrder;

/**
 * <b>Class: </b>Rutoken S: the commands of Rutoken, with numbers, paths and identifiers
 * in little-endian order
 */
public class RutokenS extends Rutoken
{
    public RutokenS()
    {
        mainTokenByteOrder = ByteOrder.LITTLE_ENDIAN;
        TAG_FILE_ID_0x83_ByteOrder = ByteOrder.LITTLE_ENDIAN;
        TAG_FILE_LEN_0x80_ByteOrder = ByteOrder.LITTLE_ENDIAN;
    }
}
