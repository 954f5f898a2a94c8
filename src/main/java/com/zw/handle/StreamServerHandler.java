/*
 * Wraps every decoded device message in a web envelope, then broadcasts it through
 * WebClientManager. The envelope's desc.msgID copies the t808 header's msgID, and its data is the
 * whole message.
 */
package com.zw.handle;

import com.zw.common.domain.message.Message;
import com.zw.common.domain.message.MsgDesc;
import com.zw.common.domain.t808.T808Message;
import com.zw.handle.web.WebClientManager;

import io.netty.channel.ChannelHandlerContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 设备消息处理: 转发给所有WEB客户端
 */
@Component
public class StreamServerHandler {

	@Autowired
	private WebClientManager webClientManager;

	public void handle(ChannelHandlerContext ctx, T808Message message) throws Exception {
		MsgDesc desc = new MsgDesc();
		// msgHead must be set; for example, header id 0x1210 gives desc.msgID 4624.
		desc.setMsgID(message.getMsgHead().getMsgID());
		Message webMessage = new Message();
		webMessage.setDesc(desc);
		webMessage.setData(message);
		webClientManager.sendMsgToAll(webMessage);
	}

}
