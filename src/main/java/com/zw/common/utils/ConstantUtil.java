/*
 * Logs a link failure at error level with service, channel and stack trace; it does not close
 * anything itself.
 */
package com.zw.common.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConstantUtil {

	private static final Logger log = LoggerFactory.getLogger(ConstantUtil.class);

	/**
	 * 链路异常报警
	 */
	public static void linkErrorColse(String service, String channel, Throwable cause) {
		log.error("{} link error, closing {}", service, channel, cause);
	}

}
