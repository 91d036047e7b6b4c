/*
 * Stand-in for the RS485 units and flow meters on the line (devices, not rebuilt). Run as
 * "<port link> <values file>": it starts socat with a pty pair, <port link> for the collector and
 * <port link>.bus for itself, and answers each frame from the values file alone:
 * N.zl = the 14 items of unit N, N.sv = its 7 set values, N.ll = the flow of the meter at address N.
 */
package rs485;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Properties;

import jk.slave.Rs485Server;
import jk.utils.CRC16;

import org.apache.commons.codec.binary.Hex;

import com.fazecast.jSerialComm.SerialPort;

public class Rs485Line extends Thread {
	public final Properties values;
	/** The last frame got. */
	public volatile byte[] last;
	public final Process socat;
	private final SerialPort bus;

	public Rs485Line(String link, Properties values) throws Exception {
		this.values = values;
		File bf = new File(link + ".bus");
		new File(link).delete();
		bf.delete();
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link,
				"pty,raw,echo=0,link=" + bf).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				socat.destroy();
			}
		});
		for (int i = 0; i < 100 && !(bf.exists() && new File(link).exists()); i++)
			Thread.sleep(50);
		bus = SerialPort.getCommPort(bf.getPath());
		if (!bus.openPort())
			throw new IllegalStateException("cannot open " + bf);
		// A frame is the bytes that arrive without a pause of 20 ms.
		bus.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 20, 0);
		setDaemon(true);
	}

	public void run() {
		byte buf[] = new byte[256];
		while (true) {
			int len, n;
			while ((len = bus.readBytes(buf, buf.length)) == 0);
			if (len < 0)
				return;
			while ((n = bus.readBytes(buf, buf.length - len, len)) > 0)
				len += n;
			byte[] f = last = Arrays.copyOf(buf, len), r = null;
			try {
				r = answer(f);
			} catch (RuntimeException e) {
			}
			if (r != null)
				bus.writeBytes(r, r.length);
			System.out.println("got " + Hex.encodeHexString(f) + " answered " + (r == null ? "-" : Hex.encodeHexString(r)));
		}
	}

	byte[] answer(byte[] f) {
		int n = f.length;
		if (n < 4 || CRC16.modbus_crc16_rtu(f, 0, n - 2) != ((f[n - 2] & 0xFF) | (f[n - 1] & 0xFF) << 8))
			return null;
		String a = String.valueOf(f[0] & 0xFF), zl = values.getProperty(a + ".zl"), sv = values.getProperty(a + ".sv"),
				ll = values.getProperty(a + ".ll");
		if (n == 4 && f[1] == Rs485Server.FC_FIX_READ && zl != null) { // addr, items 0..12 as shorts, item 13 as a byte
			String v[] = zl.split(",");
			ByteBuffer r = ByteBuffer.allocate(28).put(f[0]);
			for (int i = 0; i < 13; i++)
				r.putShort(Integer.decode(v[i].trim()).shortValue());
			return r.put(Integer.decode(v[13].trim()).byteValue()).array();
		}
		ByteBuffer r;
		if (n == 6 && f[1] == 0x50 && sv != null)
			r = ByteBuffer.allocate(6).put(f[0]).put(f[1])
					.putShort(Integer.decode(sv.split(",")[((f[2] & 0xFF) - 0x40) / 2].trim()).shortValue());
		else if (n == 8 && f[1] == 0x04 && ll != null)
			r = ByteBuffer.allocate(9).put(f[0]).put(f[1]).put((byte) 4).putFloat(Float.parseFloat(ll.trim()));
		else if (f[1] == 0x06 && (zl != null || ll != null))
			return f;
		else
			return null;
		CRC16.pad_modbus_crc16(r.array());
		return r.array();
	}

	public static void main(String[] args) throws Exception {
		Properties values = new Properties();
		values.load(new FileInputStream(args[1]));
		new Rs485Line(args[0], values).run();
	}
}
