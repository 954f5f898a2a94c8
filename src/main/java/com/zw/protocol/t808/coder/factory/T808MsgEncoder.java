/*
 * Serializes an outgoing T808Message into one escaped, flag-delimited frame of header, body and
 * XOR check. The message body must be a ReissueSubpackage.
 */
package com.zw.protocol.t808.coder.factory;

import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.domain.t808.body.ReissueSubpackage;
import com.zw.common.utils.JttProtocolTypeEnum;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import org.apache.commons.lang3.StringUtils;

/**
 * t808消息编码: 补传分包请求(0x8003)
 */
public class T808MsgEncoder extends MessageToByteEncoder<T808Message> {

	private final JttProtocolTypeEnum protocolType;

	public T808MsgEncoder(JttProtocolTypeEnum protocolType) {
		this.protocolType = protocolType;
	}

	@Override
	protected void encode(ChannelHandlerContext ctx, T808Message msg, ByteBuf out) {
		ReissueSubpackage body = (ReissueSubpackage) msg.getMsgBody();
		T808MsgHead head = msg.getMsgHead();
		boolean version2019 = protocolType == JttProtocolTypeEnum.JT808_2019;
		// Body length is the initial serial (2 bytes) plus sum (1 byte) plus 2 bytes per id. For
		// example, one missing part gives 5, and the frame reads 8003 0005 013912345678 000C 000A
		// 01 0002.
		int bodySize = 3 + 2 * body.getReissueIDs().size();
		ByteBuf frame = Unpooled.buffer();
		frame.writeShort(head.getMsgID());
		// 2019版本标识位(bit14)
		frame.writeShort(version2019 ? bodySize | 0x4000 : bodySize);
		if (version2019) {
			frame.writeByte(1);
		}
		// Pads the terminal number on the left with zeros to 12 or 20 hex digits, that is 6 or 10
		// BCD bytes.
		frame.writeBytes(ByteBufUtil.decodeHexDump(StringUtils.leftPad(head.getMobile(), version2019 ? 20 : 12, '0')));
		frame.writeShort(head.getMsgSN());
		frame.writeShort(body.getInitialMsgSN());
		frame.writeByte(body.getSum());
		body.getReissueIDs().forEach(frame::writeShort);
		// The check is computed over the unescaped bytes, and the check byte itself is escaped
		// afterwards too.
		byte check = 0;
		for (int i = 0; i < frame.writerIndex(); i++) {
			check ^= frame.getByte(i);
		}
		frame.writeByte(check);
		out.writeByte(0x7E);
		while (frame.isReadable()) {
			byte b = frame.readByte();
			// 7E becomes 7D 02 and 7D becomes 7D 01, so no flag byte appears between the two outer
			// flags.
			if (b == 0x7E || b == 0x7D) {
				out.writeByte(0x7D).writeByte(b == 0x7E ? 0x02 : 0x01);
			} else {
				out.writeByte(b);
			}
		}
		out.writeByte(0x7E);
	}

}
