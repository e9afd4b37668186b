/*
 * Mutable holder for three status strings (reimbursement, bill and business status), read and
 * written through plain accessors.
 */
package kd.fi.dhc.dto;

import kd.sdk.annotation.SdkDeprecated;

public class MyBillStatus {

	/**
	 * Defaults are empty strings, so getters return "" until a setter runs, unless a caller
	 * explicitly sets null.
	 */
	private String reimburseStatus = "";
	private String billStatus = "";
	private String bizStatus = "";


	@SdkDeprecated
	public String getReimburseStatus() {
		return reimburseStatus;
	}

	@SdkDeprecated
	public void setReimburseStatus(String reimburseStatus) {
		this.reimburseStatus = reimburseStatus;
	}

    @SdkDeprecated
	public String getBillStatus() {
		return billStatus;
	}
    @SdkDeprecated
	public void setBillStatus(String billStatus) {
		this.billStatus = billStatus;
	}

    @SdkDeprecated
	public String getBizStatus() {
		return bizStatus;
	}

	public void setBizStatus(String bizStatus) {
		this.bizStatus = bizStatus;
	}

}
