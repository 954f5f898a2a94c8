/*
 * Common t808 header fields: message id, terminal number and serial number.
 */
package com.zw.common.domain.t808;

import lombok.Data;

/**
 * t808消息头
 */
@Data
public class T808MsgHead {

	private Integer msgID;

	private String mobile;

	private Integer msgSN;

}
