/*
 * Collects this package's protocol constants and shared call state in one static holder that is
 * never instantiated. The byte arrays are four-byte codes (two bytes for the video size) written
 * into packets, and the strings name call events. The non-final statics are process-wide flags and
 * the last video configuration, which any class can read and change. Several codes share identical
 * bytes, so a code only has meaning in the field it is written to.
 */
package com.welvaza.local.videotalk;

public class CallParameters
{
	//是否注册成功
	public static boolean isCorrectAddress = false;
	//接听挂断
	public static boolean isSendCallOver = true;
	
	/**
	 * 调试使用：保存过程中视频配置写入头文件,发送配置数据包是否发送成功
	 */
	public static boolean isVideoConfigSendSuccess = false;

	/**
	 * The final modifier fixes only the reference, and every user shares one array, so a caller
	 * must copy before changing a byte or every later packet changes too.
	 */
	public static final byte[] TRANS_BY_CENTER = new byte[]{0x01, 0x00,0x00,0x00};
	public static final byte[] NOT_TRANS_BY_CENTER = new byte[]{0x00, 0x00,0x00,0x00};
	/**
	 * Same four bytes as NOT_TRANS_BY_CENTER, CMD_CALL, TYPE_CENTER and VIDEO_TYPE_H264; comparing
	 * raw bytes cannot tell these apart outside their own field.
	 */
	public static final byte[] TP_CALL = new byte[]{0x00, 0x00,0x00,0x00};
	//0x0d转发  0x02应急UDP
	public static final byte[] TP_TRANCMDBYSRV = new byte[]{0x0d, 0x02,0x00,0x00};
	//0x03反向
	public static final byte[] TP_DEVCHECK = new byte[]{0x03, 0x02,0x00,0x00};
	//0x15刺穿
	public static final byte[] TP_BURROW = new byte[]{0x15, 0x00,0x00,0x00};
	//0x01刺穿  0x02 UDP
	public static final byte[] TP_NATBURROW = new byte[]{0x01, 0x02,0x00,0x00};
	//获取手机IP 0x10
	public static final byte[] TP_GETUSERIP = new byte[]{0x10, 0x00,0x00,0x00};
	//0x06视频初始化
	public static final byte[] TP_VIDEO_CONFIG = new byte[]{0x00, 0x06,0x00,0x00};
	//0x0e转发  0x02应急UDP
	public static final byte[] TP_TRANSRTP = new byte[]{0x0e, 0x02,0x00,0x00};
	//0x11校验密码
	public static final byte[] TP_VERIFYPWD = new byte[]{0x11, 0x00,0x00,0x00};
	//数据包CMD编码
	public static final byte[] CMD_CALL = new byte[]{0x00, 0x00,0x00,0x00};
	public static final byte[] CMD_TALK = new byte[]{0x02, 0x00,0x00,0x00};
	public static final byte[] CMD_OVER = new byte[]{0x03, 0x00,0x00,0x00};
	public static final byte[] CMD_UNLOCK = new byte[]{0x04, 0x00,0x00,0x00};
	//应答响应
	public static final byte[] ASW_OK = new byte[]{0x00, 0x01,0x00,0x00};
	/**
	 * The ASW_, MNT_ and transfer codes carry 0x01 in their second byte, while the CMD_ codes
	 * above keep it zero.
	 */
	public static final byte[] ASW_FAIL = new byte[]{0x01, 0x01,0x00,0x00};
	//网络消息
	public static final byte[] MNT_OK = new byte[]{0x02, 0x01,0x00,0x00};
	public static final byte[] MNT_BUSY = new byte[]{0x03, 0x01,0x00,0x00};
	public static final byte[] MNT_VERFAIL = new byte[]{0x04, 0x01,0x00,0x00};
	public static final byte[] MNT_REFUSE = new byte[]{0x05, 0x01,0x00,0x00};
	

	
	public static final byte[] CMD_TRANSCALL = new byte[]{0x07, 0x01,0x00,0x00};
	
