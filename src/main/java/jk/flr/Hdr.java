/*
 * Holds the header fields of a month file and maps a time to its record slot and byte offset.
 */
package jk.flr;

import java.util.Calendar;

/**
 * 月数据文件的文件头：各数据项名称及记录长度
 */
public class Hdr {
	/** 各数据项名称 */
	public String[] meta;
	/** 站点"代码:名称" */
	public String name;
	/** 一条记录的字节数，每项2字节 */
	public int rlen;
	/** 文件第一条记录的时间 */
	public long btime;

	public Hdr(String[] meta, String name) {
		this.meta = meta;
		this.name = name;
		rlen = meta.length * 2;
	}

	/**
	 * 记录号：当月开始以来的整分钟数(本地时间)
	 */
	public static int calRecordId(long time, Hdr hdr) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		// Seconds are dropped. For example, day 2 at 01:03 gives ((2-1)*24+1)*60+3 = 1503.
		return ((cal.get(Calendar.DAY_OF_MONTH) - 1) * 24 + cal.get(Calendar.HOUR_OF_DAY)) * 60 + cal.get(Calendar.MINUTE);
	}

	/**
	 * 记录在文件中的位置：文件头之后第id条
	 */
	public static long calRecordAddr(int id, Hdr hdr) {
		return H40.LEN + (long) id * hdr.rlen;
	}
}
