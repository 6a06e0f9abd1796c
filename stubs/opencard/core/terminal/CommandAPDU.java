/*
 * Stand-in for the OpenCard Framework: a command sent to the card.
 */
package opencard.core.terminal;

public class CommandAPDU {
    private final byte[] buffer;

    public CommandAPDU(byte[] buffer) {
        this.buffer = buffer;
    }

    public byte[] getBuffer() {
        return buffer;
    }
}
