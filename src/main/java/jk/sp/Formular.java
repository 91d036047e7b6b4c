/*
 * Builds the 4-byte switch status request: the address, function code 0x41, and two zero bytes
 * that pad_modbus_crc16 overwrites with the CRC.
 */
package jk.sp;

import jk.utils.CRC16;

/**
 * 智联设备的指令编码
 */
public class Formular {
	/** 开关状态请求的功能码 */
	public static final byte FC_ZL_KG = 0x41;

	/**
	 * 开关/状态请求，不读应答
	 */
	public static byte[] encZlKgReq(byte addr) {
		byte buf[] = new byte[] { addr, FC_ZL_KG, 0, 0 };
		CRC16.pad_modbus_crc16(buf);
		return buf;
	}
}
