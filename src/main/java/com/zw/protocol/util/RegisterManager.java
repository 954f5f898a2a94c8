/*
 * Keeps the expected upload file info per id in a concurrent map. Registering an id again replaces
 * the earlier entry, and every registration is logged.
 */
package com.zw.protocol.util;

import com.zw.common.domain.t808.streamingmedia.AlarmInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 上传文件信息注册
 */
@Component
public class RegisterManager {

	private static final Logger log = LoggerFactory.getLogger(RegisterManager.class);

	private final Map<String, AlarmInfo> uploadFileInfoMap = new ConcurrentHashMap<>();

	public void registerUploadFileInfo(String idNum, AlarmInfo alarmInfo) {
		uploadFileInfoMap.put(idNum, alarmInfo);
		log.info("register upload file info {}: {}", idNum, alarmInfo);
	}

	public AlarmInfo getUploadFileInfo(String idNum) {
		// Returns null for an id that was never registered.
		return uploadFileInfoMap.get(idNum);
	}

}
