/*
 * Tests the web pipeline from Application.webInitializer and the client registry behind it, using
 * one Spring context that is created once and shared with DeviceSideTest. webClient mounts the
 * pipeline on an EmbeddedChannel and feeds it one JSON line. readLine parses the next outbound
 * line, or yields null if there is none.
 */
package com.zw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t808.streamingmedia.AlarmInfo;
import com.zw.handle.web.WebClientManager;
import com.zw.protocol.util.RegisterManager;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.CharsetUtil;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class WebSideTest {

	static AnnotationConfigApplicationContext context;

	@BeforeAll
	static void start() {
		context = new AnnotationConfigApplicationContext(Application.class);
	}

	static EmbeddedChannel webClient(String line) {
		EmbeddedChannel web = new EmbeddedChannel(context.getBean(Application.class).webInitializer());
		web.writeInbound(Unpooled.copiedBuffer(line + "\n", CharsetUtil.UTF_8));
		return web;
	}

	static JSONObject readLine(EmbeddedChannel channel) {
		ByteBuf buf = channel.readOutbound();
		// Each outbound ByteBuf is one JSON line produced by the web encoder.
		return buf == null ? null : JSON.parseObject(buf.toString(CharsetUtil.UTF_8));
	}

	@Test
	void registeredClientIsSentToUntilItsLinkCloses() {
		WebClientManager manager = context.getBean(WebClientManager.class);
		// A line with msgID 3079 and data web-1 registers this channel under the id web-1.
		EmbeddedChannel web = webClient("{\"desc\":{\"msgID\":3079},\"data\":\"web-1\"}");
		// sendMsgToClient returns 1 when the message is written, 0 when the channel is inactive
		// and -1 for an unknown id, as the tests here check.
		assertEquals(1, manager.sendMsgToClient("web-1", JSON.parseObject("{\"a\":1}")));
		assertEquals(1, readLine(web).getIntValue("a"));
		assertEquals(-1, manager.sendMsgToClient("web-2", "x"));
		web.close();
		assertEquals(-1, manager.sendMsgToClient("web-1", "x"));
	}

	@Test
	void clientReconnectingFromNewAddressKeepsItsId() {
		WebClientManager manager = context.getBean(WebClientManager.class);
		EmbeddedChannel old = webClient("{\"desc\":{\"msgID\":3079},\"data\":\"web-4\"}");
		// A second channel with its own remote address (port 7000) takes over the id web-4.
		// Closing the old channel must not drop the new registration.
		EmbeddedChannel renewed = new EmbeddedChannel() {
			@Override
			protected SocketAddress remoteAddress0() {
				return new InetSocketAddress(7000);
			}
		};
		manager.putChannel("web-4", renewed);
		old.close();
		assertEquals(1, manager.sendMsgToClient("web-4", "x"));
	}

	@Test
	void alarmFileRequestRegistersFileByMediaType() {
		// Each case gives the mediaType, the expected file name (token_id with an extension) and
		// the expected file type; the registry key is token_id.
		String[][] cases = { { "1", "T1_7.jpg", "0" }, { "4", "T1_7.MP4", "2" }, { "9", "T1_7.txt", "3" } };
		for (String[] c : cases) {
			webClient("{\"desc\":{\"msgID\":38146},\"data\":{\"msgHead\":{\"msgID\":38146},\"msgBody\":{\"token\":\"T1\","
					+ "\"alarmSign\":{\"id\":\"7\",\"mediaType\":" + c[0] + ",\"fileDataLen\":2048}}}}").close();
			AlarmInfo info = context.getBean(RegisterManager.class).getUploadFileInfo("T1_7");
			assertEquals(c[1], info.getFileName());
			assertEquals(Integer.valueOf(c[2]), info.getFileType());
			assertEquals(2048L, info.getFileSize());
		}
	}

	@Test
	void otherIdIsIgnoredAndLineThatIsNotJsonClosesLink() {
		EmbeddedChannel web = webClient("{\"desc\":{\"msgID\":1},\"data\":\"x\"}");
		assertTrue(web.isOpen());
		web.writeInbound(Unpooled.copiedBuffer("not json\n", CharsetUtil.UTF_8));
		assertFalse(web.isOpen());
	}

	@Test
	void clearDropsClientsWhoseChannelIsInactive() {
		WebClientManager manager = context.getBean(WebClientManager.class);
		EmbeddedChannel channel = new EmbeddedChannel();
		manager.putChannel("web-3", channel);
		channel.close();
		// A closed channel stays registered and yields 0 until cacheUselessClear removes it; after
		// that the id is unknown.
		assertEquals(0, manager.sendMsgToClient("web-3", "x"));
		manager.cacheUselessClear();
		assertEquals(-1, manager.sendMsgToClient("web-3", "x"));
	}

	@Test
	void linkClosesWhenNothingIsWrittenForIdleTime() throws InterruptedException {
		// The value is read when the initializer is built. The inbound line does not count as a
		// write, so after 1 second without output the link closes.
		System.setProperty("web.idle", "1");
		EmbeddedChannel web = new EmbeddedChannel(context.getBean(Application.class).webInitializer());
		System.clearProperty("web.idle");
		web.writeInbound(Unpooled.copiedBuffer("{\"desc\":{\"msgID\":1}}\n", CharsetUtil.UTF_8));
		Thread.sleep(1200);
		web.runPendingTasks();
		assertFalse(web.isOpen());
	}

}
