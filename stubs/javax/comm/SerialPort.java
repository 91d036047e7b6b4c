/*
 * Replacement of javax.comm.SerialPort (Java Communications API, which Maven Central serves without
 * classes): only the members this project calls, the real work handed to jSerialComm. A read returns
 * 0 when the receive timeout passes with nothing, as javax.comm does.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
	public static final int DATABITS_8 = 8, STOPBITS_1 = 1, PARITY_NONE = 0;
	private final String name;
	private final com.fazecast.jSerialComm.SerialPort port;

	SerialPort(String name) throws IOException {
		this.name = name;
		port = com.fazecast.jSerialComm.SerialPort.getCommPort(name);
		if (!port.openPort())
			throw new IOException("cannot open " + name);
	}

	public void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity) {
		port.setComPortParameters(baudrate, dataBits, stopBits, parity);
	}

	public void enableReceiveTimeout(int rcvTimeout) {
		port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, rcvTimeout, 0);
	}

	public String getName() {
		return name;
	}

	public int getReceiveTimeout() {
		return port.getReadTimeout();
	}

	public int getBaudRate() {
		return port.getBaudRate();
	}

	public int getDataBits() {
		return port.getNumDataBits();
	}

	public int getStopBits() {
		return port.getNumStopBits();
	}

	public int getParity() {
		return port.getParity();
	}

	public InputStream getInputStream() {
		return port.getInputStreamWithSuppressedTimeoutExceptions();
	}

	public OutputStream getOutputStream() {
		return port.getOutputStream();
	}

	public void close() {
		port.closePort();
	}
}
