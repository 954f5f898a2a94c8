/*
 * Starts a Spring context, then two Netty TCP servers that share one event loop group. One is a
 * device server that frames and decodes t808 binary messages; the other is a web server that
 * exchanges newline-delimited JSON. start() binds both, schedules cacheUselessClear on every
 * AbstractManager bean, and blocks until the device server channel closes. The initializer methods
 * are public so the tests can mount the same pipelines on embedded channels.
 */
package com.zw;

import com.alibaba.fastjson.JSON;
import com.zw.common.component.AbstractManager;
import com.zw.common.domain.message.Message;
import com.zw.common.utils.JttProtocolTypeEnum;
import com.zw.handle.StreamServerHandler;
import com.zw.handle.SubPackageDataManager;
import com.zw.handle.web.WebServerHandler;
import com.zw.protocol.t808.coder.factory.StreamMsgHandler;
import com.zw.protocol.t808.coder.factory.T808MsgDecoder;
import com.zw.protocol.t808.coder.factory.T808MsgEncoder;
import com.zw.protocol.web.server.WebHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.CharsetUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;

/**
 * 启动类: 设备(stream)服务与WEB服务, 设置见application.properties, -D系统属性优先
 */
@Configuration
@ComponentScan("com.zw")
@PropertySource("classpath:application.properties")
public class Application {

	private static final Logger log = LoggerFactory.getLogger(Application.class);

	@Autowired
	private Environment env;

	@Autowired
	private SubPackageDataManager subPackageDataManager;

	@Autowired
	private StreamServerHandler streamServerHandler;

	@Autowired
	private WebServerHandler webServerHandler;

	/**
	 * Holds every AbstractManager bean in the context; start() sweeps each of them on a schedule.
	 */
	@Autowired
	private List<AbstractManager> managers;

	public static void main(String[] args) throws InterruptedException {
		new AnnotationConfigApplicationContext(Application.class).getBean(Application.class).start();
	}

	public void start() throws InterruptedException {
		// This group accepts and serves connections for both servers and also runs the cleanup
		// sweep.
		EventLoopGroup group = new NioEventLoopGroup();
		Channel stream = bind(group, "stream", streamInitializer());
		bind(group, "web", webInitializer());
		// A missing or non-integer value throws here, after both servers are already bound.
		int interval = env.getRequiredProperty("clear.interval", Integer.class);
		// The delay is fixed and in seconds: the first sweep runs one interval after start, and
		// each later one runs one interval after the previous sweep ends, so sweeps do not
		// overlap.
		group.scheduleWithFixedDelay(() -> managers.forEach(AbstractManager::cacheUselessClear), interval, interval,
				TimeUnit.SECONDS);
		// Only the device server's closing is awaited.
		stream.closeFuture().sync();
	}

	private Channel bind(EventLoopGroup group, String name, ChannelInitializer<Channel> initializer)
			throws InterruptedException {
		int port = env.getRequiredProperty(name + ".port", Integer.class);
		Channel channel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
				.childHandler(initializer).bind(port).sync().channel();
		log.info("{} server listening on port {}", name, port);
		return channel;
	}

	/**
	 * 设备通道: 读空闲关闭, t808解码与编码, 消息处理
	 */
	public ChannelInitializer<Channel> streamInitializer() {
		// These values are read once, when the initializer is built, not per connection.
		// stream.protocol is matched by enum name and defaults to JT808_2013.
		int idle = env.getRequiredProperty("stream.idle", Integer.class);
		JttProtocolTypeEnum protocol = env.getProperty("stream.protocol", JttProtocolTypeEnum.class,
				JttProtocolTypeEnum.JT808_2013);
		return new ChannelInitializer<Channel>() {
			@Override
			protected void initChannel(Channel ch) {
				// Each channel gets fresh handlers. Inbound bytes pass the reader-idle timer (in
				// seconds), then the decoder, then StreamMsgHandler; whatever that handler writes
				// passes back out through T808MsgEncoder.
				ch.pipeline().addLast(new IdleStateHandler(idle, 0, 0), new T808MsgDecoder(subPackageDataManager, protocol),
						new T808MsgEncoder(protocol), new StreamMsgHandler(streamServerHandler));
			}
		};
	}

	/**
	 * WEB通道: 写空闲关闭, 每行一个JSON消息
	 */
	public ChannelInitializer<Channel> webInitializer() {
		int idle = env.getRequiredProperty("web.idle", Integer.class);
		return new ChannelInitializer<Channel>() {
			@Override
			protected void initChannel(Channel ch) {
				// The writer-idle timer comes first, then lines of at most 65536 bytes, decoded as
				// UTF-8 and parsed into Message. Outbound objects of any type leave as one JSON
				// line each.
				ch.pipeline().addLast(new IdleStateHandler(0, idle, 0), new LineBasedFrameDecoder(65536),
						new StringDecoder(CharsetUtil.UTF_8), new MessageToMessageDecoder<String>() {
							@Override
							protected void decode(ChannelHandlerContext ctx, String line, List<Object> out) {
								out.add(JSON.parseObject(line, Message.class));
							}
						}, new MessageToMessageEncoder<Object>() {
							@Override
							protected void encode(ChannelHandlerContext ctx, Object msg, List<Object> out) {
								out.add(Unpooled.copiedBuffer(JSON.toJSONString(msg) + "\n", CharsetUtil.UTF_8));
							}
						}, new WebHandler(webServerHandler));
			}
		};
	}

}
