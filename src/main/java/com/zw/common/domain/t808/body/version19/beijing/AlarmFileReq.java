/*
 * Upload request body: a token, plus an alarm sign giving id, media type and file data length.
 */
package com.zw.common.domain.t808.body.version19.beijing;

import lombok.Data;

/**
 * 报警附件上传请求
 */
@Data
public class AlarmFileReq {

	private String token;

	private AlarmSign alarmSign;

	/**
	 * 报警标识
	 */
	@Data
	public static class AlarmSign {

		private String id;

		private Integer mediaType;

		private Long fileDataLen;

	}

}
