/*
 * Selected by name through stream.protocol; only JT808_2019 changes the header layout.
 */
package com.zw.common.utils;

/**
 * 部标协议版本
 */
public enum JttProtocolTypeEnum {

	JT808_2013,

	JT808_2019

}
