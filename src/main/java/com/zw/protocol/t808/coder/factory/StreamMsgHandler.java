/*
 * Passes each decoded T808Message to StreamServerHandler, logs any failure, and releases the
 * message afterwards; the message is not forwarded further along the pipeline.
 */
package com.zw.protocol.t808.coder.factory;

import com.zw.common.domain.t808.T808Message;
import com.zw.common.utils.ConstantUtil;
import com.zw.handle.StreamServerHandler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息处理
 */
public class StreamMsgHandler extends ChannelInboundHandlerAdapter {

	private static final Logger log = LoggerFactory.getLogger(StreamMsgHandler.class);

	/** 消息处理器 */
	private final StreamServerHandler handler;

	public StreamMsgHandler(StreamServerHandler handler) {
		this.handler = handler;
	}


	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		if (msg == null) {
			return;
		}
		// Exceptions from the handler are logged, and the message is released in finally either
		// way.
		try {
			// A message of another type fails this cast and is caught and logged like a handler
			// error.
			T808Message message = (T808Message) msg;
			this.handler.handle (ctx, message);
		} catch (Exception e) {
			log.error("{} message handling failed", ctx.channel(), e);
		} finally{
			ReferenceCountUtil.release(msg);
		}
	}


	@Override
	public void exceptionCaught(ChannelHandlerContext context,  Throwable cause) {
		//异常通知报警
		ConstantUtil.linkErrorColse("附件服务", context.channel().toString(), cause);
		// Any exception is reported through ConstantUtil before the connection is closed.
		context.close ();
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) {
		ctx.fireChannelInactive();
	}

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
		// Any user event, whatever its type, closes the connection.
		ctx.close();
	}

}
