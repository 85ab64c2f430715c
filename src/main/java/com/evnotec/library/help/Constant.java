/*
 * Holds the protocol bytes and flash layout the library shares: packet sizes, mode selectors,
 * header command bytes grouped by device mode, and byte offsets into a device data pool. Values
 * above 0x7F are cast to byte, so they are stored as negative Java bytes; 0x99, for example,
 * becomes -103, and any comparison against a received byte must use the same cast to match.
 */
package com.evnotec.library.help;

public class Constant {

    // 发送的一包数据的大小
    public static final int PACKET_SIZE = 16;
    /**
     * 0xffff is 65535, the largest value two unsigned bytes can carry, which is the range
     * ByteUtils.shortToBytes packs and ByteUtils.bytesToShort reads back.
     */
    public static final int MAX_PACKET_SIZE = 0xffff;

    // 模式选择
    public static final byte MODE_ONE_DOT_ZERO = 0x00;
    public static final byte MODE_ONE_DOT_ONE = 0x01;
    /**
     * Shares the value (byte) 0x99 with HEAD_CMD_ESC_U_FAIL, and MODE_RCVR_FAIL below shares 0x98
     * with HEAD_CMD_ESC_U_SUCCESS, so a lone byte with one of these values cannot tell which
     * constant is meant without context.
     */
    public static final byte MODE_OTHER = (byte) 0x99;

    /**
     * Several ESC values coincide: MODE_ESC_FIRST and CMD_ESC_CONNECT are both 0x31,
     * MODE_ESC_SECOND and CMD_ESC_ERASE both 0x32, and MODE_ESC_POWER_OFF and CMD_ESC_DISCONNECT
     * both 0x33.
     */
    public static final byte MODE_ESC_FIRST = 0x31;
    public static final byte MODE_ESC_SECOND = 0x32;
    public static final byte MODE_ESC_POWER_ON = 0x34;
    public static final byte MODE_ESC_POWER_OFF = 0x33;
    public static final byte CMD_ESC_CONNECT = 0x31;
    public static final byte CMD_ESC_ERASE = 0x32;
    public static final byte CMD_ESC_INFO = 0x07;
    public static final byte CMD_ESC_DISCONNECT = 0x33;

    public static final byte HEAD_CMD_ESC = 0x01;
    public static final byte HEAD_CMD_ESC_U = 0x30;
    public static final byte HEAD_CMD_ESC_U_SUCCESS = (byte) 0x98;
    public static final byte HEAD_CMD_ESC_U_FAIL = (byte) 0x99;

    /**
     * MODE_RCVR_BOOT and MODE_RC_BOOT hold the same values as HEAD_HS_RCVR_S (0x10) and
     * HEAD_HS_RC_S (0x50).
     */
    public static final byte MODE_RCVR_BOOT = 0x10;
    public static final byte MODE_RCVR_SETTING = 0x70;
    public static final byte MODE_RC_BOOT = 0x50;
    public static final byte MODE_RCVR_FAIL = (byte) 0x98;
    public static final byte HEAD_HS_ONE_DOT_ZERO = (byte) 0xA8;

    // mode change
    public static final byte HEAD_CMD_MODE_CHANGE_S = (byte) 0xB2;
    /**
     * In each send and receive pair the receive byte is the send byte plus 1, as with 0xB2 and
     * 0xB3 here and 0x90 and 0x91 for the monitor pair.
     */
    public static final byte HEAD_CMD_MODE_CHANGE_R = (byte) 0xB3;

    // monitor
    public static final byte HEAD_CMD_MONITOR_S = (byte) 0x90;
    public static final byte HEAD_CMD_MONITOR_R = (byte) 0x91;

    // HeadSpeed
    public static final byte HEAD_HS_RCVR_S = 0x10;
    public static final byte HEAD_HS_RCVR_R = 0x11;

    public static final byte HEAD_HS_RC_S = 0x50;
    public static final byte HEAD_HS_RC_R = 0x51;

    public static final byte HEAD_HS_RCVR_MS_S = (byte) 0xB0;
    public static final byte HEAD_HS_RCVR_MS_R = (byte) 0xB1;

