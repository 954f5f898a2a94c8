/*
 * Decodes T808 attachment-channel frames: the header is parsed and checked, a fixed set of message
 * ids is accepted, and bodies come from the subclass's getBodyById. Fragmented messages are
 * collected in SubPackageDataManager under mobile_msgId_total until the last fragment arrives, and
 * are then merged and decoded. When fragments are missing, a reissue request naming them is
 * written back on the channel. The incoming buffer is released in decode's finally block whenever
 * it still holds references.
 */
package com.zw.protocol.t808.coder.factory;

import com.zw.common.domain.device.t808.SubPackageData;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.domain.t808.body.ReissueSubpackage;
import com.zw.common.protocol.t808.decode.AbstractDeCodeBody;
import com.zw.common.protocol.t808.decode.DeCodeHead;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.ConverUtil;
import com.zw.common.utils.JttProtocolTypeEnum;
import com.zw.handle.SubPackageDataManager;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.ReferenceCountUtil;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * t808消息解码实现类
 */
public abstract class AbstractT808MsgDecoder extends AbstractT808CheckDecoder {

	private static final Logger log = LoggerFactory.getLogger(AbstractT808MsgDecoder.class);

	private final SubPackageDataManager subPackageDataManager;

	private final JttProtocolTypeEnum protocolType;


	public AbstractT808MsgDecoder(SubPackageDataManager subPackageDataManager, JttProtocolTypeEnum protocolType)
	{
		super(protocolType);
		this.subPackageDataManager = subPackageDataManager;
		this.protocolType = protocolType;

	}

	@Override
	protected Object decode(ByteBuf in,byte[] original, ChannelHandlerContext ctx)
	{
		if (Objects.isNull(in)) {
			return null;
		}
		// Stays empty on success; each rejection path sets it so the finally log records why the
		// frame was dropped.
		String errorMessage = "";
		String decodeHex = ConverUtil.getHexBuf (in);
		try {
			DeCodeHead head = new DeCodeHead (in, protocolType);
			//验证手机号
			String mobile = head.getMobile ();
			if (Objects.isNull (mobile)) {
				errorMessage = "手机号异常";
				return null;
			}
			// 验证消息长度
			if (!head.isValidity ()) {
				errorMessage = "消息长度有误";
				return null;
			}
			Integer msgId = head.getMsgID();
			switch (msgId) {
			case 528 :
			case 529 :
			case 530 :
			case 4624 :
			case 4625 :
			case 4626 :
			case 5379 :
			case 65281 :
				AbstractDeCodeBody body;
				Integer packageSum = head.getPackageSum();
				//是否包分包
				if (packageSum.intValue() == 0) {
					// An unfragmented message is decoded straight from the incoming buffer
					// together with its raw bytes.
					body = getBodyById(msgId, in, head,original);
				} else {
					body = getBodyBySub(in, head, ctx.channel());
				}
				T808Message message = new T808Message ();
				message.setMsgHead (head);
				// A null body means fragments are still outstanding, yet a message carrying only
				// the head is still returned.
				if (body != null) {
					body.discardBuf(in);
					message.setMsgBody (body.getBody());
				}
				return message;
			default:
				errorMessage = "不支持指令:" + head.getMsgIdHex ();
				return null;
			}
		} catch (Exception e) {
			// Messages naming both readerIndex and writerIndex come from Netty buffer bounds
			// checks, that is, reads beyond the readable bytes. These are logged with the remote
			// address, and all others are logged as illegal input.
			if(StringUtils.isNotBlank(e.getMessage()) && e.getMessage().contains("readerIndex") && e.getMessage().contains("writerIndex")){
				log.error ("T808-[附件]消息解码异常({}):{}", ctx.channel().remoteAddress().toString(), ConverUtil.getHexBytes(original), e);
			}else{
				log.error ("T808-[附件]接入非法消息:{};异常信息:{}", ConverUtil.getHexBytes(original), e.getMessage(), e);
			}
			return null;
		} finally {
			log.info ("[{}]Decode({}):{}", ctx.channel ().remoteAddress (), errorMessage, decodeHex);
			// The buffer is released even on success, so body decoders must take their data out
			// before decode returns.
			if(in.refCnt() > 0){
				ReferenceCountUtil.release(in);
			}
		}
	}


	//获取body实体,分包组装
	private AbstractDeCodeBody getBodyBySub(ByteBuf in, DeCodeHead head, Channel channel ) {

		Integer packageSum = head.getPackageSum ();
		Integer packageNo = head.getPackageNO ();
		Integer msgId = head.getMsgID ();
		//手机号码_指令_包总数
		StringBuilder packageKey = new StringBuilder ();
		packageKey.append (head.getMobile ()).append ("_");
		packageKey.append (msgId).append ("_").append (packageSum);
		//分包缓存
		SubPackageData data = subPackageDataManager.getData (packageKey.toString ());
		if (data == null) {
			data = new SubPackageData (packageSum);
			data.add (in, packageNo, head.getBodySize ());
			subPackageDataManager.put (packageKey.toString (), data);
			// Records the sequence number of fragment 1 from whichever fragment arrives first:
			// msgSN 105 arriving as fragment 3 gives 103.
			subPackageDataManager.putSubPackageInitMsgSn (packageKey.toString (), head.getMsgSN () - packageNo + 1);
			return null;
		} else {
			//不同包
			if (!packageSum.equals (packageNo)) {
				data.add (in, packageNo, head.getBodySize ());
				return null;
			}
		}
		data.add (in, packageNo, head.getBodySize ());
		ByteBuf buf = data.getBuff ();
		// A non-null buffer means assembly succeeded. Its bytes are copied into a fresh buffer so
		// the cached one can be released and the cache entry dropped before decoding.
		if (buf != null) {
			int bodySize = buf.readableBytes();
			byte[] original = CoderUtil.getBytes(buf, bodySize);
			ByteBuf temp = Unpooled.buffer(bodySize);
			temp.writeBytes(original);
			subPackageDataManager.remove(packageKey.toString());
			ReferenceCountUtil.release(buf);
			return getBodyById(msgId, temp, head,original);
		}

		//分包有缺失
		int initialMsgSn = subPackageDataManager.getSubPackageInitMsgSn (packageKey.toString ());
		reissueSubpackage (initialMsgSn, data, head,channel);
		return null;
	}

	//处理分包缺失
	private void reissueSubpackage(int initialMsgSn, SubPackageData data, DeCodeHead deCodeHead,
			Channel channel) {
		List<Integer> reissueIds = data.getReissueIds ();
		if (reissueIds == null) {
			return;
		}
		T808Message msg = new T808Message ();
		T808MsgHead head = new T808MsgHead ();
		// The reply reuses the device's mobile and the current frame's sequence number, and lists
		// every missing fragment number together with their count.
		head.setMsgID (32771);
		head.setMobile (deCodeHead.getMobile ());
		head.setMsgSN (deCodeHead.getMsgSN ());
		msg.setMsgHead (head);
		ReissueSubpackage subpackage = new ReissueSubpackage ();
		subpackage.setInitialMsgSN (initialMsgSn);
		subpackage.setReissueIDs (reissueIds);
		subpackage.setSum (reissueIds.size ());
		msg.setMsgBody (subpackage);
		channel.writeAndFlush (msg);
	}

	//获取body实体对象
	protected abstract AbstractDeCodeBody getBodyById(int msgID, ByteBuf buf, DeCodeHead head, byte[] original);

}
