/*
 * A connected web client record with its channel. writeAndFlush sends only while the channel is
 * active and does not wait for the write to finish.
 */
package com.zw.protocol.web.entity;

import io.netty.channel.Channel;

import java.util.Date;

import lombok.Data;

/**
 * WEB客户端
 */
@Data
public class WebClient {

	private String address;

	private Date connectionTime;

	private String clientId;

	private Channel connection;

	/**
	 * 通道活跃时写出并返回1, 否则返回0
	 */
	public Integer writeAndFlush(Object msg) {
		if (!connection.isActive()) {
			return 0;
		}
		connection.writeAndFlush(msg);
		return 1;
	}

}
