/*
 * Holds a command as a byte array, either copied from a caller's buffer or assembled from five
 * header bytes and data; command() returns that internal array itself.
 */
package nornedor.reader;

import java.util.Arrays;

public class APDU {
    // apdu command
    protected byte[] command;

    public byte[] command() {
        return command;
    }

    // формируем ури объект из данных
    public APDU(byte[] cmd) {
        // The command is copied, so later edits to cmd don't change it.
        command = new byte[cmd.length];
        System.arraycopy(cmd, 0, command, 0, cmd.length);
    }

    // формируем APDU команду чтения | записи
    public APDU(byte cla,
                byte ins,
                byte p1,
                byte p2,
                byte p3,
                byte[] data) {

        // Layout is five header bytes, then the data, then two trailing bytes left zero.
        command = new byte[5 + data.length + 2];

        // добавили заголовки
        command[0] = cla;
        command[1] = ins;
        command[2] = p1;
        command[3] = p2;
        command[4] = p3;

        // добавили данные
        System.arraycopy(data, 0, command, 5, data.length);
    }

    public void clear() {
        if (command != null) {
            Arrays.fill(command, (byte) 0);
        }
    }
}