	public static final byte[] ASW_TRANSCALL_PERMITTED = new byte[]{0x10, 0x01,0x00,0x00};
	public static final byte[] ASW_TRANSCALL_DENIED = new byte[]{0x11, 0x01,0x00,0x00};
	public static final byte[] CMD_TRANSTALK = new byte[]{0x09, 0x01,0x00,0x00};
	/**
	 * Starts at zero with an empty array; the length is kept apart from the array, so a reader
	 * should take the two together and not rely on the array's own length.
	 */
	public static int VIDEO_CONFIG_LENGTH = 0;
	public static byte[] VIDEO_CONFIG_DATA = new byte[0];
	//转接挂机
	public static final byte[] CMD_TRANSOVER = new byte[]{0x08, 0x01,0x00,0x00};
	
	/**
	 * Each CALLTYPE_ string has a different value, so matching on the string alone picks out one
	 * event.
	 */
	public static final String CALLTYPE_CALL_PERMITTED = "udpCallPermitted";
	public static final String CALLTYPE_CALL_DENIED = "udpCallDenied";
	public static final String CALLTYPE_CALL_TALK = "udpCallTalk";
	public static final String CALLTYPE_CALL_OVER = "udpCallOver";
	public static final String CALLTYPE_CALL_UNLOCK = "udpUnlock";
	
	public static final String CALLTYPE_ONE_HOME_TWO_DEV_CALL_PERMITTED = "udpOneHomeTwoDevCallPermitted";
	public static final String CALLTYPE_ONE_HOME_TWO_DEV_CALL_DENIED = "udpOneHomeTwoDevCallDenied";
	public static final String CALLTYPE_ONE_HOME_TWO_DEV_CALL_TALK = "udpOneHomeTwoDevCallTalk";
	public static final String CALLTYPE_ONE_HOME_TWO_DEV_CALL_OVER = "udpOneHomeTwoDevCallOver";
	public static final String CALLTYPE_ONE_HOME_TWO_DEV_CALL = "udpOneHomeTwoDevCall";
	
	public static final String CALLTYPE_USER = "udpCallUser";
	public static final String CALLTYPE_CENTER = "udpCallCenter";
	public static final String CALLTYPE_DOOR = "udpCallDoor";
	
	/**
	 * Device type codes step from 0x00 to 0x08 in the first byte with the other bytes zero;
	 * TYPE_ALL below sets all four bytes to 0xff.
	 */
	public static final byte[] TYPE_CENTER = new byte[]{0x00, 0x00,0x00,0x00};
	public static final byte[] TYPE_DOOR = new byte[]{0x01, 0x00,0x00,0x00};
	public static final byte[] TYPE_XC = new byte[]{0x02, 0x00,0x00,0x00};
	public static final byte[] TYPE_USER = new byte[]{0x03, 0x00,0x00,0x00};
	public static final byte[] TYPE_REMOTE = new byte[]{0x04, 0x00,0x00,0x00};
	public static final byte[] TYPE_XCDOOR = new byte[]{0x05, 0x00,0x00,0x00};
	public static final byte[] TYPE_FDOOR = new byte[]{0x06, 0x00,0x00,0x00};
	public static final byte[] TYPE_ZNBOX = new byte[]{0x07, 0x00,0x00,0x00};
	public static final byte[] TYPE_NETRF = new byte[]{0x08, 0x00,0x00,0x00};
	/** 推送其他类型数据 **/
	public static final byte[] TYPE_ALL = new byte[]{(byte)0xff, (byte)0xff,(byte)0xff,(byte)0xff};
	
	/**
	 * Starts false, and any class may set or clear it, since it is a plain public static.
	 */
	public static boolean CALL_BUSY = false;
	
	public static final byte[] VIDEO_TYPE_H264 = new byte[] {0x00,0x00,0x00,0x00};
	public static final byte[] VIDEO_TYPE_MPEG4 = new byte[] {0x01,0x00,0x00,0x00};
	
	/**
	 * Two-byte values, unlike the four-byte codes above.
	 */
	public static final byte[] VIDEO_WIDTH = new byte[] {0x40,0x01};
	public static final byte[] VIDEO_HEIGHT = new byte[] {(byte)0xf0,0x00};
}
