/*
 * Cuts 0x7E-delimited frames from the accumulated stream, undoes 0x7D escaping and verifies the
 * trailing XOR check byte. The frame is then passed, without the check byte, to the subclass's
 * decode. ByteToMessageDecoder keeps calling decode while input is consumed, so each call handles
 * one frame.
 */
package com.zw.protocol.t808.coder.factory;

import com.zw.common.utils.ConverUtil;
import com.zw.common.utils.JttProtocolTypeEnum;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * t808分帧、反转义与校验码验证
 */
public abstract class AbstractT808CheckDecoder extends ByteToMessageDecoder {

	private static final Logger log = LoggerFactory.getLogger(AbstractT808CheckDecoder.class);

	private static final byte FLAG = 0x7E;

	private final JttProtocolTypeEnum protocolType;

	public AbstractT808CheckDecoder(JttProtocolTypeEnum protocolType) {
		this.protocolType = protocolType;
	}

	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
		int start = in.indexOf(in.readerIndex(), in.writerIndex(), FLAG);
		if (start < 0) {
			// Without a flag these bytes can never start a frame, so they are dropped.
			in.skipBytes(in.readableBytes());
			return;
		}
		int end = in.indexOf(start + 1, in.writerIndex(), FLAG);
		// 帧不完整, 等待更多字节
		if (end < 0) {
			in.readerIndex(start);
			return;
		}
		// 相邻的标识位: 后一个作为帧头
		if (end == start + 1) {
			in.readerIndex(end);
			return;
		}
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		for (int i = start + 1; i < end; i++) {
			byte b = in.getByte(i);
			// Only 7D 02 becomes 7E; 7D followed by any other byte becomes 7D, consuming both
			// bytes. A 7D right before the closing flag is kept.
			if (b == 0x7D && i + 1 < end) {
				b = in.getByte(++i) == 0x02 ? FLAG : 0x7D;
			}
			frame.write(b);
		}
		// The frame is consumed before the check, so a corrupt frame is dropped rather than
		// retried.
		in.readerIndex(end + 1);
		byte[] bytes = frame.toByteArray();
		byte check = 0;
		for (int i = 0; i < bytes.length - 1; i++) {
			check ^= bytes[i];
		}
		// For example, data 01 02 needs check 03; with fewer than two bytes there is no room for
		// data plus check.
		if (bytes.length < 2 || check != bytes[bytes.length - 1]) {
			log.warn("[{}]校验码错误:{}", ctx.channel().remoteAddress(), ConverUtil.getHexBytes(bytes));
			return;
		}
		byte[] original = Arrays.copyOf(bytes, bytes.length - 1);
		Object message = decode(Unpooled.wrappedBuffer(original), original, ctx);
		if (message != null) {
			out.add(message);
		}
	}

	protected abstract Object decode(ByteBuf in, byte[] original, ChannelHandlerContext ctx);

}
