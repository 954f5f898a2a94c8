/*
 * Copies length bytes out of buf and advances its reader index; fewer readable bytes throws.
 */
package com.zw.common.utils;

import io.netty.buffer.ByteBuf;

public class CoderUtil {

	/**
	 * 读取指定长度的字节
	 */
	public static byte[] getBytes(ByteBuf buf, int length) {
		byte[] bytes = new byte[length];
		buf.readBytes(bytes);
		return bytes;
	}

}
