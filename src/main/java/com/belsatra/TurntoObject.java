/*
 * Converts ksoap2 SoapObject responses into the app's entity objects, one static converter per
 * entity type. Each converter checks its input for null and returns null if it is missing.
 * Otherwise it builds a new entity and copies named properties into it as text, parsing the
 * numeric and boolean ones. filterValue turns the literal empty-element text into an empty string,
 * but only some converters use it. The methods share no state and can be called in any order;
 * parse errors escape to the caller except in the few blocks that catch them.
 */
package com.belsatra;

import com.entity.ConditionInfo;
import com.entity.DevInfo;
import com.entity.EquipmentInfo;
import com.entity.HouseInfo;
import com.entity.MerchandiseInfo;
import com.entity.ProviderInfo;
import com.entity.ProviderSortInfo;
import com.entity.RoomInfo;
import com.entity.WaitDealMerInfo;

import org.ksoap2.serialization.SoapObject;

/**
 * 数据转换类
 */
public class TurntoObject {

	/**
	 * 检测对象，空值 "anyType{}" 转为空字符串
	 */
	public static String filterValue(Object value) {
		// Calling toString on the argument means a null value throws NullPointerException here
		// instead of giving an empty string, so callers pass only values read from a SoapObject.
		String str = value.toString();
		// Only the exact literal is mapped: "anyType{}" yields "", while " anyType{} " or "abc"
		// come back unchanged.
		if (str.equals("anyType{}")) {
			str = "";
		}
		return str;
	}

	/**
	 * 转成住户信息
	 */
	public static HouseInfo getHouseInfo(SoapObject houseObject,
			SoapObject ipconfigInfo, SoapObject houseNetInfo) {
		// The result stays null unless all three SOAP objects are present, so a caller holding
		// only the house object gets null rather than a partly filled HouseInfo.
		HouseInfo houseinfo = null;
		if (houseObject != null && ipconfigInfo != null && houseNetInfo != null) {
			// 房屋
			houseinfo = new HouseInfo();
			// House fields are copied as raw text without filterValue, so an empty element reaches
			// the entity as the text anyType{}.
			houseinfo.setHouseID((houseObject.getProperty("HouseID")).toString());
			houseinfo.setHouseInfoHouseAutoID((houseObject
					.getProperty("HouseAutoID")).toString());
			houseinfo.setHouseName((houseObject.getProperty("HouseName"))
					.toString());
			houseinfo.setHousePhone((houseObject.getProperty("HousePhone"))
					.toString());
			houseinfo.setHouseAddress((houseObject.getProperty("HouseAddress"))
					.toString());
			houseinfo.setRemark((houseObject.getProperty("Remark")).toString());
			houseinfo.setHouseInfoCommunityID((houseObject
					.getProperty("CommunityID")).toString());
			houseinfo.setCommunityRegionID((houseObject
					.getProperty("CommunityRegionID")).toString());
			houseinfo.setHouseLoginName((houseObject.getProperty("HouseLoginName"))
					.toString());
			houseinfo.setHousePwd((houseObject.getProperty("HousePwd")).toString());
			houseinfo.setParentAutoID((houseObject.getProperty("ParentAutoID"))
					.toString());
			houseinfo.setHouseRecordTime((houseObject.getProperty("HouseRecordTime"))
					.toString());
			houseinfo.setChildID((houseObject.getProperty("ChildID")).toString());

			houseinfo.setdDNS_Password((houseObject.getProperty("DDNS_Password"))
					.toString());
			houseinfo.setiPConfig_DDNS1((houseObject.getProperty("IPConfig_DDNS1"))
					.toString());
			houseinfo.setiPConfig_DDNS2((houseObject.getProperty("IPConfig_DDNS2"))
					.toString());
			houseinfo.setIsDelete((houseObject.getProperty("IsDelete")).toString());
			houseinfo.setCurrentUrl((houseObject.getProperty("CurrentUrl"))
					.toString());
			// IPconfig
			houseinfo
					.setAutoID(((ipconfigInfo).getProperty("AutoID")).toString());
			houseinfo.setCaption((ipconfigInfo.getProperty("Caption"))
					.toString());
			houseinfo.setIp((ipconfigInfo.getProperty("IP")).toString());
			// Port must be decimal integer text: "8080" gives 8080, but "80.0" or empty-element
			// text throws NumberFormatException, which is not caught here, so the caller gets no
			// HouseInfo at all.
			houseinfo.setPort(Integer.parseInt((ipconfigInfo
					.getProperty("Port")).toString()));
			// CommunityID exists in both the house object and the IP configuration object, and
			// each value goes to its own setter, so neither overwrites the other.
			houseinfo
					.setIpConfigCommunityID((ipconfigInfo
							.getProperty("CommunityID")).toString());

			// HouseInfoNet
			houseinfo.setHouseNetAutoID((houseNetInfo
					.getProperty("HouseNetAutoID")).toString());
			// HouseAutoID from the net object is likewise kept apart from the HouseAutoID read
			// from the house object.
			houseinfo.setHouseNetInfoHouseAutoID((houseNetInfo
					.getProperty("HouseAutoID")).toString());
			houseinfo.setHouseIP((houseNetInfo.getProperty("HouseIP"))
					.toString());
			// HousePort follows the same rule as Port: an unparsable value throws out of the
			// method after the earlier setters have already run on the discarded object.
			houseinfo.setHousePort(Integer.parseInt((houseNetInfo
					.getProperty("HousePort")).toString()));
			houseinfo.setFirmwareVersion((houseNetInfo
					.getProperty("FirmwareVersion")).toString());
			houseinfo.setHardwareVersion((houseNetInfo
					.getProperty("HardwareVersion")).toString());
			houseinfo.setSoftwareVersion((houseNetInfo
					.getProperty("SoftwareVersion")).toString());
			houseinfo.setTelBusiness((houseNetInfo.getProperty("TelBusiness"))
					.toString());
			houseinfo.setRunBusiness((houseNetInfo.getProperty("RunBusiness"))
					.toString());
			houseinfo.setNetBusiness((houseNetInfo.getProperty("NetBusiness"))
					.toString());
			houseinfo.setUpdateDate((houseNetInfo.getProperty("UpdateDate"))
					.toString());
			houseinfo.setObligateA((houseNetInfo.getProperty("ObligateA"))
					.toString());
			houseinfo.setObligateB((houseNetInfo.getProperty("ObligateB"))
					.toString());
			houseinfo.setObligateC((houseNetInfo.getProperty("ObligateC"))
					.toString());
			houseinfo.setObligateD((houseNetInfo.getProperty("ObligateD"))
					.toString());

		}
		// Null here means at least one of the three inputs was null; parse failures never reach
		// this line because they throw instead.
		return houseinfo;
	}

