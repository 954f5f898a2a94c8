/*
 * Record of an expected uploaded file: alarm identifiers, file type, name and size in bytes.
 */
package com.zw.common.domain.t808.streamingmedia;

import lombok.Data;

/**
 * 报警附件信息
 */
@Data
public class AlarmInfo {

	private String alarmNumber;

	private String identificationNo;

	private Integer fileType;

	private String fileName;

	private Long fileSize;

}
