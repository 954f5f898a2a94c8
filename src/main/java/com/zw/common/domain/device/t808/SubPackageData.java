/*
 * Collects the bodies of one split message, keyed by package number, and joins them once every
 * number from 1 to packageSum is present.
 */
package com.zw.common.domain.device.t808;

import com.zw.common.utils.CoderUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 分包缓存: 按包序号(1..包总数)保存各包消息体
 */
public class SubPackageData {

	private final int packageSum;

	private final Map<Integer, byte[]> packages = new ConcurrentHashMap<>();

	public SubPackageData(int packageSum) {
		this.packageSum = packageSum;
	}

	public void add(ByteBuf buf, int packageNo, int bodySize) {
		// Copies bodySize bytes and advances buf; a repeated packageNo replaces the earlier body.
		packages.put(packageNo, CoderUtil.getBytes(buf, bodySize));
	}

	/**
	 * 所有包到齐时按序拼接, 否则为null
	 */
	public ByteBuf getBuff() {
		if (getReissueIds() != null) {
			return null;
		}
		ByteBuf buf = Unpooled.buffer();
		for (int i = 1; i <= packageSum; i++) {
			buf.writeBytes(packages.get(i));
		}
		return buf;
	}

	/**
	 * 缺失的包序号, 没有缺失时为null
	 */
	public List<Integer> getReissueIds() {
		// For example, packageSum 3 with parts 1 and 3 stored gives [2]. A null result, not an
		// empty list, means the message is complete.
		List<Integer> ids = new ArrayList<>();
		for (int i = 1; i <= packageSum; i++) {
			if (!packages.containsKey(i)) {
				ids.add(i);
			}
		}
		return ids.isEmpty() ? null : ids;
	}

}