	/**
	 * 设备结果类
	 */
	public static DevInfo getDevInfo(SoapObject devObject) {
		DevInfo info = null;
		// DevID, DevUnit, RoomID and Status are all parsed with Integer.parseInt and are
		// unguarded, so one non-numeric value makes the whole call throw instead of returning a
		// DevInfo.
		if (devObject != null) {
			// 设备信息
			info = new DevInfo();
			info.setDevId(Integer.parseInt(devObject.getProperty("DevID")
					.toString()));
			// 设备名
			info.setDevName((devObject.getProperty("DevName")).toString());
			// 设备类型
			info.setDevType(((devObject.getProperty("DevType"))).toString());
			// 设备单元编号
			info.setDevUnit((Integer.parseInt(((devObject.getProperty("DevUnit"))).toString())));
			// 房间id
			info.setRoomId((Integer.parseInt(((devObject.getProperty("RoomID"))).toString())));
			info.setStatus((Integer.parseInt(((devObject.getProperty("Status")).toString()))));

		}
		return info;
	}

	/**
	 * 房间结果类
	 */
	public static RoomInfo getRoomInfo(SoapObject roomObject) {
		RoomInfo info = null;
		// RoomID must parse as an integer; RoomName is stored as raw text, even when the element
		// is empty.
		if (roomObject != null) {
			// 房间信息
			info = new RoomInfo();
			// id
			info.setRoomId(Integer.parseInt(roomObject.getProperty("RoomID").toString()));

			// 房间名
			info.setRoomName(roomObject.getProperty("RoomName").toString());
		}

		return info;
	}

