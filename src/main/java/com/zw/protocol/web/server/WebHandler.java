/*
 * Netty inbound handler that hands each decoded Message from a web-side channel to a shared
 * WebServerHandler, then releases it. Errors are reported through ConstantUtil and close the
 * channel, inactive channels are removed from WebClientManager by remote address, and writer-idle
 * events close the connection.
 */
package com.zw.protocol.web.server;

import com.zw.common.domain.message.Message;
import com.zw.common.utils.ConstantUtil;
import com.zw.handle.web.WebClientManager;
import com.zw.handle.web.WebServerHandler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.ReferenceCountUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebHandler extends ChannelInboundHandlerAdapter {

	private static final Logger LOG = LoggerFactory.getLogger(WebHandler.class);

	private final WebServerHandler handler;

	public WebHandler(WebServerHandler handler) {
		this.handler = handler;
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		try {
			// Assumes an earlier pipeline stage already produced a Message; anything else throws
			// ClassCastException, which reaches exceptionCaught.
			Message message = (Message) msg;
			handler.handle(ctx, message);
		} finally {
			// Runs even when handling throws; release only affects reference-counted objects.
			ReferenceCountUtil.release(msg);
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext context, Throwable cause) {
		ConstantUtil.linkErrorColse("\u9644\u4ef6\u670d\u52a1(WEB)", context.channel().toString(), cause);
		context.close();
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) {
		// The key is the remote-address string, so it must match how the client was registered.
		WebClientManager.removeClient(ctx.channel().remoteAddress().toString());
	}

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
		if (evt instanceof IdleStateEvent) {
			IdleStateEvent e = (IdleStateEvent) evt;
			// Only writer idleness closes the channel; reader-idle and all-idle events are
			// ignored.
			if (e.state() == IdleState.WRITER_IDLE) {
				ctx.close();
				LOG.debug("{}---No data was sent for a while.write time out... ...", ctx.channel().remoteAddress());
			}
		}
	}

}
