/*
 * Shared store for split messages in progress, with both maps using the same caller-built key. One
 * map holds the partial bodies and the other holds the first part's serial number.
 */
package com.zw.handle;

import com.zw.common.domain.device.t808.SubPackageData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * 分包缓存管理: 键为 手机号码_指令_包总数
 */
@Component
public class SubPackageDataManager {

	private final Map<String, SubPackageData> dataMap = new ConcurrentHashMap<>();

	/** 第一包的流水号 */
	private final Map<String, Integer> initMsgSnMap = new ConcurrentHashMap<>();

	public SubPackageData getData(String key) {
		return dataMap.get(key);
	}

	public void put(String key, SubPackageData data) {
		dataMap.put(key, data);
	}

	public void putSubPackageInitMsgSn(String key, int msgSn) {
		initMsgSnMap.put(key, msgSn);
	}

	public int getSubPackageInitMsgSn(String key) {
		// Returns 0 when no serial was recorded for the key.
		return initMsgSnMap.getOrDefault(key, 0);
	}

	/**
	 * Clears both maps so that a key never keeps a stale serial.
	 */
	public void remove(String key) {
		dataMap.remove(key);
		initMsgSnMap.remove(key);
	}

}
