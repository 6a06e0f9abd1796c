/*
 * Stand-in for the JCP host: the key store reader over OCF. lock() takes the card through the
 * OCF stand-in and hands the card service of the registered factories as the media.
 */
package ru.CryptoPro.JCP.KeyStore.OCF;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import opencard.core.service.CardService;
import opencard.core.service.CardServiceFactory;
import opencard.core.service.SmartCard;

import ru.CryptoPro.JCP.KeyStore.MediaInterface;
import ru.CryptoPro.JCP.KeyStore.ReaderInterface;
import ru.CryptoPro.JCP.pref.ClassRegistry;

public class OCFReader implements ReaderInterface {
    public MediaInterface lock() throws IOException {
        try {
            List<CardServiceFactory> factories = new ArrayList<>();
            for (String name : OpenCardProperties.getCardFactories())
                factories.add((CardServiceFactory) ClassRegistry.create(name));
            SmartCard card = SmartCard.connect();
            CardService service = card.getCardService(factories);
            if (service == null) {
                card.close();
                throw new IOException("No card service for the card");
            }
            return (MediaInterface) service;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public static void unlock(SmartCard card) {
        try {
            card.close();
        } catch (Exception e) {
            // the card is gone already
        }
    }
}
