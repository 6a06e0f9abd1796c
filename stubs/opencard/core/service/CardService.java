/*
 * Stand-in for the OpenCard Framework: a card service, created for a card by SmartCard, which
 * hands the card over before the service's constructor runs.
 */
package opencard.core.service;

public class CardService {
    private final SmartCard card = SmartCard.CREATING.get();
    private CardChannel channel;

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
