/*
 * Builds hex command strings, sends them through swipeHandler.transmit via sendCommand and unpacks
 * the replies. Most public readers first check is_connected and return null when the handler is
 * missing or disconnected, then send a Constants code followed by a hex argument and pass the
 * reply to parseResult, which keeps only replies starting with "00". sendCommand clears polling
 * and waits 100 ms before every command except those starting with code0101 or code0D01 or equal
 * to code1101, the forms CardPollingRunnable probes with. make_msg_body and parseResponseData
 * build and check frames that end in a byte-sum checksum.
 */
package com.symevan;

import android.annotation.SuppressLint;
import android.util.Log;

@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
public class Settings {

	public static String PLAIN_STATE_KEY = "Mpos_Plain_state";
	public static String BPOS_STATE_KEY = "Mpos_BPos_state";
	public static String DUKPT_STATE_KEY = "Mpos_dukpt_state";
	public static String UNIONPAY_STATE_KEY = "Mpos_UnionPay_state";
    public static String printAlignLeftKey = "Mpos_print_align_left";
	public static String printAlignCenterKey = "Mpos_print_align_center";
	public static String printAlignRightKey = "Mpos_print_align_right";

	/**
	 * 正常打印（1倍宽，1倍高）
	 */
    public static String printTextNormalKey = "Mpos_print_text_normal";

	/**
	 * 二倍高打印
	 */
    public static String printTextDoubleHeightKey = "Mpos_print_text_double_height";

	/**
	 * 二倍宽打印
	 */
    public static String printTextDoubleWidthKey = "Mpos_print_text_double_width";

	/**
	 * 二倍高,二倍宽
	 */
    public static String printTextDoubleSizeKey = "Mpos_print_text_double_size";

    public static String printFontDefaultKey = "Mpos_print_font_default";

    public static String printFontNewKey = "Mpos_print_font_new";

    public static String printFontLatinKey = "Mpos_print_font_latin";

    private static String TAG = "Settings";
    private static Settings instance;
    // Loop condition of CardPollingRunnable; pause() clears it, and the runnable clears it itself
    // when it reports a card.
    boolean polling = false;

    // Shared index used by a(), c() and sendApdu; at 0, a() sends "010100" and c() sends "010200".
    public static int commandIndex = 0x00;

    public static int one = 0x01;
    public static int two = 0x02;

    public static int five = 0x05;

    // readPrefixed0A sends "0D01" plus this, giving "0D010A".
    public static String code0A = "0A";
    public static String code0B = "0B";
    public static String code0C = "0C";
    public static String code41 = "41";
    public static String code42 = "42";
    public static String code30 = "30";
    public static String code31 = "31";
    public static String code32 = "32";
    public static String code33 = "33";
    public static String code34 = "34";
    public static String code35 = "35";
    public static String code36 = "36";

    public static String code00 = "00";
    public static String code01 = "01";
    public static String code03 = "03";
    // Same value as code01, just as code03b matches code03.
    public static String code01b = "01";
    public static String code08 = "08";
    public static String code02 = "02";
    public static String code07 = "07";
    public static String code03b = "03";
    public static String code05 = "05";
    public static String code06 = "06";

    // Set outside this class; every command goes out through its transmit, and is_connected guards
    // against it being null.
    SwipeHandler swipeHandler;
    

    private String build_normal_body(String msgHead, String msgBody) {
        return make_msg_body("ffffffff", msgHead, msgBody);
    }

    /**
     * 构建消息帧：ef01 + 类型 + 指令头 + 长度 + 消息体 + 校验和
     *
     * @param mType
     * @param msgHead
     * @param msgBody
     * @return
     */
    private String make_msg_body(String mType, String msgHead, String msgBody) {

        StringBuffer msg = new StringBuffer();
        msg.append("ef01")
                .append(mType)//Message type
                .append(msgHead);
        // 长度等于消息正文的长度+2
        String msgBodyLen = get2ByteHex(msgBody.length() / 2 + 2);
        msg.append(msgBodyLen)
        .append(msgBody)
        .append(code_cal(msgHead, msgBodyLen, msgBody));
        return msg.toString();
    }

