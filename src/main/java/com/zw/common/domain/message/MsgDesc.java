/*
 * Holds the msgID that tags each web message envelope.
 */
package com.zw.common.domain.message;

import lombok.Data;

/**
 * 消息描述
 */
@Data
public class MsgDesc {

	private Integer msgID;

}
