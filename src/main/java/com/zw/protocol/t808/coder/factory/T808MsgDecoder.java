/*
 * Decoder used by the device pipeline. getBodyById ignores msgID, head and original, and always
 * reads the rest of buf as an uppercase hex string.
 */
package com.zw.protocol.t808.coder.factory;

import com.zw.common.protocol.t808.decode.AbstractDeCodeBody;
import com.zw.common.protocol.t808.decode.DeCodeHead;
import com.zw.common.protocol.t808.decode.DeCodeHexBody;
import com.zw.common.utils.JttProtocolTypeEnum;
import com.zw.handle.SubPackageDataManager;

import io.netty.buffer.ByteBuf;

/**
 * t808消息解码, 支持的指令的消息体都保留为十六进制串
 */
public class T808MsgDecoder extends AbstractT808MsgDecoder {

	public T808MsgDecoder(SubPackageDataManager subPackageDataManager, JttProtocolTypeEnum protocolType) {
		super(subPackageDataManager, protocolType);
	}

	@Override
	protected AbstractDeCodeBody getBodyById(int msgID, ByteBuf buf, DeCodeHead head, byte[] original) {
		return new DeCodeHexBody(buf);
	}

}
