/*
 * Body written by T808MsgEncoder: initialMsgSN as two bytes, sum as one byte, and each reissue ID
 * as two bytes.
 */
package com.zw.common.domain.t808.body;

import java.util.List;

import lombok.Data;

/**
 * 补传分包请求(0x8003)
 */
@Data
public class ReissueSubpackage {

	private Integer initialMsgSN;

	private List<Integer> reissueIDs;

	private Integer sum;

}