	/**
	 * 设备结果类
	 */
	public static EquipmentInfo getEquipmentInfo(SoapObject equipObject) {
		EquipmentInfo info = null;
		// Unlike the other converters, this one wraps its integer parses in try blocks, so bad
		// numbers are logged and the object is still returned.
		if (equipObject != null) {
			// 设备信息
			info = new EquipmentInfo();

			// 类型
			info.setType((equipObject.getProperty("Type")).toString());

			// id
			try {
				// A non-numeric EquipmentID prints a stack trace, and conversion continues with
				// the id left as this call found it.
				info.setId(Integer.parseInt(equipObject.getProperty(
						"EquipmentID").toString()));
			} catch (NumberFormatException e1) {
				e1.printStackTrace();
			}

			// HouseId
			info.setHouseId((equipObject.getProperty("HouseID")).toString());

			// Terminal
			info.setVideoName((equipObject.getProperty("Terminal")).toString());

			// EquipmentName
			info.setUserName((equipObject.getProperty("EquipmentName"))
					.toString());

			// EquipmentPWD
			info.setPwd((equipObject.getProperty("EquipmentPWD")).toString());

			// 端口
			try {
				// Both ports share one try block. If EquipmentPort fails, EquipmentPort1 is
				// skipped as well. If the first parses and the second fails, the first value is
				// kept.
				info.setPort(Integer.parseInt((equipObject
						.getProperty("EquipmentPort")).toString()));
				info.setVideoPort(Integer.parseInt((equipObject
						.getProperty("EquipmentPort1")).toString()));
			} catch (Exception e) {
				// Catching Exception rather than NumberFormatException also absorbs any other
				// runtime exception thrown while reading the two port properties.
				e.printStackTrace();
			}

			// IP
			info.setIp((equipObject.getProperty("IP")).toString());
			// PluginTag
			info.setType((equipObject.getProperty("PluginTag")).toString());

		}

		// Returns null only when equipObject was null; the text fields above still throw if
		// toString fails.
		return info;
	}

	/**
	 * 情景设备
	 * 
	 * @param conditionObject
	 * @return
	 */
	public static ConditionInfo getConditionInfo(SoapObject conditionObject) {
		ConditionInfo info = null;
		if (conditionObject != null) {
			// 情景信息
			info = new ConditionInfo();
			// SceneID must be integer text; otherwise the call throws and no ConditionInfo is
			// returned.
			info.setSceneId(Integer.parseInt(conditionObject
					.getProperty("SceneID").toString()));

			// 情景名
			info.setSceneName(conditionObject.getProperty("SceneName")
					.toString());

		}
		return info;
	}

	/**
	 * 服务商类别
	 */
	public static ProviderSortInfo getProviderSortInfo(
			SoapObject providerSortObject) {
		ProviderSortInfo info = null;
		// Every field below is read unguarded: the integer parses throw on bad text, while the
		// boolean parses never throw.
		if (providerSortObject != null) {
			// 服务商类别信息
			info = new ProviderSortInfo();
			// 服务商类别id
			info.setProviderSortID(Integer.parseInt(providerSortObject
					.getProperty("ProviderSortID").toString()));
			// 名字
			info.setProviderSortName((providerSortObject
					.getProperty("ProviderSortName")).toString());
			// 入口Url
			info.setEnterPointURL((providerSortObject
					.getProperty("EnterPointURL")).toString());
			// 图片url地址
			info.setImgUrl((providerSortObject.getProperty("ImgUrl"))
					.toString());
			// 备注
			info.setRemark((providerSortObject.getProperty("Remark"))
					.toString());

			// 背景URL
			info.setBackgroundURL((providerSortObject
					.getProperty("BackgroundURL")).toString());
			// 是否可用
			String enable = (providerSortObject.getProperty("IsEnable"))
					.toString();
			// Boolean.parseBoolean is true only for "true" in any letter case: "True" gives true,
			// but "1", "yes" or empty-element text give false without an exception.
			info.setEnable(Boolean.parseBoolean(enable));
			// 社区id
			info.setCommunityID(Integer.parseInt((providerSortObject
					.getProperty("CommunityID")).toString()));

			// 是否使用U9
			boolean useU9 = Boolean.parseBoolean((providerSortObject
					.getProperty("UseInU9")).toString());
			// UseInU9 follows the same rule, so any text other than a spelling of true leaves the
			// flag false.
			info.setUseInU9(useU9);

			// 是否使用PC
			boolean usePc = Boolean.parseBoolean((providerSortObject
					.getProperty("UseInPc")).toString());
			// UseInPc follows the same true-only parse as the other flags.
			info.setUseInPc(usePc);

			// 是否使用mobile
			boolean useMo = Boolean.parseBoolean((providerSortObject
					.getProperty("UseInMo")).toString());
			// UseInMo follows the same true-only parse as the other flags.
			info.setUseInMo(useMo);

			// TypeID
			info.setTypeID((providerSortObject.getProperty("TypeID"))
					.toString());
			// Tag and ImgUrlMobile are raw text; an empty element is stored as anyType{}.
			info.setTag((providerSortObject.getProperty("Tag")).toString());
			//手机用
            info.setImgUrlMobile((providerSortObject.getProperty("ImgUrlMobile")).toString());
		}

		return info;
	}