    // RCVR_BOOT
    public static final byte HEAD_CMD_RCVR_BOOT_FAIL = 0x13;
    /**
     * The RCVR_BOOT headers lie in 0x12 to 0x1A and the RC_BOOT ones in 0x52 to 0x5A; each RC
     * value is the matching RCVR value plus 0x40, e.g. INFO is 0x14 and 0x54, INIT is 0x1A and
     * 0x5A.
     */
    public static final byte HEAD_CMD_RCVR_BOOT_SUCCESS = 0x12;
    public static final byte HEAD_CMD_RCVR_BOOT_INFO = 0x14;
    public static final byte HEAD_CMD_RCVR_BOOT_U_LINK = 0x15;
    public static final byte HEAD_CMD_RCVR_BOOT_U_APP = 0x16;
    public static final byte HEAD_CMD_RCVR_BOOT_U_FINISH = 0x19;
    public static final byte HEAD_CMD_RCVR_BOOT_INIT = 0x1A;

    // RC_BOOT
    public static final byte HEAD_CMD_RC_FAIL = 0x53;
    public static final byte HEAD_CMD_RC_SUCCESS = 0x52;
    public static final byte HEAD_CMD_RC_INFO = 0x54;
    public static final byte HEAD_CMD_RC_U_LINK = 0x55;
    public static final byte HEAD_CMD_RC_U_APP = 0x56;
    public static final byte HEAD_CMD_RC_INIT = 0x5A;
    public static final byte HEAD_CMD_RC_U_FINISH = 0x59;

    //RCVR setting
    public static final byte HEAD_CMD_RCVR_INFO = (byte) 0xB4;
    public static final byte HEAD_CMD_RCVR_DEFAULT = 0x77;
    public static final byte HEAD_CMD_RCVR_SAVE = 0x76;
    public static final byte HEAD_CMD_RCVR_RP = 0x74;
    public static final byte HEAD_CMD_RCVR_WP = 0x75;

    // esc and rcvr data pool

    public static final int FLASH_OFFSET_ADDR_FIRST_INIT = 0;        //FLASH_OFFSET_ADDR_FIRST_INIT
    /**
     * Offsets are byte positions from the start of the pool, and each field's width is the gap to
     * the next offset, so FIRST_INIT, LAUNCH_MODE and VOL_ADJ_STA take one byte each and
     * VOL_ADJ_VAL takes four (3 to 7).
     */
    public static final int FLASH_OFFSET_ADDR_LAUNCH_MODE = 1;        //FLASH_OFFSET_ADDR_LAUNCH_MODE
    public static final int FLASH_OFFSET_ADDR_VOL_ADJ_STA = 2;        //FLASH_OFFSET_ADDR_VOL_ADJ_STA

    public static final int FLASH_OFFSET_ADDR_VOL_ADJ_VAL = 3; //FLASH_OFFSET_ADDR_VOL_ADJ_VAL
    /**
     * The five REMOTE_INFO blocks are 16 bytes apart at 7, 23, 39, 55 and 71, so block n starts at
     * 7 + 16 * n.
     */
    public static final int FLASH_OFFSET_ADDR_REMOTE_INFO0 = 7;        //FLASH_OFFSET_ADDR_REMOTE_INFO0
    public static final int FLASH_OFFSET_ADDR_REMOTE_INFO1 = 23;    //FLASH_OFFSET_ADDR_REMOTE_INFO1
    public static final int FLASH_OFFSET_ADDR_REMOTE_INFO2 = 39;    //FLASH_OFFSET_ADDR_REMOTE_INFO2
    public static final int FLASH_OFFSET_ADDR_REMOTE_INFO3 = 55;    //FLASH_OFFSET_ADDR_REMOTE_INFO3
    public static final int FLASH_OFFSET_ADDR_REMOTE_INFO4 = 71;    //FLASH_OFFSET_ADDR_REMOTE_INFO4
    /**
     * HW_UNION_CODE and HR_UNION_CODE are 12 bytes each (87 to 99 to 111), and ACTIVATE_STA after
     * them is a single byte.
     */
    public static final int FLASH_OFFSET_ADDR_HW_UNION_CODE = 87;   //FLASH_OFFSET_ADDR_HW_UNION_CODE
    public static final int FLASH_OFFSET_ADDR_HR_UNION_CODE = 99;    //FLASH_OFFSET_ADDR_HR_UNION_CODE
    public static final int FLASH_OFFSET_ADDR_ACTIVATE_STA = 111;    //FLASH_OFFSET_ADDR_ACTIVATE_STA
    /**
     * FACTORY_TIME and ACTIVATE_TIME span four bytes each, the width ByteUtils.bytesToInt reads
     * from an offset.
     */
    public static final int FLASH_OFFSET_ADDR_FACTORY_TIME = 112;    //FLASH_OFFSET_ADDR_FACTORY_TIME
    public static final int FLASH_OFFSET_ADDR_ACTIVATE_TIME = 116;    //FLASH_OFFSET_ADDR_ACTIVATE_TIME

