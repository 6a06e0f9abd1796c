/*
 * Stand-in for the OpenCard Framework: a factory that tells its cards from their ATR and
 * names the card service classes for them.
 */
package opencard.core.service;

import java.util.Enumeration;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminalException;

public abstract class CardServiceFactory {
    protected abstract CardType getCardType(CardID cardID, CardServiceScheduler scheduler) throws CardTerminalException;

    protected abstract Enumeration getClasses(CardType type);
}
