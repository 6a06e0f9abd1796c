/*
 * Identifies a token type by comparing an ATR against a fixed table of three reference ATRs, each
 * applied through a byte mask; the first matching entry gives the type, and no match gives
 * UNKNOWN.
 */
package nornedor.token;

import java.util.Arrays;

import nornedor.reader.rtUtil;

public class RutokenATRs
{
	
  /**
   * Reference bytes are stored as shorts so values above 0x7F need no casts; each is cast to byte
   * when compared.
   */
  private static final short RUTOKEN_S_ATR[] = {0x3b, 0x6f, 0, 0xff, 0, 0x56, 0x72, 0x75, 0x54, 0x6f, 0x6b, 0x6e, 0x73, 0x30, 0x20, 0, 0, 0x90, 0};
  private static final short RUTOKEN_LITE_ATR[] = {0x3b, 0x8b, 1, 0x52, 0x75, 0x74, 0x6f, 0x6b, 0x65, 0x6e, 0x6c, 0x69, 0x74, 0x65, 0xc2};
  private static final short RUTOKEN_ECP_ATR[] = {0x3b, 0x8b, 1, 0x52, 0x75, 0x74, 0x6f, 0x6b, 0x65, 0x6e, 0x20, 0x44, 0x53, 0x20, 0xc1};

  /**
   * Every entry uses a null mask, so every byte must match exactly, and the table order decides
   * which type wins.
   */
  private ATRInfo[] cfgATR = 
  {
    new ATRInfo(RutokenCardType.RUTOKEN_S,    RUTOKEN_S_ATR, null),
    new ATRInfo(RutokenCardType.RUTOKEN_LITE, RUTOKEN_LITE_ATR, null),
    new ATRInfo(RutokenCardType.RUTOKEN_ECP,  RUTOKEN_ECP_ATR, null)
  };

  public RutokenATRs() {}
  
  /**
   * The loop stops at the first entry whose result is not UNKNOWN.
   */
  public RutokenCardType getTokenType(byte[] pbATR)
  {
    RutokenCardType card = new RutokenCardType(RutokenCardType.UNKNOWN);
    
    for (int i = 0; (i < cfgATR.length) && (card.Value() == RutokenCardType.UNKNOWN); i++)
      card = cfgATR[i].isATRMatch(pbATR);
    
    return card;
  }
  
  public class RutokenCardType
    extends rtUtil.Enum
  {
    public static final short RUTOKEN_S = 1;
    
    public static final short RUTOKEN_LITE = 2;
    
    public static final short RUTOKEN_ECP = 3;
    
    public static final short UNKNOWN = 255;


    public RutokenCardType(short type)
    {
      super(type);
    }
  }
  
  class ATRInfo
  {
    private RutokenATRs.RutokenCardType type;
    private short[] ATR;
    private short[] ATRMask;
    
    public ATRInfo(short atrType, short[] atrValue, short[] atrMask)
    {
      type = new RutokenATRs.RutokenCardType(atrType);
      ATR = atrValue;
      if (atrMask != null)
      {
        ATRMask = atrMask;
      }
      else
      {
        // A null mask becomes all -1, which is 0xFF as a byte, so the AND in isATRMatch leaves
        // every reader byte unchanged.
        ATRMask = new short[atrValue.length];
        
        Arrays.fill(ATRMask, (short)-1);
      }
    }
    
    /**
     * Lengths must be equal, or the result is UNKNOWN. Each reader byte ANDed with its mask byte
     * is compared, after promotion to int on both sides, with the reference byte, so 0xC2 matches
     * 0xC2 as -62 == -62. The first mismatch sets UNKNOWN, which also ends the loop.
     */
    public RutokenATRs.RutokenCardType isATRMatch(byte[] pbATR)
    {
      RutokenATRs.RutokenCardType card = new RutokenATRs.RutokenCardType(type.Value());
      if (pbATR.length == ATR.length)
        for (int i = 0; (i < pbATR.length) && (card.Value() == type.Value()); i++) {
          if ((pbATR[i] & (byte)ATRMask[i]) != (byte)ATR[i])
          {
            card = new RutokenATRs.RutokenCardType(RutokenATRs.RutokenCardType.UNKNOWN);
          }
        }
      else
        card = new RutokenATRs.RutokenCardType(RutokenATRs.RutokenCardType.UNKNOWN);
      return card;
    }
  }
  
}