    public static final int FLASH_OFFSET_ADDR_REMOTE_PAIR_STA = 120;    //FLASH_OFFSET_ADDR_REMOTE_PAIR_STA
    /**
     * REMOTE_MAC and REMOTE_FREQ take 12 bytes each (121 to 133 to 145); PAIR_TIMES is one byte
     * and KILOMETER two.
     */
    public static final int FLASH_OFFSET_ADDR_REMOTE_MAC = 121;    //FLASH_OFFSET_ADDR_REMOTE_MAC
    public static final int FLASH_OFFSET_ADDR_REMOTE_FREQ = 133;    //FLASH_OFFSET_ADDR_REMOTE_FREQ
    public static final int FLASH_OFFSET_ADDR_PAIR_TIMES = 145;    //FLASH_OFFSET_ADDR_PAIR_TIMES
    public static final int FLASH_OFFSET_ADDR_KILOMETER = 146;

    /**
     * SAFE_MODE through GEAR_MODE_SET, offsets 148 to 153, are one byte each.
     */
    public static final int FLASH_OFFSET_ADDR_SAFE_MODE = 148;    //FLASH_OFFSET_ADDR_SAFE_MODE
    public static final int FLASH_OFFSET_ADDR_SAFE_MODE_MAX_LIMIT = 149;    //FLASH_OFFSET_ADDR_SAFE_MODE_MAX_LIMIT
    public static final int FLASH_OFFSET_ADDR_CHG_STA_RUNNING = 150;    //FLASH_OFFSET_ADDR_CHG_STA_RUNNING
    public static final int FLASH_OFFSET_ADDR_FREE_MODE = 151;    //FLASH_OFFSET_ADDR_FREE_MODE
    public static final int FLASH_OFFSET_ADDR_SPEED_CONSTANT = 152;    //FLASH_OFFSET_ADDR_SPEED_CONSTANT
    public static final int FLASH_OFFSET_ADDR_GEAR_MODE_SET = 153;    //FLASH_OFFSET_ADDR_GEAR_MODE_SET
    /**
     * From 154 to 193 the gear fields form five groups of four two-byte entries, one per gear, so
     * gear g of a group starting at s sits at s + 2 * (g - 1), e.g. GEAR3_BRA_CUR_MAX is 186 + 4 =
     * 190.
     */
    public static final int FLASH_OFFSET_ADDR_GEAR1_MODULE_DEGREE = 154;    //FLASH_OFFSET_ADDR_GEAR1_MODULE_DEGREE
    public static final int FLASH_OFFSET_ADDR_GEAR2_MODULE_DEGREE = 156;    //FLASH_OFFSET_ADDR_GEAR2_MODULE_DEGREE
    public static final int FLASH_OFFSET_ADDR_GEAR3_MODULE_DEGREE = 158;    //FLASH_OFFSET_ADDR_GEAR3_MODULE_DEGREE
    public static final int FLASH_OFFSET_ADDR_GEAR4_MODULE_DEGREE = 160;    //FLASH_OFFSET_ADDR_GEAR4_MODULE_DEGREE
    public static final int FLASH_OFFSET_ADDR_GEAR1_FOR_CUR_LINE = 162;    //FLASH_OFFSET_ADDR_GEAR1_FOR_CURVE_LINE
    public static final int FLASH_OFFSET_ADDR_GEAR2_FOR_CUR_LINE = 164;    //FLASH_OFFSET_ADDR_GEAR2_FOR_CURVE_LINE
    public static final int FLASH_OFFSET_ADDR_GEAR3_FOR_CUR_LINE = 166;    //FLASH_OFFSET_ADDR_GEAR3_FOR_CURVE_LINE
    public static final int FLASH_OFFSET_ADDR_GEAR4_FOR_CUR_LINE = 168;    //FLASH_OFFSET_ADDR_GEAR4_FOR_CURVE_LINE
    public static final int FLASH_OFFSET_ADDR_GEAR1_BRA_CUR_LINE = 170;    //FLASH_OFFSET_ADDR_GEAR1_BRA_CURVE_LINE
    public static final int FLASH_OFFSET_ADDR_GEAR2_BRA_CUR_LINE = 172;    //FLASH_OFFSET_ADDR_GEAR2_BRA_CURVE_LINE
    public static final int FLASH_OFFSET_ADDR_GEAR3_BRA_CUR_LINE = 174;    //FLASH_OFFSET_ADDR_GEAR3_BRA_CURVE_LINE
    public static final int FLASH_OFFSET_ADDR_GEAR4_BRA_CUR_LINE = 176;    //FLASH_OFFSET_ADDR_GEAR4_BRA_CURVE_LINE
    public static final int FLASH_OFFSET_ADDR_GEAR1_FOR_CUR_MAX = 178;    //FLASH_OFFSET_ADDR_GEAR1_FOR_CURVE_MAX_CUR
    public static final int FLASH_OFFSET_ADDR_GEAR2_FOR_CUR_MAX = 180;    //FLASH_OFFSET_ADDR_GEAR2_FOR_CURVE_MAX_CUR
    public static final int FLASH_OFFSET_ADDR_GEAR3_FOR_CUR_MAX = 182;    //FLASH_OFFSET_ADDR_GEAR3_FOR_CURVE_MAX_CUR
    public static final int FLASH_OFFSET_ADDR_GEAR4_FOR_CUR_MAX = 184;    //FLASH_OFFSET_ADDR_GEAR4_FOR_CURVE_MAX_CUR
    public static final int FLASH_OFFSET_ADDR_GEAR1_BRA_CUR_MAX = 186;    //FLASH_OFFSET_ADDR_GEAR1_BRA_CURVE_MAX_CUR
    public static final int FLASH_OFFSET_ADDR_GEAR2_BRA_CUR_MAX = 188;    //FLASH_OFFSET_ADDR_GEAR2_BRA_CURVE_MAX_CUR
    public static final int FLASH_OFFSET_ADDR_GEAR3_BRA_CUR_MAX = 190;    //FLASH_OFFSET_ADDR_GEAR3_BRA_CURVE_MAX_CUR
    public static final int FLASH_OFFSET_ADDR_GEAR4_BRA_CUR_MAX = 192;    //FLASH_OFFSET_ADDR_GEAR4_BRA_CURVE_MAX_CUR
    public static final int FLASH_OFFSET_ADDR_SLEEP_TIMEOUT_SW = 194;    //FLASH_OFFSET_ADDR_SLEEP_TIMEOUT_SW
    public static final int FLASH_OFFSET_ADDR_SLEEP_TIMEOUT = 195;    //FLASH_OFFSET_ADDR_SLEEP_TIMEOUT
    /**
     * TURBO_SW spans two bytes (196 to 198) while WHEEL_SIZE takes one; MOTOR_MODE and RESERVED
     * take two each.
     */
    public static final int FLASH_OFFSET_ADDR_TURBO_SW = 196;    //FLASH_OFFSET_ADDR_TURBO_SW
    public static final int FLASH_OFFSET_ADDR_WHEEL_SIZE = 198;    //FLASH_OFFSET_ADDR_WHEEL_SIZE
    public static final int FLASH_OFFSET_ADDR_MOTOR_MODE = 199;    //FLASH_OFFSET_ADDR_MOTOR_MODE
    public static final int FLASH_OFFSET_ADDR_RESERVED = 201;    //FLASH_OFFSET_ADDR_RESERVED
    public static final int FLASH_OFFSET_ADDR_TOTAL_MILEAGE_FLAG = 203;    //FLASH_OFFSET_ADDR_TOTAL_MILEAGE_FLAG
    /**
     * TOTAL_MILEAGE is the last offset, so its width cannot be read from a gap; TOTAL_MILEAGE_FLAG
     * just before it is one byte.
     */
    public static final int FLASH_OFFSET_ADDR_TOTAL_MILEAGE = 204;    //FLASH_OFFSET_ADDR_TOTAL_MILEAGE

}
