/*
 * Carries the result of one reader exchange: the status word, the answer bytes with their length,
 * a copy of the sent command, and the byte order of numbers in the answer. Constructors and setSW
 * go through a private setter that keeps arrays by reference, while the public six-argument
 * setResponse copies them when asked. The answer can be read back as a 4-byte int or a 2-byte
 * short in the stored order, or searched for a tag inside a template that starts with 0x62; all
 * three TLV lookups are bounded by tlvLimit.
 */
package nornedor.reader;

import java.nio.ByteOrder;
import java.util.Arrays;

public final class Response {
    // код ответа
    private short SW;
    // одномерный массив с DO апдейта
    // данные могут располагаться в разном порядке, зависит от config, в response - фиксируем
    private byte[] answerAPDU;
    // длина массива
    private int answerSize;
    // копия команды с которой мы пытались читать данные
    private byte[] saveAPDU;
    // формат числ при чтении - апдейта из ридера может отавить числа как в MSB  ( BIG_ENDIAN) так и в LSB ( LITTLE_ENDIAN )
    private ByteOrder formatData;

    // байт-код TLV

    // байт-код размера тела файла
    public static final byte TAG_FILEBODYSIZE_0x80 = (byte) 0x80;
    // байт-код размера заголовка файла
    public static final byte TAG_FILEBODYHEADERSIZE_0x81 = (byte) 0x81;
    // байт-код атрибутов безопасности каталога / файла
    public static final byte TAG_SECATTR_0x86 = (byte) 0x86;
    // байт код описателя файла
    public static final byte TAG_DESCRIPTOR_0x82 = (byte) 0x82;
    // байт код ID файла
    public static final byte TAG_ID_0x83 = (byte) 0x83;
    // байт код текущего состояния
    public static final byte TAG_LCSInteger_0x8A = (byte) 0x8A;


    // коды ошибок

    // код успешного выполнения команды
    public static final short swSUCCESS = (short) 0x9000;

    // конструкторы
    public Response() {
        // по умолчанию ошибка
        setResponse((short) 0x6985, null, 0, null, ByteOrder.LITTLE_ENDIAN, false);
    }

    /**
     * The byte order stays null here, so the int and short readers take their big-endian branch.
     */
    public Response(short sw) {
        setResponse(sw, null, 0, null);
    }

    // get методы
    // возвращает response code (SW1 + SW2)
    public short getSW() {
        return SW;
    }

    // возвращает SW1
    public byte getSW1() {
        // For SW 0x9000 this yields 0x90; the mask drops the sign-extended bits.
        return (byte) ((SW >> 8) & 0xFF);
    }

    // возвращает SW2
    public byte getSW2() {
        return (byte) (SW & 0xFF);
    }

    // set методы

    // установка response code (SW1 + SW2)
    public Response setSW(short sw) {
        // Any stored answer and command are dropped, but the current byte order is kept.
        setResponse(sw, null, 0, null);
        return this;
    }

    // массива с ответом
    public byte[] getAnswer() {
        return answerAPDU;
    }

    // размер массива с ответом
    public int getAnswerSize() {
        return answerSize;
    }

    // установка ответа
    private void setAnswer(byte[] answer, int answerSize, boolean copy) {
        if (copy) {
            // With copy true the answer is cloned; otherwise the caller's array is kept
            // and shared with this object.
            this.answerAPDU = answer != null ? answer.clone() : null;
        } else
            this.answerAPDU = answer;
        // answerSize is stored as given and is not checked against the array; the TLV lookups
        // clamp it through tlvLimit.
        this.answerSize = answerSize;
    }

    // формат который содержит числовые данные которые приходят от ридера
    public ByteOrder getFormat() {
        return formatData;
    }

    // установка формата
    public void setFormat(ByteOrder format) {
        this.formatData = format;
    }

    // установка сохраненной команды
    private void setAPDU(byte[] command, boolean copy) {
        // The field is reset first, so a null command leaves no earlier copy behind.
        this.saveAPDU = null;
        if (command != null)
            if (copy)
                this.saveAPDU = command.clone();
            else
                this.saveAPDU = command;
    }

    // установка ответа
    private void setResponse(short sw, byte[] answer, int answerSize, byte[] saveCommand) {
        // The private form never copies and leaves formatData untouched.
        this.SW = sw;
        setAnswer(answer, answerSize, false);
        setAPDU(saveCommand, false);
    }

    // установка ответа
    public void setResponse(short sw, byte[] answer, int answerSize, byte[] saveCommand, ByteOrder format, boolean copy) {
        this.SW = sw;
        setAnswer(answer, answerSize, copy);
        setAPDU(saveCommand, copy);
        this.formatData = format;
    }

    // проверяем, прошел ли выполнение команды succes
    public boolean isSuccess() {
        return (this.SW == swSUCCESS);
    }

    // метод для подчистки данных в Response объекте
    public void clear() {
        // The arrays are zeroed in place, so where they were stored by reference this also wipes
        // the caller's buffers.
        if (answerAPDU != null)
            Arrays.fill(answerAPDU, (byte) 0);
        if (saveAPDU != null)
            Arrays.fill(saveAPDU, (byte) 0);
    }


