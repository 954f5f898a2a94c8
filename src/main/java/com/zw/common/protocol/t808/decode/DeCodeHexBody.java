/*
 * Turns the whole rest of a body buffer into uppercase hex and consumes it; the bytes 01 02 7E
 * become "01027E".
 */
package com.zw.common.protocol.t808.decode;

import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.ConverUtil;

import io.netty.buffer.ByteBuf;

/**
 * 消息体原样保留为大写十六进制串, 由平台解析
 */
public class DeCodeHexBody extends AbstractDeCodeBody {

	private final String body;

	public DeCodeHexBody(ByteBuf buf) {
		this.body = ConverUtil.getHexBytes(CoderUtil.getBytes(buf, buf.readableBytes()));
	}

	@Override
	public Object getBody() {
		return body;
	}

}
