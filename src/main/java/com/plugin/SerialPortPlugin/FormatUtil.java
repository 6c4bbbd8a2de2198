/*
 * Converts between hex text and byte arrays and builds integers from byte ranges. Each static
 * method stands alone with no shared state. SerialDataHandler and SerialPortManager use
 * bytes2HexString to render received serial bytes when a device is in hex mode.
 */
package com.plugin.SerialPortPlugin;

/**
 * 数据格式转换工具类
 */
public class FormatUtil {
    
    /**
     * String转换为Byte（十六进制）
     * 
     * @param hexString 十六进制字符串
     * @return byte数组
     */
    public static byte[] hexString2Bytes(String hexString) {
        if (hexString == null || hexString.trim().equals("")) {
            return new byte[0];
        }
        // Two characters make one byte, so an odd-length string drops its last character, and a
        // non-hex pair makes Integer.parseInt throw NumberFormatException. Example: "0aFF" gives
        // {0x0a, (byte)0xff}.
        byte[] byteArray = new byte[hexString.length() / 2];
        for (int i = 0; i < hexString.length() / 2; i++) {
            String subStr = hexString.substring(i * 2, i * 2 + 2);
            byteArray[i] = (byte) Integer.parseInt(subStr, 16);
        }
        return byteArray;
    }
    
    /**
     * 将byte数组转换为十六进制字符串
     * 
     * @param bytes byte数组
     * @return 十六进制字符串
     */
    public static String bytes2HexString(byte[] bytes) {
        StringBuilder hexstr = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff stops sign extension, so byte -1 prints as "ff". Output is
            // lowercase, two digits per byte.
            hexstr.append(String.format("%02x", b & 0xff));
        }
        return hexstr.toString();
    }
    
    /**
     * 将byte数组转换为十六进制字符串
     * 
     * @param b byte数组
     * @param size 最大长度限制
     * @return 十六进制字符串
     */
    public static String bytes2HexString(byte[] b, int size) {
        StringBuilder ret = new StringBuilder(size);
        int i = 0;
        for (byte bb : b) {
            i++;
            // size counts bytes, not characters, so the result holds at most 2*size hex digits.
            if (i > size) {
                break;
            }
            ret.append(String.format("%02x", bb & 0xff));
        }
        return ret.toString();
    }
    
    /**
     * 将byte数组转换为int值
     * 
     * @param data byte数组
     * @param offset 偏移量
     * @param len 长度
     * @param bigEndian 拼接类型标识，false，index越高字节位权越高，true，index越高字节位权越低
     * @return 对应的int值
     */
    public static int byteArrayToInt(byte[] data, int offset, int len, boolean bigEndian) {
        int retVal = 0;
        // With bigEndian the last byte of the range has weight 1; otherwise the first byte does.
        // For {0x12, 0x34}, offset 0, len 2, true gives 0x1234 and false gives 0x3412. Each byte
        // is masked to 0..255 before shifting.
        if (bigEndian) {
            for (int i = 0; i < len; i++) {
                retVal += (data[offset + len - i - 1] & 0x000000FF) << (i * 8);
            }
        } else {
            for (int i = 0; i < len; i++) {
                retVal += (data[offset + i] & 0x000000FF) << (i * 8);
            }
        }
        return retVal;
    }
}
