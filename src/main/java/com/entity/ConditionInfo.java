package com.entity;

/**
 * 情景：编号和名称
 */
public class ConditionInfo {
	private int sceneId;
	private String sceneName;

	public int getSceneId() {
		return sceneId;
	}

	public void setSceneId(int sceneId) {
		this.sceneId = sceneId;
	}

	public String getSceneName() {
		return sceneName;
	}

	public void setSceneName(String sceneName) {
		this.sceneName = sceneName;
	}
}
