/*
 * Stand-in for the OpenCard Framework: the card in a PC/SC reader, over javax.smartcardio.
 * The reader is the setting "opencard.reader" (a system property), by default the first reader
 * holding a card. Each factory is asked for the card's type and its classes; the first class is
 * created as the card's service and then handed the card.
 */
package opencard.core.service;

import java.util.Enumeration;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import opencard.core.terminal.CardID;

public class SmartCard {
    final Card card;
    private final CardID cardID;

    private SmartCard(Card card) {
        this.card = card;
        cardID = new CardID(card.getATR().getBytes());
    }

    public static SmartCard connect() throws CardException {
        String name = System.getProperty("opencard.reader");
        for (CardTerminal terminal : TerminalFactory.getDefault().terminals().list())
            if (name == null ? terminal.isCardPresent() : terminal.getName().equals(name))
                return new SmartCard(terminal.connect("*"));
        throw new CardException(name == null ? "No card in any reader" : "No reader " + name);
    }

    public CardID getCardID() {
        return cardID;
    }

    /** @return the card service of the first factory that hands a class, or null */
    public CardService getCardService(List<CardServiceFactory> factories) throws Exception {
        for (CardServiceFactory factory : factories) {
            Enumeration classes = factory.getClasses(factory.getCardType(cardID, null));
            if (classes.hasMoreElements()) {
                CardService service = (CardService) ((Class) classes.nextElement()).getDeclaredConstructor().newInstance();
                service.initialize(null, this, true);
                return service;
            }
        }
        return null;
    }

    public void close() throws CardException {
        card.disconnect(false);
    }
}
