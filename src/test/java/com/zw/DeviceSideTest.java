/*
 * Feeds device frames into the pipeline from Application.streamInitializer on an EmbeddedChannel,
 * reusing WebSideTest's Spring context. It checks what a web client registered as web-1 receives.
 * Each test gets a fresh device channel and web client, and frame() builds the check byte,
 * escaping and flags the way the decoder expects.
 */
package com.zw;

import static com.zw.WebSideTest.context;
import static com.zw.WebSideTest.readLine;
import static com.zw.WebSideTest.webClient;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.zw.queue.WebQueue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.IOException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DeviceSideTest {

	EmbeddedChannel web;

	EmbeddedChannel device;

	@BeforeAll
	static void start() {
		WebSideTest.start();
	}

	@BeforeEach
	void connect() {
		web = webClient("{\"desc\":{\"msgID\":3079},\"data\":\"web-1\"}");
		device = new EmbeddedChannel(context.getBean(Application.class).streamInitializer());
	}

	@AfterEach
	void disconnect() {
		web.close();
	}

	/** 帧: 头(分包时带包总数与包序号)、消息体、校验码, 转义后加标识位 */
	static ByteBuf frame(String head, String body) {
		// The loop turns the trailing 00 into the XOR of all earlier bytes.
		byte[] raw = ByteBufUtil.decodeHexDump(head + body + "00");
		for (int i = 0; i < raw.length - 1; i++) {
			raw[raw.length - 1] ^= raw[i];
		}
		// 7d is replaced first so that the 7d inserted for each 7e is not escaped again.
		String escaped = ByteBufUtil.hexDump(raw).replace("7d", "7d01").replace("7e", "7d02");
		return Unpooled.wrappedBuffer(ByteBufUtil.decodeHexDump("7e" + escaped + "7e"));
	}

	@Test
	void frameIsDecodedAndHandedToWebClients() {
		// Header 1210 0003 gives msgID 4624 and body length 3; the escaped 7E in the body arrives
		// as 01027E.
		device.writeInbound(frame("12100003" + "013912345678" + "0001", "01027E"));
		JSONObject line = readLine(web);
		assertEquals(4624, line.getJSONObject("desc").getIntValue("msgID"));
		assertEquals("013912345678", line.getJSONObject("data").getJSONObject("msgHead").getString("mobile"));
		assertEquals("01027E", line.getJSONObject("data").getString("msgBody"));
		assertEquals("web-1", context.getBean(WebQueue.class).poll().getString("clientId"));
	}

	@Test
	void rejectedFramesReachNoClient() {
		// Rejected in turn: a flipped check byte, msgID 0200, a non-decimal terminal number, and a
		// declared length of 2 with one body byte.
		ByteBuf badCheck = frame("12100001" + "013912345678" + "0001", "01");
		badCheck.setByte(badCheck.writerIndex() - 2, badCheck.getByte(badCheck.writerIndex() - 2) ^ 1);
		device.writeInbound(badCheck);
		device.writeInbound(frame("02000001" + "013912345678" + "0002", "01"));
		device.writeInbound(frame("12100001" + "01391234567A" + "0003", "01"));
		device.writeInbound(frame("12100002" + "013912345678" + "0004", "01"));
		assertNull(web.readOutbound());
	}

	@Test
	void subpackagesAreAssembledOnTheLastPart() {
		// Properties 0x2001 set the split bit with 1-byte bodies, and 0002 0001 is part 1 of 2.
		// The first line the client gets has no body; the second has AABB.
		device.writeInbound(frame("12112001" + "013912345678" + "0005" + "00020001", "AA"));
		device.writeInbound(frame("12112001" + "013912345678" + "0006" + "00020002", "BB"));
		assertNull(readLine(web).getJSONObject("data").getString("msgBody"));
		assertEquals("AABB", readLine(web).getJSONObject("data").getString("msgBody"));
	}

	@Test
	void missingPartsAreRequestedFromTheDevice() {
		// Parts 1 and 3 of 3 arrive with serials 000A and 000C. The reply carries msgID 8003,
		// length 5, serial 000C, initial serial 000A, count 1 and missing part 2.
		device.writeInbound(frame("12122001" + "013912345678" + "000A" + "00030001", "01"));
		device.writeInbound(frame("12122001" + "013912345678" + "000C" + "00030003", "03"));
		ByteBuf request = device.readOutbound();
		assertEquals(ByteBufUtil.hexDump(frame("80030005" + "013912345678" + "000C", "000A010002")),
				ByteBufUtil.hexDump(request));
	}

	@Test
	void linkClosesOnErrorAndWhenIdle() throws InterruptedException {
		device.pipeline().fireExceptionCaught(new IOException("reset"));
		assertFalse(device.isOpen());
		// The property is set only around streamInitializer, which reads the value once. After
		// sleeping past 1 second, runPendingTasks runs the idle check.
		System.setProperty("stream.idle", "1");
		EmbeddedChannel idle = new EmbeddedChannel(context.getBean(Application.class).streamInitializer());
		System.clearProperty("stream.idle");
		Thread.sleep(1200);
		idle.runPendingTasks();
		assertFalse(idle.isOpen());
	}

}
