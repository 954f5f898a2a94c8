/*
 * Base for decoded message bodies; discardBuf consumes every remaining readable byte of buf.
 */
package com.zw.common.protocol.t808.decode;

import io.netty.buffer.ByteBuf;

/**
 * 消息体解码
 */
public abstract class AbstractDeCodeBody {

	/**
	 * 跳过未读的字节
	 */
	public void discardBuf(ByteBuf buf) {
		buf.skipBytes(buf.readableBytes());
	}

	public abstract Object getBody();

}
