/*
 * JSON envelope for the web link: a descriptor carrying msgID, plus untyped data.
 */
package com.zw.common.domain.message;

import lombok.Data;

/**
 * WEB消息: 描述与数据
 */
@Data
public class Message {

	private MsgDesc desc;

	private Object data;

}
