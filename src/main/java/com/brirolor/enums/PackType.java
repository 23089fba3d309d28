package com.brirolor.enums;

import com.welvaza.local.util.ByteConvert;

/** 指令类别类型 */
public enum PackType {
    TP_CALL,             // 呼叫 （远程呼叫）
    TP_MAIL,             // 邮件
    TP_SIP,              // 呼叫用户
    TP_WAP,              // 信息缓存
    TP_ALARM,            // 报警
    TP_GPRS,             // 远程刷卡
    TP_PING,             // 主机在线
    TP_IPDOWN,           // 主机地址下载
    TP_PICTURE,
    TP_AFFICHE,          // 公告
    TP_GUARD,            // 访客卡信息下载
    TP_GUARDCARD,        // 访客卡信息
    TP_USERCARD,         // 用户卡
    TP_DOWNMUSIC,        // 下载音乐
    TP_IMAGE,            // 编辑图片
    TP_USERREFRESH,      // 用户信息更新
    TP_GETUSERIP,
    TP_VERIFYPWD,        // 解锁密码校验
    TP_MONITOR,          // 监视
    TP_MONITOROVER,
    TP_ELECTRIC,         // 电教
    TP_BURROW,           // 穿透
    TP_CALLUSER,         // 呼叫用户
    TP_SETSYSTIME,       // 设置系统时间
    TP_IDCARDDOWN,
    TP_READIP,
    TP_USERIDRECORD,
    TP_PUBLICMAIL,
    TP_MEDIA,
    TP_DOWNANSWER,
    TP_COMPARELIST,
    TP_MP3TIMECTRL,
    /**
     * From here each constant carries a fixed code. Codes 32 to 511 are never used.
     */
    TP_TESTROUTE(512),
    TP_NATBURROW(513),        //穿透指令CMD_NATBURROW
    TP_RTPBURROW(514),        //媒体穿透，RTP包CMD_RTPBURROW
    TP_DEVCHECK(515),         //设备功能检测CMD_DEVCHECK
    TP_UPDATEPROC(516),       //跟新软件
    TP_UPDATEEND(517),        //软件下载完成
    TP_GETAPPVERSION(518),    //获取软件的版本
    TP_ELEVATOR(519),         //电梯控制CMD_ELEVATOR
    TP_UPDATEMSG(520),        //跟新软件信息
    TP_GETREMOTEPWD(521),     //获取远程解锁密码
    TP_SETREMOTEPWD(522),     //设置远程解锁密码
    TP_SENDMACTOSRV(523),     //上传MAC地址到服务器
    TP_CHANGEROOMID(524),     //更改房间号码
    TP_TRANCMDBYSRV(525),     //服务器通过passserver转发命令给其它客户端
    TP_TRANSRTP(526),         //服务器通过passserver转发媒体流给其它客户端
    TP_TRANSELECTRIC(527),    //服务器通过passserver转发电教命令给其它客户端
    TP_SENDSOFTVER(528),      //上传软件版本给服务器
    TP_RETUPDATEMSG(529),     //回复更新信息
    TP_BUTTONALARM(530),     	// 紧急报警
	TP_LOCALDEVID(531),			// 上传本机ID
	TP_ADVERTISEMENT(532),		// 上传广告信息
	TP_MESSAGE(533),				// 信息文件
	TP_CFG_SYSTEM(534),
	TP_ALARM2(535),				// 报警2
	TP_EXITAPPLICATION(536),	// 强制软件退出
    /**
     * Code 1281 is skipped between these two.
     */
    TP_SYS_CONFIG(1280),		//配置数据请求
    TP_ROMOTECONFIG(1282),   //发送远程配置消息
    TP_VIDEO_CONFIG1(1536),  //发送视频配置
    
	/**
	 * The codes jump to 32768 (0x8000) here. TP_RTPDATA then jumps again, to 32848 (0x8050).
	 */
	TP_GETDEVADDR(32768),      //获取设备地址
	TP_RESPDEVADDR(32769),    //设备地址响应
	TP_GETCONFIGADDR(32770),   //获取配置服务器地址
	TP_RESCONFIGADDR(32771),  //配置服务器地址响应
	TP_WORKREG(32772),        //主机工作注册
	TP_ONLINE(32773),         //主机在线检测
	TP_DEVCTRLCOM(32774),     //主机设备控制
	TP_WORKREG2(32775),       //主机注册响应
	TP_PHONE_REGISTER(32776),//移动终端注册
	TP_U9_REGISTER(32777),//U9注册
	TP_RTPDATA(32848),       //RTP传输数据包公有协议
	TP_CALLUSER2(32849),  //呼叫用户公有协议（1.5以上版本）
	TP_RETCALLUSER2(32850),//呼叫用户公有协议回复（1.5以上版本）
	/**
	 * This is the highest code, 32851.
	 */
	TP_NONE(32851);

	private int typeValue;
	
	/**
	 * Constants declared without a code use their position. TP_CALL is 0 through TP_MP3TIMECTRL at
	 * 31, so inserting or reordering any of them shifts every later code.
	 */
	private PackType() {
		this.typeValue = this.ordinal();
	}

	private PackType(int tag) {
		this.typeValue = tag;
	}

	/**
	 * The code comes from the constant itself, not its ordinal. For TP_TESTROUTE it is 512, not
	 * 32.
	 */
	public int getValue() {
		return typeValue;
	}

	/**
	 * Byte form of the code, laid out by ByteConvert.intTobyte.
	 */
	public byte[] getByteValue() {
		return ByteConvert.intTobyte(typeValue);
	}
}
