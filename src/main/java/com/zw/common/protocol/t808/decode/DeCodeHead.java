/*
 * Parses a t808 header from an unescaped frame whose check byte has been stripped. Reading the
 * header consumes those bytes, so the buffer is left positioned at the body.
 */
package com.zw.common.protocol.t808.decode;

import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.utils.JttProtocolTypeEnum;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

/**
 * t808消息头解码
 */
public class DeCodeHead extends T808MsgHead {

	private final Integer bodySize;

	private final Integer packageSum;

	private final Integer packageNO;

	private final boolean validity;

	public DeCodeHead(ByteBuf in, JttProtocolTypeEnum protocolType) {
		setMsgID(in.readUnsignedShort());
		int properties = in.readUnsignedShort();
		// Takes the low 10 bits of properties; for example, properties 0x2001 gives a body length
		// of 1 with the split bit set.
		bodySize = properties & 0x3FF;
		int mobileLength = 6;
		// The layout follows the configured protocol type; bit 14 of properties is not consulted.
		if (protocolType == JttProtocolTypeEnum.JT808_2019) {
			// 协议版本号
			in.readByte();
			mobileLength = 10;
		}
		// BCD码手机号, 非十进制数字时为null
		String mobile = ByteBufUtil.hexDump(in.readSlice(mobileLength));
		// For example, the bytes 01 39 12 34 56 78 give 013912345678.
		setMobile(mobile.matches("\\d+") ? mobile : null);
		setMsgSN(in.readUnsignedShort());
		boolean split = (properties & 0x2000) != 0;
		packageSum = split ? in.readUnsignedShort() : 0;
		packageNO = split ? in.readUnsignedShort() : 0;
		// This is compared after the header is consumed, so the remaining bytes must be exactly
		// the body: with properties 0x0003, three body bytes pass and one fails.
		validity = bodySize == in.readableBytes();
	}

	public Integer getBodySize() {
		return bodySize;
	}

	public Integer getPackageSum() {
		return packageSum;
	}

	public Integer getPackageNO() {
		return packageNO;
	}

	/**
	 * 消息体长度与头中长度一致
	 */
	public boolean isValidity() {
		return validity;
	}

	public String getMsgIdHex() {
		return String.format("%04X", getMsgID());
	}

}
