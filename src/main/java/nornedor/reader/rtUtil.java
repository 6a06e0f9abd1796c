/*
 * Static helpers for the reader layer: turning hex path strings into byte identifiers with
 * optional pairwise byte swapping, splitting values into bytes by a ByteOrder, handling
 * NUL-separated multi-strings closed by an extra NUL, and emptying, deleting or copying files.
 * preparePath chains checkPath, hexStringToByteArray and byteArray2WordLittleEndian.
 */
package nornedor.reader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.LinkedList;

public class rtUtil {
    public static class Enum{
        protected short _enumValue;
        protected Enum(short enumValue) { _enumValue = enumValue;}
        public short Value() { return _enumValue;}
    }
    public static String toHexString(int iValue){
        // The value is taken as 16 bits, so a negative short id such as (short) 0x8001 gives 8001;
        // OR-ing with 0x10000 forces a leading digit that substring then drops, giving four
        // zero-padded digits; for example, 0x3F becomes 003F.
        return Integer.toHexString(iValue & 0xFFFF | 0x10000).substring(1).toUpperCase();
    }
    public static byte[] hexStringToByteArray(String s) {
        // Expects an even number of hex digits, two characters per byte, so 3F00 gives 3F 00.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    // double backslash & slash
    public static String checkPath(String path) throws Exception {
        // The regex matches a doubled backslash or a slash and removes it, so 3F00/0001 becomes
        // 3F000001.
        return path.replaceAll("\\\\\\\\|/", "");
    }

    public static String filePath2FolderPath(String path) throws Exception{
        // Drops the last four characters, so 3F000001 gives 3F00.
        return path.substring(0, path.length()-4);
    }

    public static byte[] preparePath(String path, ByteOrder direction) throws Exception {
        String replacedString = rtUtil.checkPath(path);
        byte[] cPathId = rtUtil.hexStringToByteArray(replacedString);
        // Example: 3F00/0001 becomes 3F 00 00 01, which is swapped in place to 00 3F 01 00 for
        // LITTLE_ENDIAN.
        if (direction == ByteOrder.LITTLE_ENDIAN)
            rtUtil.byteArray2WordLittleEndian(cPathId);
        return cPathId;
    }

    public static short path2Id(String path) throws Exception {
        // Only the last four characters are parsed, as an int, so ids of 8000 and above fit too.
        return (short) Integer.parseInt(path.substring(path.length() - 4), 16);
    }

    public static byte[] byteArray2WordLittleEndian(byte[] buffer) {
        int rotateCount = buffer.length;
        byte tmp;
        // Swaps each byte pair in place and returns the same array; it expects an even length.
        for (int itr = 0; itr < rotateCount; itr += 2) {
            tmp = buffer[itr];
            buffer[itr] = buffer[itr + 1];
            buffer[itr + 1] = tmp;
        }
        return buffer;
    }
    public static byte getLoByte(int val, ByteOrder format){
        // For 0x1234, BIG_ENDIAN gives lo 0x34 and hi 0x12, and any other order swaps them, so
        // writing hi then lo lays the bytes out in that order.
        return format == ByteOrder.BIG_ENDIAN ? (byte) (val & 0x00FF) : (byte) ((val >> 8) & 0x00FF);
    }
    public static byte getHiByte(int val, ByteOrder format){
        return format == ByteOrder.BIG_ENDIAN ? (byte) ((val >> 8) & 0x00FF) : (byte) (val & 0x00FF);
    }
    public static void multiString2ListString(char[] multiString, LinkedList<String>[] listString, String prefix){
        if (listString == null)
            return;

        // listString[0] is the output slot; it is created if absent and cleared before filling.
        if ((multiString == null) || (multiString.length == 0)) {
            if (listString[0] == null)
                listString[0] = new LinkedList<String>();
            listString[0].clear();
            return;
        }

        int sizeOfString = 0, i=0;

        if (listString[0] == null)
            listString[0] = new LinkedList<String>();
        listString[0].clear();

        // Each string ends at a NUL and the list ends at an empty string, so A, NUL, B, NUL, NUL
        // gives A and B; prefix keeps strings that contain it anywhere.
        while (multiString[i] != '\0') {
            sizeOfString = 0;
            while (multiString[i+sizeOfString] != '\0'){ sizeOfString++;}
            String tmp = new String(multiString, i, sizeOfString);
            if (prefix == null || tmp.indexOf(prefix) != -1)
                listString[0].add(tmp);

            i += sizeOfString + 1;
        }
    }

    public static boolean cmpMultiString(char[] first, char[] second) {
        if ((first == null) || (second == null))
            return false;

        if ((first[0] == '\0') && (second[0] == '\0'))
            return true;

        int len;
        int i = 0;

        if (first.length <= second.length)
            len = first.length;
        else
            len = second.length;

        // Walks the first list char by char within the shorter length, stepping both lists past a
        // shared separator; the final check requires both to stop at the same terminator.
        while (first[i] != '\0') {
            if ((i >= len) || (first[i] != second[i]))
                return false;
            i++;
            if ((first[i] == '\0') && (second[i] == '\0'))
                i++;
        }
        if (first[i] != second[i])
            return false;
        return true;
    }

    public static char[] copyMultiString(char[] src, char[] dst) {
        if (src == null)
            return null;

        int i, len = 0;
        // Counts characters plus separators: a character followed by NUL adds two, then one more
        // covers the closing NUL, so A, NUL, B, NUL, NUL measures 5.
        while (src[len] != '\0') {
            if (src[len + 1] != '\0') {len++;}
            else {len += 2;}
        }
        len++;

        // dst is reused only when it is large enough; otherwise a new array is made, so callers
        // must take the return value.
        if ((dst == null) || (dst.length < len)) {
            dst = new char[len];
        }

        i = 0;
        while (src[i] != '\0') {
            while (src[i] != '\0') {
                dst[i] = src[i];
                i++;
            }
            dst[i] = src[i];
            i++;
        }
        dst[i] = src[i];
        return dst;
    }
    public static boolean doEmptyAndDelete(String sFileEntry, boolean isEmpty){
        FileOutputStream os = null;
        File file = null;
        boolean flagDelete = false;
        try {
            file = new File(sFileEntry);
            // Returns false when the path is missing, isn't a regular file, or anything throws.
            // When isEmpty is set, opening the file for writing first truncates it to zero length.
            if (file.exists() && file.isFile()) {
                if (isEmpty){
                    os = new FileOutputStream(file);
                    os.close();
                    os = null;
                }
                flagDelete = file.delete();
            }
            return flagDelete;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if(os != null)
                    os.close();
            }
            catch (Exception ex){}
        }
    }
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        if(!destFile.exists()) {
            destFile.createNewFile();
        }

        long size = sourceFile.length();
        FileChannel source = new FileInputStream(sourceFile).getChannel();
        try {
            FileChannel destination = new FileOutputStream(destFile).getChannel();
            try {
                long count = 0;
                // transferTo may move fewer bytes than asked, so the loop continues from the
                // running count until the size read at the start has been copied.
                while (count < size) {
                    count += source.transferTo(count, size - count, destination);
                }
            }
            finally {
                destination.close();
            }
        }
        finally {
            source.close();
        }
    }
}
