/*
 * Stand-in for the OpenCard Framework: the identity of a card, its ATR.
 */
package opencard.core.terminal;

public class CardID {
    private final byte[] atr;

    public CardID(byte[] atr) {
        this.atr = atr;
    }

    public byte[] getATR() {
        return atr;
    }
}
