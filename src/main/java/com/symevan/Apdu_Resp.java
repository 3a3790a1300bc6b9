/*
 * Carries one APDU response: the response data and the status word, held both as a short and as
 * two separate bytes that the setters do not keep in step with each other.
 */
package com.symevan;

public class Apdu_Resp{
	private byte[] data;
	private short status;
	private byte sw1;
	private byte sw2;
	
	/**
	 * APDU 返回码
	 */
	public short getStatus() {
		return status;
	}
	
	public void setSw1(byte sw1) {
		this.sw1 = sw1;
	}

	/*
	 * APDU返回码
	 */
	public void setStatus(short status) {
		this.status = status;
	}
	
	public void setData(byte[] data) {
		// Stores the caller's array itself, so later changes to that array show through getData.
		this.data = data;
	}
	
	public void setSw2(byte sw2) {
		this.sw2 = sw2;
	}

	/*
	 * APDU响应数据
	 */
	public byte[] getData() {
		return data;
	}

	/*
	 * 卡片的状态字节1
	 */
	public byte getSw1() {
		return sw1;
	}
	
	/*
	 * 卡片的状态字节2
	 */
	public byte getSw2() {
		return sw2;
	}
	
}
