/*
 * A t808 message as a parsed header plus a free-form body.
 */
package com.zw.common.domain.t808;

import lombok.Data;

/**
 * t808消息: 消息头与消息体
 */
@Data
public class T808Message {

	private T808MsgHead msgHead;

	private Object msgBody;

}
