/*
 * Holds site settings loaded by Jackson together with per-unit arrays that the collector fills.
 */
package jk.slave;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 站点配置(etc/slave.json)及采集到的各机组数据
 */
public class SlaveSite {
	/** 站点代码 */
	public int code;
	public String name;
	/** 机组数，地址1..areaCount */
	public int areaCount;
	/** 采集周期ms */
	public int cycle;
	/** 一条记录各数据项的名称：15个机组数据项，7个设定值 */
	public String[] meta;
	/** "地址.数据项"的修正方式，如"A:2"右移2位 */
	public Map<String, String> rxm;
	/** 存为-2的"地址.数据项" */
	public Set<String> qszl = new HashSet<String>();
	public int[][] zl, sv;
	public boolean[] hOn, sOn, b1w, b2w;
	public long[] zlTime;

	/**
	 * Jackson calls this setter when it reads areaCount, so the arrays exist after loading.
	 * Calling it again replaces them with zeroed arrays and drops the data already collected.
	 */
	public void setAreaCount(int areaCount) {
		this.areaCount = areaCount;
		zl = new int[areaCount][15];
		sv = new int[areaCount][7];
		hOn = new boolean[areaCount];
		sOn = new boolean[areaCount];
		b1w = new boolean[areaCount];
		b2w = new boolean[areaCount];
		zlTime = new long[areaCount];
	}
}
