/*
 * Exercises Rs485Server against Rs485Line threads that answer frames from one shared values table.
 * bus() runs once and builds every line, port and server, and all tests then share them. Direct
 * calls write into site while the started worker fills live, so the two never write the same
 * arrays. Tests that depend on the worker block in awaitFixReadDat, and the 120 s rule bounds each
 * test.
 */
package jk.slave;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Properties;

import javax.comm.SerialPort;

import jk.JkSlaver;
import jk.flr.H40;
import jk.flr.Hdr;
import jk.sp.CommPortUtil;
import jk.utils.CRC16;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.SystemUtils;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import rs485.Rs485Line;

/**
 * Over the stand-in line of stubs/: the started worker on target/ttyW, direct calls on target/ttyD,
 * a worker whose line is cut on target/ttyC.
 */
public class Rs485ServerTest {
	static final File dataDir = new File("target/gdat");
	static Rs485Line line, cut;
	static SerialPort port;
	static Rs485Server server, worker, lost;
	static SlaveSite site, live;
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	@BeforeClass
	public static void bus() throws Exception {
		// unit 1 runs, unit 2 is silent, unit 3 sends a setting in item 0, meter 5
		Properties values = new Properties();
		// Unit 1's item 3 and item 5 are the ones that the rxm and qszl rules added by site()
		// change. Item 13 is sent as a single byte.
		values.setProperty("1.zl", "0x5801,350,120,98,65263,40,41,0,0,12,500,3,7,255");
		values.setProperty("1.sv", "30,35,300,250,60,45,0xE5");
		values.setProperty("3.zl", "0xE050,340,118,95,400,38,40,0,0,11,480,2,6,20");
		values.setProperty("5.ll", "12.34");
		new Rs485Line("target/ttyW", values).start();
		(line = new Rs485Line("target/ttyD", values)).start();
		port = CommPortUtil.openSerialPort("target/ttyD", 400);
		server = new Rs485Server(site = site(), dataDir);
		System.setProperty("com", "target/ttyW");
		(worker = new Rs485Server(live = site(), dataDir)).start();
		(cut = new Rs485Line("target/ttyC", values)).start();
		(lost = new Rs485Server(site(), new File("target/gdatC"))).com = "target/ttyC";
		lost.start();
	}

	static SlaveSite site() throws Exception {
		// Each call reads a fresh site from etc/slave.json. It then adds one rxm rule (unit 1,
		// item 3, shifted right by 2) and marks unit 1, item 5 to be stored as -2.
		SlaveSite site = JkSlaver.jsonMapperFmt.readValue(new File(SystemUtils.USER_DIR, "etc/slave.json"), SlaveSite.class);
		site.rxm = Collections.singletonMap("1.3", "A:2");
		site.qszl.add("1.5");
		return site;
	}

	@Test
	public void start() throws Exception {
		worker.awaitFixReadDat();
		assertEquals(350, live.zl[0][1]);
	}

	@Test
	public void setValues() throws Exception {
		worker.awaitFixReadDat();
		assertArrayEquals(new int[] { 30, 35, 600, 250, 60, 45, 100 }, live.sv[0]);
		assertArrayEquals(new int[7], live.sv[1]);
	}

	@Test
	public void fixedRead() throws Exception {
		// Item 3 becomes 98>>2 = 24 by the rxm rule and item 5 becomes -2 by qszl. Item 14 is
		// never sent, so it stays 0.
		server.do_fixRead(port, 0, 0, Rs485Server.encFixRead((byte) 1), new byte[32]);
		assertArrayEquals(new int[] { 0x5801, 350, 120, 98 >> 2, -1, -2, 41, 0, 0, 12, 500, 3, 7, -1, 0 }, site.zl[0]);
		assertTrue(site.hOn[0] && site.sOn[0] && site.b1w[0] && !site.b2w[0]);
		// The index argument, not the address, picks the slot, so unit 3's answer lands in slot 1.
		server.do_fixRead(port, 0, 1, Rs485Server.encFixRead((byte) 3), new byte[32]);
		assertEquals(1, site.zl[1][0]);
		assertEquals(0x50, site.sv[1][6]);
		while (live.zl[1][0] != -1)
			worker.awaitFixReadDat();
	}

	@Test
	public void flowMeter() throws Exception {
		// Meter 5 holds 12.34 and the call returns 123. Address 6 has no flow value, so the line
		// stays silent and an IOException is expected.
		assertEquals(123, server.do_readLL(port, "1", (byte) 5));
		try {
			server.do_readLL(port, "1", (byte) 6);
			fail();
		} catch (IOException e) {
		}
	}

	@Test
	public void idle() throws Exception {
		server.do_FixIdle(port);
		Thread.sleep(200);
		byte f[] = line.last;
		assertEquals(4, f.length);
		assertEquals(0, f[0]);
		assertEquals((byte) Rs485Server.calClock(null), f[1]);
		// A CRC over a frame together with its own low-first CRC is 0, which checks the trailer.
		assertEquals(0, CRC16.modbus_crc16_rtu(f, 0, 4));
	}

	@Test
	public void save() throws Exception {
		worker.awaitFixReadDat();
		long time = live.zlTime[0];
		byte rec[] = new byte[worker.hdr.rlen];
		// The file name carries the month of the record's time. The record sits in the slot for
		// that minute and holds unit 1's 15 items followed by its 7 set values.
		RandomAccessFile f = new RandomAccessFile(new File(dataDir, String.format("0012-01-%1$tY%1$tm.r2c", time)), "r");
		f.seek(Hdr.calRecordAddr(Hdr.calRecordId(time, worker.hdr), worker.hdr));
		f.readFully(rec);
		f.close();
		assertArrayEquals(H40.encodeRecord(worker.hdr, ArrayUtils.addAll(live.zl[0], live.sv[0])), rec);
	}

	@Test
	public void realTimeCommand() throws Exception {
		byte cmd[] = { 1, 6, 0, 1, 0, 10, 0, 0 };
		CRC16.pad_modbus_crc16(cmd);
		String hex = Hex.encodeHexString(cmd);
		assertEquals(hex, worker.awaitRtCmd(hex));
		// the line is cut: the failed exchange gives null
		cut.socat.destroy();
		assertNull(lost.awaitRtCmd(hex));
	}

	@Test
	public void portSearch() throws Exception {
		port.close();
		Path dev = Paths.get("/dev/ttyUSB485");
		try {
			Files.createSymbolicLink(dev, Paths.get("target/ttyD").toRealPath());
			try {
				assertEquals(dev.toString(), Rs485Server.zl_autoCheckDevPort());
			} finally {
				Files.delete(dev);
			}
			assertNull(Rs485Server.zl_autoCheckDevPort());
		} finally {
			port = CommPortUtil.openSerialPort("target/ttyD", 400);
		}
	}
}