    // 按字节累加十六进制串，结果补足为4位十六进制
    private String code_cal(String msgHead, String msgBodyLen, String msgBody) {
        // Adds every two-digit hex byte of head, length and body, for example 01+00+05+0A+04+11 =
        // 0x25, then pads the lower-case hex sum to four digits, "0025"; a total above 0xFFFF
        // comes out longer than four digits.
        String sum = msgHead + msgBodyLen + msgBody;
        int i =0;
        int sumInt = 0;
        while (i < sum.length()) {
            String s1 = sum.substring(i, i + 2);
            sumInt += Integer.parseInt(s1, 16);
            i += 2;
        }
        String result = Integer.toHexString(sumInt);
        int len = result.length();
        StringBuilder z = new StringBuilder();
        for (int i2 = 0; i2 < 4 - len; i2++) {
            z.append("0");
        }
        z.append(result);
        return z.toString();

    }
    
    /**
     * 拼接指令索引、数据长度和数据。
     * 
     * @param cmdType
     * @param cmdIndex
     * @param data
     * @return
     */
    private String build_data_body(int cmdType, int cmdIndex, String data) {
        // Index byte, then data length in bytes as a high and a low byte, then the data: index 0
        // with "00B0" gives "00", "00", "02", "00B0".
        StringBuffer msg = new StringBuffer();
        msg.append(get1ByteHex(cmdIndex)) // 0-1
           .append(get1ByteHex(data.length() / 2 / 0x100)) // 1-2
           .append(get1ByteHex((data.length() / 2) % 0x100)) // 2-3
           .append(data); // 3~
        return msg.toString();
    }

    /**
     * <p>转为十六进制字符串，只有一位时前补0</p>
     */
    public static String get1ByteHex(int value) {
        // Lower-case result; values above 0xFF or below zero give more than two digits, for
        // example -1 gives "ffffffff".
        String result = Integer.toHexString(value);
        if (result.length() == 1) {
            return "0" + result;
        }
        return result;
    }

    /**
     * <p>2byte 16进制</p>
     * @param value
     */
    private String get2ByteHex(int value) {
        // Pads to four lower-case digits: 5 gives "0005", 0x1a2 gives "01a2".
        String result = Integer.toHexString(value);
        int len = result.length();
        StringBuilder z = new StringBuilder();
        if (len > 4) {result = result.substring(0, 4); }
        for (int i =0; i < 4 - len; i++) {
            z.append("0");
        }
        z.append(result);
        return z.toString();
    }

    /**
     * <p>以00开头表示成功，返回去掉状态码后的数据；否则返回null。</p>
     * @param str
     * @return
     */
    private String parseResult(String str) {
        // Null or "" gives null, "00" alone comes back as "00", "00ABCD" gives "ABCD", and any
        // reply not starting with "00" gives null.
        String result = "";
        if (str == null || str.equals("")) {
            Log.d(TAG, "getResultWithData:" + "str is null");
            return null;
        } else if (str.startsWith("00") && str.length() > 2) {
            result = str.substring(2);
        } else if (str.startsWith("00") && str.length() == 2) {
            result = str;
        } else {
            return null;
        }
        return result;
    }

    /**
     * 以01为指令头构建消息帧
     * @param index
     * @return
     */
    private String query_ic_card_status_command(String index) {
        // Header "01" with index as the body, framed by build_normal_body but not sent.
        return build_normal_body("01", index);
    }

    private boolean is_connected() {
        return swipeHandler != null && swipeHandler.isConnected();
    }
    
    //////////////////////////////////////////////////////////////
    // 导出(Export) Methods
    //////////////////////////////////////////////////////////////

    public String a()
    {
        if (!is_connected()) {
            return null;
        }
        return readByIndex(commandIndex);
    }

