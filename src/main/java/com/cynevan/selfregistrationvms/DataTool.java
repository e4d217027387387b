/*
 * Converts between byte arrays, longs and hex text, and parses one fixed-layout advertisement
 * packet. isDirect copies a 17-byte block out of the packet and renders each field with
 * bytesToHexString for logging. It then builds its result from the flag byte and a weight field.
 * The other helpers stand alone, and no state is shared between calls.
 */
package com.cynevan.selfregistrationvms;

import android.util.Log;

/**
 *
 * data conversion工具类
 */
public class DataTool {
    /***
     * 将long型数字的高7个字节转换成7字节的数组
     */
    public static byte[] long2Bytes(long num) {
        // Big-endian: ix 0 reads bits 63..56 (offset 56) and ix 6 reads bits 15..8 (offset 8), so
        // the lowest byte of num is never copied.
        byte[] byteNum = new byte[7];
        for (int ix = 0; ix < 7; ++ix) {
            int offset = 64 - (ix + 1) * 8;
            byteNum[ix] = (byte) ((num >> offset) & 0xff);
        }
        return byteNum;
    }

    /***
     * 转16进制，字节之间以空格分隔
     */
    public static String byte2HexStr(byte[] b) {
        String stmp = "";
        StringBuilder sb = new StringBuilder("");
        for (int n = 0; n < b.length; n++) {
            stmp = Integer.toHexString(b[n] & 0xFF);
            // Padding makes 0x0A come out as "0A" after uppercasing; trim removes only the
            // trailing space, and an empty array gives "".
            sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
            sb.append(" ");
        }
        return sb.toString().toUpperCase().trim();
    }

    public static String bytesToHexString(byte[] src){
        StringBuilder stringBuilder = new StringBuilder("");
        // Returns null rather than "" for empty input, so string concatenation by callers yields
        // "null". Output is lowercase with no separators, e.g. {0x0A, 0xFF} gives "0aff".
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv).append("");
        }
        return stringBuilder.toString();
    }

    public static String bytesToHexString1(byte[] bytes)

    {

        if (bytes == null || bytes.length <= 0)

        {

            return null;

        }

        // Passes offset 0 and the full length, giving the uppercase form of the same hex.
        return bytesToHexString(bytes, 0, bytes.length);

    }

    public static String bytesToHexString(byte[] src, int offset,int length) {
        if (src == null || src.length <= 0) return null;
        // length is an exclusive end index, not a count: offset 2 and length 5 read indices 2 to
        // 4. A length past src.length throws ArrayIndexOutOfBoundsException.
        if (offset >= length) return null;
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = offset; i < length; ++i) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv.toUpperCase());
        }
        return stringBuilder.toString();
    }

    /**
     * 以空格分隔的16进制转字符
     */

    public static String print10(String hex) {
        StringBuffer stringBuffer = new StringBuffer();

        // Each space-separated token must be valid hex or parseInt throws NumberFormatException;
        // "48 69" yields "Hi".
        String t[] = hex.split(" ");
        for (int i = 0; i < t.length; i++) {
            stringBuffer.append(String.valueOf((char) Integer.parseInt(t[i], 16)));
        }
        return stringBuffer.toString();
    }

    /**
     * 解析广播里面的厂商数据，返回"设备标识_重量kg"
     * @param directInformation
     *            广播数据
     */
    public static String isDirect(byte[] directInformation) {
        Log.e("DataTools", "初始值的结果----》" + DataTool.bytesToHexString(directInformation));
        byte[] manufacturerData = new byte[17];
        // The packet needs at least 26 bytes or arraycopy throws IndexOutOfBoundsException;
        // indices below are relative to this 17-byte block.
        System.arraycopy(directInformation, 9, manufacturerData, 0, 17);// 从第9字节开始的17字节厂商数据
        Log.e("DataTools", "厂商数据----  " + DataTool.bytesToHexString(manufacturerData));

        byte[] Company_ID = new byte[2];
        System.arraycopy(manufacturerData, 0, Company_ID, 0, 2);
        Log.e("DataTools", "----Company_ID    " + DataTool.bytesToHexString(Company_ID));

        // 设备类型
        byte[] Device_Type = new byte[1];
        System.arraycopy(manufacturerData, 2, Device_Type, 0, 1);
        Log.e("DataTools", "----Device_Type   " + DataTool.bytesToHexString(Device_Type));

        // 设备标识
        byte[] Device_Flag = new byte[1];
        System.arraycopy(manufacturerData, 3, Device_Flag, 0, 1);
        // This two-digit lowercase hex of the flag byte becomes the prefix of the returned string.
        String power = DataTool.bytesToHexString(Device_Flag);
        Log.e("DataTools", "----Device_Flag   " + power);

        // 电池电量，设备标识后的一个字节
        byte[] Device_Power = new byte[1];
        System.arraycopy(manufacturerData, 4, Device_Power, 0, 1);
        Log.e("DataTools", "----Device_Power  " + DataTool.bytesToHexString(Device_Power));

        // 自定义数据，6字节
        byte[] Custom_Data = new byte[6];
        System.arraycopy(manufacturerData, 5, Custom_Data, 0, 6);
        Log.e("DataTools", "----Custom_Data   " + DataTool.bytesToHexString(Custom_Data));

        // 开始取出重量（低字节在前）
        String Custom_Data_11 = "", Custom_Data_22 = "";
        byte[] Custom_Data_1 = new byte[1];
        System.arraycopy(manufacturerData, 5, Custom_Data_1, 0, 1);
        Custom_Data_11 = DataTool.bytesToHexString(Custom_Data_1);

        byte[] Custom_Data_2 = new byte[1];
        System.arraycopy(manufacturerData, 6, Custom_Data_2, 0, 1);
        Custom_Data_22 = DataTool.bytesToHexString(Custom_Data_2);

        // Bytes 5 and 6 are little-endian, so the high byte's hex goes first: 0x2C, 0x01 gives
        // "012c", which is 300, and dividing by 10 gives 30.0.
        String ww = Custom_Data_22 + Custom_Data_11;

        String _weight = "";
        _weight = Integer.parseInt(ww, 16) / 10.0f + "";
        Log.e("DataTools", "----Custom_Data_w   " + Integer.parseInt(ww, 16) / 10.0f);

        // MAC地址
        byte[] Mac_Address = new byte[6];
        System.arraycopy(manufacturerData, 11, Mac_Address, 0, 6);
        Log.e("DataTools", "----Mac_Address   " + DataTool.bytesToHexString(Mac_Address));

        // All other fields are only logged; the result is flag hex, an underscore, then the
        // weight, e.g. "0a_30.0kg".
        return power + "_" + _weight + "kg";
    }
}
