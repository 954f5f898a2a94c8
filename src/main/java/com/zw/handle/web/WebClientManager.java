/*
 * Tracks web clients in two static maps, one from remote address to WebClient and one from client
 * id to address, and routes outgoing messages through them. putChannel fills both maps,
 * removeClient and cacheUselessClear empty them, and sendMsgToClient resolves an id to an address
 * and then to a connection.
 */
package com.zw.handle.web;

import com.alibaba.fastjson.JSONObject;
import com.zw.common.component.AbstractManager;
import com.zw.protocol.web.entity.WebClient;
import com.zw.queue.WebQueue;

import io.netty.channel.Channel;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WebClientManager extends AbstractManager {


	@Autowired
	private WebQueue webQueue;


	private static Map<String, WebClient> clientMap;
	private static Map<String, String> addressMap;

	/**
	 * The maps are created here, so the static removeClient works only after this bean has been
	 * built.
	 */
	private WebClientManager() {
		clientMap = new ConcurrentHashMap<>();
		addressMap = new ConcurrentHashMap<>();
	}



	public void putChannel(String id, Channel channel) {
		String address = channel.remoteAddress().toString();
		// An address already present keeps its first client, so a second registration from it is
		// ignored; the same id from a new address repoints addressMap to the newer address.
		clientMap.computeIfAbsent(address, (key) -> {
			WebClient webClient = new WebClient();
			webClient.setAddress(address);
			webClient.setConnectionTime(new Date());
			webClient.setClientId(id);
			webClient.setConnection(channel);
			addressMap.put(webClient.getClientId(), address);
			return webClient;
		});

	}

	public static void removeClient(String address) {
		// Returning null deletes the address entry, and the client-id mapping is dropped in the
		// same step while it still points to this address.
		clientMap.computeIfPresent(address, (key, client) -> {
			addressMap.remove(client.getClientId(), address);
			return null;
		});

	}

	private void sendMsg(String clientId, Object msg) {
		Integer result=sendMsgToClient(clientId,msg);
		// Only when the write returns 1 is the message, wrapped with its client id, also handed to
		// webQueue.
		if (result==1){
			JSONObject json = new JSONObject();
			json.put("clientId", clientId);
			json.put("data", msg);
			this.webQueue.sendMsg(json);
		}
	}

	/**
	 * Returns -1 for an empty id, an id with no address, or an address with no client; otherwise
	 * returns the result of the client's write.
	 */
	public Integer sendMsgToClient(String clientId, Object msg) {
		if (StringUtils.isEmpty(clientId)) {
			return -1;
		}
		String address = addressMap.get(clientId);
		if (StringUtils.isEmpty(address)) {
			return -1;
		}
		WebClient client = clientMap.get(address);
		if (client == null) {
			return -1;
		}
		return client.writeAndFlush(msg);
	}


	public void sendMsgToAll(Object msg) {
		for (WebClient client : clientMap.values()) {
			// The id is resolved again, so an entry whose id was re-registered from another
			// address sends to the newer connection.
			sendMsg(client.getClientId(), msg);
		}
	}


	public void cacheUselessClear() {
		Iterator<Map.Entry<String, WebClient>> iterator = clientMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, WebClient> entry = iterator.next();
			WebClient client = entry.getValue();
			if (!client.getConnection().isActive()) {
				iterator.remove();
				// The two-argument remove deletes the id mapping only if it still names this
				// address, so a newer registration of the same id survives.
				addressMap.remove(client.getClientId(), entry.getKey());
			}
		}
	}

}
