/*
 * Dispatches web-side messages by message id. One id registers the sender's channel with
 * WebClientManager under the data's string form. 38146 turns an alarm file request into an
 * AlarmInfo that is registered with RegisterManager, and other ids are ignored.
 */
package com.zw.handle.web;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.message.Message;
import com.zw.common.domain.message.MsgDesc;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.body.version19.beijing.AlarmFileReq;
import com.zw.common.domain.t808.streamingmedia.AlarmInfo;
import com.zw.protocol.util.RegisterManager;

import io.netty.channel.ChannelHandlerContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * WEB接入服务器
 */
@Component
public class WebServerHandler {

    @Autowired
    private WebClientManager webClientManager;

    @Autowired
    RegisterManager registerManager;

    /**
     * 消息处理
     * @param message 消息对象
     * @param ctx     通道
     */
    public void handle(ChannelHandlerContext ctx, Message message) throws Exception {
        MsgDesc desc = message.getDesc();
        //消息ID
        Integer msgId = desc.getMsgID();
        //消息分类处理
        switch (msgId) {
            case 3079://客户端注册
                webClientManager.putChannel(message.getData().toString(), ctx.channel());
                break;
            case 38146:
            	// The data is written to JSON and parsed back, so whatever object it holds becomes
            	// a typed T808Message; the body is converted to AlarmFileReq the same way.
            	T808Message t808Message = JSON.parseObject(JSON.toJSONString(message.getData()),
            			T808Message.class);
            	AlarmFileReq alarmFileReq = JSON.parseObject(JSON.toJSONString(t808Message.getMsgBody()),
            			AlarmFileReq.class);
            	AlarmInfo alarmInfo = new AlarmInfo();
            	alarmInfo.setAlarmNumber(alarmFileReq.getToken());
            	alarmInfo.setIdentificationNo(alarmFileReq.getToken());
            	// 构造一个唯一标识位
            	String idNum = alarmFileReq.getToken() + "_"+alarmFileReq.getAlarmSign().getId();
            	StringBuilder fileName = new StringBuilder();
            	fileName.append(idNum).append(".");
            	// 下面是根据文件数据类型，区分文件 扩展名, 并设置文件类型
            	switch (alarmFileReq.getAlarmSign().getMediaType()) {
				case 1: fileName.append("jpg");alarmInfo.setFileType(0);break;
				case 2: fileName.append("png");alarmInfo.setFileType(0);break;
				case 3: fileName.append("MP3");alarmInfo.setFileType(1);break;
				case 4: fileName.append("MP4");alarmInfo.setFileType(2);break;
				default:fileName.append("txt");alarmInfo.setFileType(3);break;
				}
            	alarmInfo.setFileName(fileName.toString());
            	alarmInfo.setFileSize(alarmFileReq.getAlarmSign().getFileDataLen().longValue());
            	registerManager.registerUploadFileInfo(idNum, alarmInfo);
            	break;
            default:
                break;
        }
    }

}
