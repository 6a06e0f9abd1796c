/*
 * Declares the operations of a card reader channel: connecting by reader and card name patterns,
 * sending commands that come back as Response objects, disconnecting, and taking or releasing
 * exclusive access, with clear calls that reset that access state.
 */
package nornedor.reader;

import java.nio.ByteOrder;

public interface IJavaReader {
    //открываем канал с ридером
    Response ConnectPCSC(String readerName, String protocol, byte[] mask) throws Exception;
    //закрываем канал с ридером
    Response DisconnectPCSC() throws Exception;
    //считываем/записываем данные с ридера
    Response SendAPDU(APDU apdu, ByteOrder format) throws Exception;
    //получаем состояния канала с ридером
    boolean getConnectState();
    //попытка организовать эксклюзивный доступ к ридеру (возможно в момент обращения кто-то удерживал его, поэтому следует сначала проверить возможность).
    boolean beginExclusive() throws Exception;
    /**
     * Counterpart of beginExclusive; it releases exclusive access.
     */
    boolean endExclusive() throws Exception;
    //подчищаем начало и конец эксклюзивного доступа, после краша ридера возможно потребуется повторить вызов функций
    void clearBeginExclusive() throws Exception;
    void clearEndExclusive() throws Exception;
}
