/*
 * Lists serial ports and opens them at fixed line settings. It also does one request/response
 * exchange: the frame is written, then reads accumulate until the buffer fills or the line goes
 * quiet.
 */
package jk.sp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

/**
 * 串口的常用操作
 */
public class CommPortUtil {
	/**
	 * 各串口名及当前能否打开
	 */
	public static Map<String, Boolean> checkSerialPortStatus() {
		Map<String, Boolean> ports = new LinkedHashMap<String, Boolean>();
		Enumeration<CommPortIdentifier> ids = CommPortIdentifier.getPortIdentifiers();
		while (ids.hasMoreElements()) {
			CommPortIdentifier id = ids.nextElement();
			try {
				// Each port is opened for 100 ms and closed at once. Any failure marks it false,
				// and the LinkedHashMap keeps the enumeration order.
				id.open(CommPortUtil.class.getSimpleName(), 100).close();
				ports.put(id.getName(), true);
			} catch (Exception e) {
				ports.put(id.getName(), false);
			}
		}
		return ports;
	}

	/**
	 * 以9600,8,1,无校验打开串口，接收超时为timeout毫秒
	 */
	public static SerialPort openSerialPort(String name, int timeout) throws Exception {
		SerialPort sp = CommPortIdentifier.getPortIdentifier(name).open(CommPortUtil.class.getSimpleName(), 1000);
		sp.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
		sp.enableReceiveTimeout(timeout);
		return sp;
	}

	public static void send(SerialPort port, byte[] buf) throws IOException {
		port.getOutputStream().write(buf);
	}

	/**
	 * 发送sBuf，接收到rBuf满或timeout毫秒内无数据为止
	 *
	 * @return 接收的字节数
	 */
	public static int sendAndRecv(SerialPort port, byte[] sBuf, byte[] rBuf, int timeout) throws IOException {
		send(port, sBuf);
		// The timeout stays set on the port after this call returns.
		port.enableReceiveTimeout(timeout);
		InputStream is = port.getInputStream();
		int len = 0, n;
		// A read that returns 0 or -1 ends the loop. For example, a 28-byte answer into a 32-byte
		// buffer returns 28 once the next read times out.
		while (len < rBuf.length && (n = is.read(rBuf, len, rBuf.length - len)) > 0)
			len += n;
		return len;
	}
}
