/*
 * Checks rules that need no live line: the fixed-read frame, float decoding, rest periods, and
 * where records land in a month file.
 */
package jk.slave;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Calendar;

import jk.JkSlaver;
import jk.flr.Hdr;
import jk.utils.CRC16;

import org.junit.Test;

public class RulesTest {
	@Test
	public void crcAndFloat() {
		// Address 1, function 0x40, then the CRC low byte 0x01 and high byte 0xD0 (-48).
		assertArrayEquals(new byte[] { 1, 0x40, 1, -48 }, Rs485Server.encFixRead((byte) 1));
		assertEquals(12.34f, CRC16.ieee754_32(0x41, 0x45, 0x70, 0xA4), 0);
	}

	@Test
	public void restPeriodOverMidnight() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 30);
		// Cleared in finally so that no other test sees a rest period. With none set, the last
		// check is false at any time.
		System.setProperty("jxsd", "1:2200-0600,2:1200-1330");
		try {
			assertTrue(Jxkz.isInJxsd(1, cal));
			assertFalse(Jxkz.isInJxsd(2, cal));
			cal.set(Calendar.HOUR_OF_DAY, 6);
			cal.set(Calendar.MINUTE, 0);
			assertFalse(Jxkz.isInJxsd(1, cal));
		} finally {
			System.clearProperty("jxsd");
		}
		assertFalse(Jxkz.isInJxsd(1));
	}

	@Test
	public void recordWrittenTwiceToOneSlot() throws Exception {
		SlaveSite site = JkSlaver.jsonMapperFmt.readValue(new File("etc/slave.json"), SlaveSite.class);
		File dir = Files.createTempDirectory("gdat").toFile();
		Rs485Server server = new Rs485Server(site, dir);
		Calendar cal = Calendar.getInstance();
		cal.set(2026, Calendar.DECEMBER, 2, 1, 3, 30);
		long t = cal.getTimeInMillis();
		// (1*24+1)*60+3 = 1503. The 30 seconds are dropped.
		assertEquals((24 + 1) * 60 + 3, Hdr.calRecordId(t, server.hdr));
		assertEquals(0x40 + 1503 * 44, Hdr.calRecordAddr(1503, server.hdr));
		site.zl[0][0] = -1;
		// The first write, one minute later, goes to slot 1504 and sets btime in the header.
		assertTrue(server.wk_save_dat(1, t + 60000));
		site.zl[0][0] = 7;
		// Both writes go to slot 1503, and the later value, -2, is the one that remains.
		server.wk_save_dat(1, t);
		site.zl[0][0] = -2;
		server.wk_save_dat(1, t);
		RandomAccessFile f = new RandomAccessFile(new File(dir, "0012-01-202612.r2c"), "r");
		assertEquals(0x40 + 1505 * 44, f.length());
		f.seek(32);
		// btime keeps the time of the first write, even though an earlier time was written after
		// it.
		assertEquals(t + 60000, f.readLong());
		f.seek(0x40 + 1503 * 44);
		assertEquals(-2, f.readShort());
		f.seek(0x40 + 1504 * 44);
		assertEquals(-1, f.readShort());
		f.close();
	}
}
