/*
 * Base type for caches that start() sweeps on a fixed schedule.
 */
package com.zw.common.component;

/**
 * 缓存管理, 启动类定时清理
 */
public abstract class AbstractManager {

	public abstract void cacheUselessClear();

}
