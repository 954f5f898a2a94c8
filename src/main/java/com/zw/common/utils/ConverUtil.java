/*
 * Renders bytes as uppercase hex, so {0x7E, 0x0A} becomes "7E0A", for logs and hex message bodies.
 */
package com.zw.common.utils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

public class ConverUtil {

	/**
	 * 可读字节的十六进制串, 不移动读索引
	 */
	public static String getHexBuf(ByteBuf buf) {
		return ByteBufUtil.hexDump(buf).toUpperCase();
	}

	public static String getHexBytes(byte[] bytes) {
		return ByteBufUtil.hexDump(bytes).toUpperCase();
	}

}
