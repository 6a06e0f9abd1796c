package nornedor.JCP;

import java.util.Enumeration;
import java.util.Vector;

import opencard.core.service.CardServiceFactory;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.CardType;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminalException;

import nornedor.token.RutokenATRs;

/**
 * <b>Class: </b>Card service factory
 * @remark Final class
 */
public final class RutokenCardServiceFactory extends CardServiceFactory
{
	private RutokenATRs atrs;

    /**
     * <b>Constructor: </b> Initialize base operation attribute
     * @throws Exception If error occur
     */
    public RutokenCardServiceFactory() throws Exception
    {
    	atrs = new RutokenATRs();
    }

	/**
	 * Return card type
	 */
	protected CardType getCardType(CardID cardid, CardServiceScheduler scheduler)
	        throws CardTerminalException
	{
		return new CardType(atrs.getTokenType(cardid.getATR()).Value());
	}

	/**
	 * Return all classes of token
	 */
	protected Enumeration getClasses(CardType cardtype)
	{
		Vector vector = new Vector(1);
		if(cardtype.getType() == RutokenATRs.RutokenCardType.RUTOKEN_S || cardtype.getType() == RutokenATRs.RutokenCardType.RUTOKEN_LITE || cardtype.getType() == RutokenATRs.RutokenCardType.RUTOKEN_ECP)
			vector.add(RutokenMediaOCF.class);
		return vector.elements();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
    {
        return "RutokenFactory";
    }
}
