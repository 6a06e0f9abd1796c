/*
 * Stand-in for the OpenCard Framework: a card service, created for a card by SmartCard through
 * its default constructor; the card is handed over by initialize() after that.
 */
package opencard.core.service;

public class CardService {
    private SmartCard card;
    private CardChannel channel;

    protected void initialize(CardServiceScheduler scheduler, SmartCard card, boolean blocking) {
        this.card = card;
    }

    public SmartCard getCard() {
        return card;
    }

    protected void allocateCardChannel() {
        setCardChannel(new CardChannel(card.card.getBasicChannel()));
    }

    protected CardChannel getCardChannel() {
        return channel;
    }

    protected void releaseCardChannel() {
        setCardChannel(null);
    }

    protected void setCardChannel(CardChannel channel) {
        this.channel = channel;
    }
}
