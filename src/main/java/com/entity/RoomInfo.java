package com.entity;

import java.util.List;

/**
 * 房间：编号、名称和其中的设备
 */
public class RoomInfo {
	private int roomId;
	private String roomName;
	private List<DevInfo> devs;

	public int getRoomId() {
		return roomId;
	}

	public void setRoomId(int roomId) {
		this.roomId = roomId;
	}

	public String getRoomName() {
		return roomName;
	}

	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}

	public List<DevInfo> getDevs() {
		return devs;
	}

	public void setDevs(List<DevInfo> devs) {
		this.devs = devs;
	}
}
