/*
 * Writes month data files: a 64-byte header at offset 0, then fixed-length big-endian records,
 * each put in place at its own offset without touching the rest of the file.
 */
package jk.flr;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * 0x40字节文件头的月数据文件读写
 */
public class H40 {
	/** 文件头长度 */
	public static final int LEN = 0x40;

	/**
	 * 文件头：名称(UTF-8, 32字节)，btime，rlen，数据项数，其余为0
	 */
	public static void writeHeader(File file, Hdr hdr) throws IOException {
		ByteBuffer bb = ByteBuffer.allocate(LEN);
		byte name[] = hdr.name.getBytes("UTF-8");
		// A name longer than 32 bytes is cut. A shorter name leaves zeros, so btime always starts
		// at offset 32, rlen at 40 and the item count at 44, with bytes 48 to 63 staying zero.
		bb.put(name, 0, Math.min(name.length, 32)).position(32);
		bb.putLong(hdr.btime).putInt(hdr.rlen).putInt(hdr.meta.length);
		write(file, 0, bb.array());
	}

	/**
	 * 每项为有符号16位整数，高字节在前
	 */
	public static byte[] encodeRecord(Hdr hdr, int[] record) {
		ByteBuffer bb = ByteBuffer.allocate(hdr.rlen);
		for (int v : record)
			bb.putShort((short) v);
		return bb.array();
	}

	/**
	 * 在addr处写入buf，文件的其他记录不变
	 */
	public static void write(File file, long addr, byte[] buf) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		try {
			raf.seek(addr);
			raf.write(buf);
		} finally {
			raf.close();
		}
	}
}
