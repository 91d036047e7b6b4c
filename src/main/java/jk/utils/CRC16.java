/*
 * Computes the Modbus RTU CRC, appends it to frames, and turns four big-endian bytes into a float.
 */
package jk.utils;

/**
 * modbus rtu的CRC16校验及浮点数换算
 */
public class CRC16 {
	/**
	 * 计算buf[off, off+len)的modbus rtu CRC16值
	 */
	public static int modbus_crc16_rtu(byte[] buf, int off, int len) {
		int crc = 0xFFFF;
		for (int i = off; i < off + len; i++) {
			crc ^= buf[i] & 0xFF;
			for (int j = 0; j < 8; j++)
				crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
		}
		return crc;
	}

	/**
	 * 将除最后2字节外的CRC16值填入最后2字节，低字节在前
	 */
	public static void pad_modbus_crc16(byte[] buf) {
		int crc = modbus_crc16_rtu(buf, 0, buf.length - 2);
		// The low byte is stored first. A CRC computed over the whole frame, including this
		// trailer, then comes out as 0.
		buf[buf.length - 2] = (byte) (crc & 0xff);
		buf[buf.length - 1] = (byte) ((crc >> 8) & 0xff);
	}

	/**
	 * 由高位在前的4个字节得到IEEE754单精度浮点数
	 */
	public static float ieee754_32(int b0, int b1, int b2, int b3) {
		return Float.intBitsToFloat((b0 << 24) | (b1 << 16) | (b2 << 8) | b3);
	}
}
