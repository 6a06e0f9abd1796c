/*
 * Stand-in for the OpenCard Framework: the channel to the card, over javax.smartcardio.
 */
package opencard.core.service;

import javax.smartcardio.CardException;

import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

public class CardChannel {
    private final javax.smartcardio.CardChannel channel;

    CardChannel(javax.smartcardio.CardChannel channel) {
        this.channel = channel;
    }

    public ResponseAPDU sendCommandAPDU(CommandAPDU command) throws CardException {
        return new ResponseAPDU(channel.transmit(new javax.smartcardio.CommandAPDU(command.getBuffer())).getBytes());
    }
}