    public String readByIndex(int cmdType)
    {
        if (!is_connected()) {
            return null;
        }
        // For example cmdType 5 sends "010105"; sendCommand skips its pause for this prefix.
        return parseResult(sendCommand(Constants.code0101 + get1ByteHex(cmdType)));
    }
    
    /**
     * @param cmdType
     * @param cmdIndex
     * @param data
     * @return
     */
    @Deprecated
    public String queryLegacy(int cmdType, int cmdIndex, String data) {
        if (!is_connected()) {
            return null;
        }
        return parseResult(sendCommand(Constants.code0154 + build_data_body(cmdType, cmdIndex, data))); 
    }
    
    public String buildCommand(int cmdIndex, String flags) {
        // flags goes out as the data part of the frame, with cmdType 0.
        return queryLegacy(0, cmdIndex, flags);
    }

    /**
     * @param apdu
     */
    public String sendApdu(String apdu) {   
        // With index 0, apdu "00B0" sends "015400000200B0".
        return buildCommand(commandIndex, apdu);
    }

    public String readIndexFive()
    {
        if (!is_connected()) {
            return null;
        }
        return readByIndex(five);
    }

    /**
     * @param cmdType
     */
    public String readCodeByIndex(int cmdType)
    {
        if (!is_connected()) {
            return null;
        }
        // Unlike readByIndex, this prefix is not exempt, so sendCommand pauses and clears polling
        // first.
        return parseResult(sendCommand(Constants.code0102 + get1ByteHex(cmdType)));
    }

    public String readWithPrefix(String prefix)
    {
        if (!is_connected()) {
            return null;
        }
        return parseResult(sendCommand(Constants.code0D01 + prefix));
    }
    
    public String c() {
        if (!is_connected()) {
            return null;
        }
        return readCodeByIndex(commandIndex);
    }
    
    public String sendCommand(String cmd) {
        String result = null;
        // cmd must not be null and swipeHandler must be set, since this method runs no connection
        // check of its own.
        if (!cmd.startsWith(Constants.code0101) && !cmd.equals(Constants.code1101) && !cmd.startsWith(Constants.code0D01))
            pause();
        result = swipeHandler.transmit(cmd);
        return result;
    }

    public String readPrefixed0A()
    {
        if (!is_connected()) {
            return null;
        }
        return readWithPrefix(code0A);
    }

    public String toHexWord(String ic_card)
    {
        String result = "";
        // Builds a frame without sending it: ic_card "11" gives "ef01ffffffff0100050A04110025".
        result = query_ic_card_status_command("0A04" + ic_card);
        return result;
    }

    public String readData() {

        String result = "";
        if (!is_connected()) {
            return null;
        }

        result = sendCommand(Constants.code1101);

        // Unlike parseResult, a bare "00" reply gives "" here rather than "00".
        if (result != null && result.startsWith("00")) {
            return result.substring(2);
        }
        return null;
    }

    public String parseResponseData(String str)
    {
        // Reads the layout make_msg_body writes: chars 12 to 13 type, 14 to 17 length, then length
        // minus two bytes of data, and a four-digit checksum at the end. The frame for ic_card
        // "11" returns "010A0411", since its checksum "0025" matches ignoring case. Strings of 22
        // chars or fewer, or a mismatch, give ""; a length field below 2 or past the end makes
        // substring throw.
        if (str == null || str.length() <= 22) {
            return "";
        }
        String recv_chk = str.substring(str.length() - 4);
        String type_tlv = str.substring(12, 14);
        String len_tlv = str.substring(14, 18);
        int dataLen = Integer.parseInt(len_tlv, 16);
        String data_tlv = str.substring(18, 18 + (dataLen - 2) * 2);
        String xor_tlv = code_cal(type_tlv, len_tlv, data_tlv);
        if (recv_chk.equalsIgnoreCase(xor_tlv)) {
            return type_tlv + data_tlv;
        }
        else {
            return "";
        }

    }

    public void pause() {
        // Clearing polling ends CardPollingRunnable after its current pass, then the thread sleeps
        // 100 ms; an interrupt is printed and cuts the sleep short.
        if (polling) {
            polling = false;
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
