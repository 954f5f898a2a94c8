package com.zw.queue;

import com.alibaba.fastjson.JSONObject;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.springframework.stereotype.Component;

/**
 * The in-process form of the program's message queue: the copies of what was sent to web clients
 * wait here, oldest first.
 */
@Component
public class WebQueue {

	private final Queue<JSONObject> queue = new ConcurrentLinkedQueue<>();

	public void sendMsg(JSONObject json) {
		queue.offer(json);
	}

	/** 取出最早的消息, 没有时为null */
	public JSONObject poll() {
		return queue.poll();
	}

}
