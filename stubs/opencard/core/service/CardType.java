/*
 * Stand-in for the OpenCard Framework: the card type a factory tells from the card's ATR.
 */
package opencard.core.service;

public class CardType {
    private final int type;

    public CardType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