	/**
	 * 服务商
	 */
	public static ProviderInfo getProviderInfo(SoapObject providerInfo) {
		ProviderInfo info = null;
		// Most fields are raw text, and ProviderSortID and CommunityID parse unguarded, so a bad
		// number in either throws out of the method.
		if (providerInfo != null) {

			info = new ProviderInfo();

			info.setProviderID((providerInfo.getProperty("ProviderID"))
					.toString());
			info.setProviderName((providerInfo.getProperty("ProviderName"))
					.toString());
			info.setProviderAddress((providerInfo
					.getProperty("ProviderAddress")).toString());
			info.setProviderPhone((providerInfo.getProperty("ProviderPhone"))
					.toString());
			info.setProviderQQ((providerInfo.getProperty("ProviderQQ"))
					.toString());
			info.setProviderLinkman((providerInfo
					.getProperty("ProviderLinkman")).toString());
			info.setProvdierCorporation((providerInfo
					.getProperty("ProvdierCorporation")).toString());
			info.setProviderConfigNumber((providerInfo
					.getProperty("ProviderConfigNumber")).toString());

			// Remark and P_Prompt are the only fields in this converter passed through
			// filterValue, so only they turn an empty element into "".
			info.setRemark(filterValue(providerInfo.getProperty("Remark")));

			info.setProviderSortID(Integer.parseInt((providerInfo
					.getProperty("ProviderSortID")).toString()));
			info.setCommunityID(Integer.parseInt((providerInfo
					.getProperty("CommunityID")).toString()));
			info.setProviderFaciaImg((providerInfo
					.getProperty("ProviderFaciaImg")).toString());
			info.setProviderLogoImg((providerInfo
					.getProperty("ProviderLogoImg")).toString());

			info.setLoginName((providerInfo.getProperty("LoginName"))
					.toString());
			info.setLoginPwd((providerInfo.getProperty("LoginPwd")).toString());

			// IsVisible uses the same true-only parse: anything but a spelling of true gives
			// false.
			info.setVisible(Boolean.parseBoolean((providerInfo
					.getProperty("IsVisible")).toString()));
			info.setProviderMobil((providerInfo.getProperty("ProviderMobil"))
					.toString());
			
			// The inner try catches only a bad P_Star number, so P_Prompt is still read
			// afterwards. For example, P_Star "anyType{}" prints a trace, leaves pLevel untouched
			// and still stores the filtered prompt. The outer try absorbs any other exception from
			// either read.
			try {
				try {
					info.setpLevel(Integer.parseInt((providerInfo
							.getProperty("P_Star")).toString()));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				info.setpPrompt(filterValue(providerInfo.getProperty("P_Prompt")));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return info;
	}

	/**
	 * 商品
	 */
	public static MerchandiseInfo getMerchandiseInfo(
			SoapObject merchandiseObject) {
		MerchandiseInfo info = null;
		if (merchandiseObject != null) {

			// ID, name, brand, model and remark go through filterValue. Unit, count, image path
			// and provider ID stay raw. Price and sort id are parsed and throw on bad text.
			info = new MerchandiseInfo();

			// MerchandiseID
			info.setMerchandiseId(filterValue((merchandiseObject
					.getProperty("MerchandiseID"))));

			// MerchandiseName
			info.setMerchandiseName(filterValue((merchandiseObject
					.getProperty("MerchandiseName"))));

			// MerchandiseBrand
			info.setMerchandiseBrand(filterValue((merchandiseObject
					.getProperty("MerchandiseBrand"))));

			// MerchandiseModel
			info.setMerchandiseModel(filterValue((merchandiseObject
					.getProperty("MerchandiseModel"))));

			// MerchandisePrice
			info.setMerchandisePrice(Double.parseDouble((merchandiseObject
					.getProperty("MerchandisePrice")).toString()));

			// MerchandiseUnit
			info.setMerchandiseUnit((merchandiseObject
					.getProperty("MerchandiseUnit")).toString());

			// MerchandiseCount
			info.setMerchandiseCount((merchandiseObject
					.getProperty("MerchandiseCount")).toString());

			// MerchandiseImagePath
			info.setMerchandiseImagePath((merchandiseObject
					.getProperty("MerchandiseImagePath")).toString());

			// IsRecomment(Boolean)
			boolean isRecomment = (Boolean.parseBoolean((merchandiseObject
					.getProperty("IsRecomment")).toString()));
			// The IsRecomment flag uses the true-only parse, so an empty element gives false.
			info.setRecomment(isRecomment);

			// Remark
			info.setRemark(filterValue((merchandiseObject.getProperty("Remark"))));

			// MerchandiseSortID
			info.setMerchandiseSortID((Integer.parseInt((merchandiseObject
					.getProperty("MerchandiseSortID")).toString())));

			// ProviderID
			info.setProviderID((merchandiseObject.getProperty("ProviderID"))
					.toString());

		}

		// Null only when merchandiseObject was null; a bad price or sort id throws before this
		// line.
		return info;
	}

	/**
	 *待处理订单中的商品
	 */
	public static WaitDealMerInfo getWaitDealMerInfo(
			SoapObject waitDealMerObject) {
		WaitDealMerInfo info = null;
		if (waitDealMerObject != null) {

			// No field here is filtered. ProviderSortID, BuyingID, ShoppingID and ShoppingQty
			// parse as integers, and MerchandisePrice parses as a double, for example "12.50"
			// gives 12.5; any of these on empty-element text throws out of the method.
			info = new WaitDealMerInfo();
			// ProviderID
			info.setProviderId((waitDealMerObject.getProperty("ProviderID"))
					.toString());
			// ProviderName
			info.setProviderName((waitDealMerObject.getProperty("ProviderName"))
					.toString());
			// ProviderSortID
			info.setProviderSortId((Integer.parseInt((waitDealMerObject
					.getProperty("ProviderSortID")).toString())));

			//	BuyingID
			info.setBuyingId((Integer.parseInt((waitDealMerObject
					.getProperty("BuyingID")).toString())));

			//	IsDeliver
			info.setDeliver(Boolean.parseBoolean((waitDealMerObject
					.getProperty("IsDeliver")).toString()));

			// BuyingRemark
			info.setBuyingRemark((waitDealMerObject.getProperty("BuyingRemark"))
					.toString());
			// ShoppingID
			info.setShoppingId((Integer.parseInt((waitDealMerObject
					.getProperty("ShoppingID")).toString())));
			
			// ShoppingQty
			info.setShoppingQty((Integer.parseInt((waitDealMerObject
					.getProperty("ShoppingQty")).toString())));
			
			// ShoppingDate
			info.setShoppingDate((waitDealMerObject.getProperty("ShoppingDate"))
					.toString());
			
			// QuestSendTime
			info.setQuestSendTime((waitDealMerObject.getProperty("QuestSendTime"))
					.toString());
			
			// MerchandiseID
			info.setMerchandiseId((waitDealMerObject.getProperty("MerchandiseID"))
					.toString());
			
			// MerchandiseName
			info.setMerchandiseName((waitDealMerObject.getProperty("MerchandiseName"))
					.toString());
			
			// MerchandisePrice
			info.setMerchandisePrice(Double.parseDouble((waitDealMerObject
					.getProperty("MerchandisePrice")).toString()));
			
			// MerchandiseUnit
			info.setMerchandiseUnit((waitDealMerObject.getProperty("MerchandiseUnit"))
					.toString());
			// MerchandiseImagePath
			info.setMerchandiseImagePath((waitDealMerObject.getProperty("MerchandiseImagePath"))
					.toString());
		}
		// Returns null only for a null input; otherwise every field above has been set.
		return info;
	}

}