    // возвращает дэо как integer
    // соответствует политике словности
    // returns -1 unless the answer is exactly 4 bytes long
    public int getAnswerInt() {
        // Example: answer 01 02 03 04 gives 0x04030201 with LITTLE_ENDIAN and 0x01020304
        // otherwise.
        boolean isWrongSize = true;
        if (getFormat() == ByteOrder.LITTLE_ENDIAN) {
            if (this.answerSize == 4)
                isWrongSize = false;
            // Each byte is masked after shifting because Java sign-extends bytes, so a byte such
            // as 0x80 would otherwise spread ones into the higher bits.
            return isWrongSize ? -1 : (this.answerAPDU[3] << 24) & 0xFF000000 |
                    (this.answerAPDU[2] << 16) & 0x00FF0000 |
                    (this.answerAPDU[1] << 8) & 0x0000FF00 |
                    this.answerAPDU[0] & 0x000000FF;
        } else {
            if (this.answerSize == 4)
                isWrongSize = false;
            return isWrongSize ? -1 : (this.answerAPDU[0] << 24) & 0xFF000000 |
                    (this.answerAPDU[1] << 16) & 0x00FF0000 |
                    (this.answerAPDU[2] << 8) & 0x0000FF00 |
                    this.answerAPDU[3] & 0x000000FF;
        }
    }

    // возвращает DO как short
    public short getAnswerShort() {
        // Reads only the first two answer bytes, without checking answerSize; bytes 34 12 give
        // 0x1234 with LITTLE_ENDIAN and 0x3412 otherwise.
        if (getFormat() == ByteOrder.LITTLE_ENDIAN)
            return (short) ((this.answerAPDU[1] << 8) & 0xFF00 |
                    this.answerAPDU[0] & 0x00FF);
        else
            return (short) ((this.answerAPDU[0] << 8) & 0xFF00 |
                    this.answerAPDU[1] & 0x00FF);
    }

    // граница данных ответа, доступных для разбора tlv
    private int tlvLimit(byte[] response) {
        // Scanning stops at the smaller of the declared size and the real array length, so a size
        // larger than the array cannot push reads past its end.
        return response == null ? 0 : Math.min(getAnswerSize(), response.length);
    }

    // получение short данных из tlv
    public short getTLVShort(byte tag, ByteOrder dataFormat) throws Exception {
        byte[] response = getAnswer();
        int limit = tlvLimit(response);
        // The answer must be at least three bytes long, start with 0x62 and have a second byte
        // above 2. That byte is compared as signed, so values of 0x80 and above fail. Entries
        // begin at offset 2.
        int curPointer = 0;
        // проверяем данные
        if (limit <= 2 ||
                response[0] != (byte) 0x62 ||
                response[1] <= 0x02)
            return -1;
        // Each entry is a tag, one length byte, then that many value bytes; the loop needs both
        // the tag and the length inside the limit.
        for (curPointer = 2; curPointer + 1 < limit; ) {
            int len = response[curPointer + 1] & 0xFF;
            // An entry whose value would run past the limit ends the search instead of being read.
            if (curPointer + 2 + len > limit)
                break;
            if (response[curPointer] != tag) {
                // A non-matching entry is skipped by its two header bytes plus its value.
                curPointer = curPointer + len + 2;
                continue;
            }
            // значение должно быть размером 2 байта
            if (len == 0x02) {
                // Example: in 62 08 80 02 00 10 83 02 3F 00 with tag 0x83, the 0x80 entry is
                // skipped to offset 6; BIG_ENDIAN then yields 0x3F00 and LITTLE_ENDIAN yields
                // 0x003F.
                if (dataFormat == ByteOrder.LITTLE_ENDIAN)
                    return (short) ((response[curPointer + 2] & 0xFF) + (response[curPointer + 3] << 8));
                else
                    return (short) ((response[curPointer + 3] & 0xFF) + (response[curPointer + 2] << 8));
            } else {
                // The first entry with the tag decides the result: any length other than 2 returns
                // -1 without looking at later entries.
                break;
            }
        }
        return -1;
    }

    // получение byte данных из tlv
    public byte getTLVByte(byte tag) throws Exception {
        byte[] response = getAnswer();
        int limit = tlvLimit(response);
        int curPointer = 0;
        // проверяем данные
        if (limit <= 2 ||
                response[0] != (byte) 0x62 ||
                response[1] <= 0x02)
            return -1;
        // Same scan as getTLVShort, but the matching entry must hold exactly one byte, which is
        // returned as is.
        for (curPointer = 2; curPointer + 1 < limit; ) {
            int len = response[curPointer + 1] & 0xFF;
            if (curPointer + 2 + len > limit)
                break;
            if (response[curPointer] != tag) {
                curPointer = curPointer + len + 2;
                continue;
            }
            // значение должно быть размером 1 байт
            if (len == 0x01)
                return response[curPointer + 2];
            else
                break;
        }
        return -1;
    }

    // получение byte-array данных из tlv
    public byte[] getTLVByteArray(byte tag) throws Exception {
        byte[] response = getAnswer();
        int limit = tlvLimit(response);
        int curPointer = 0;
        // проверяем данные
        if (limit <= 2 ||
                response[0] != (byte) 0x62 ||
                response[1] <= 0x02)
            return null;
        for (curPointer = 2; curPointer + 1 < limit; ) {
            int len = response[curPointer + 1] & 0xFF;
            if (curPointer + 2 + len > limit)
                break;
            if (response[curPointer] != tag) {
                curPointer = curPointer + len + 2;
                continue;
            }
            // Returns a fresh copy of a value of any length, with length 0 giving an empty array.
            // Null means the template check failed or the tag wasn't found within the limit.
            byte[] dataBuff = new byte[len];
            for (int i = 0; i < len; i++) {
                dataBuff[i] = response[curPointer + 2 + i];
            }
            return dataBuff;
        }
        return null;
    }

}
