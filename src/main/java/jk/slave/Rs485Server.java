/*
 * A worker thread that owns one serial port at 9600 baud, 8 data bits, 1 stop bit and no parity,
 * and polls devices at addresses 1 to site.areaCount in a loop. Each cycle sends a fixed-read
 * frame to each device, decodes the reply into the shared site.zl and site.sv rows and appends one
 * record per device to a data file. It then reads any configured flow meters, runs one pending raw
 * command handed in through awaitRtCmd, and sends an idle frame carrying a clock value. Other
 * threads wait on the shared lock: awaitFixReadDat wakes after each fixed read, and awaitRtCmd
 * wakes after its command runs. Setpoints are read once by read_sv before the loop starts.
 */
package jk.slave;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

import jk.JkSlaver;
import jk.flr.H40;
import jk.flr.Hdr;
import jk.sp.CommPortUtil;
import jk.sp.Formular;
import jk.utils.CRC16;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.apache.log4j.Logger;

public class Rs485Server extends Thread implements Runnable {
	private static final Logger log = Logger.getLogger(Rs485Server.class);
	public static final byte FC_FIX_READ = 0x40;
	public static final byte FC_FIX_IDLE = 0x00;
	public static final int CYCLE = 6000;
	/**
	 * 设备应答时间周期间隔
	 */
	public final long txPeriod = 750;
	/**
	 * 控制台地址
	 */
	public final int ctrlSlotNum = 1;
	/**
	 * MCU地址
	 */
	public final int mcuSlotNum = 7;
	/**
	 * 接收的超时时间ms
	 */
	public final int recvTimeout = NumberUtils.toInt(System.getProperty("timeout"), 400);
	/**
	 * One prebuilt fixed-read frame for each address 0 to 7, filled by the constructor.
	 */
	private final byte req_FixRead[][] = new byte[8][];
	private final SlaveSite site;
	public String id_;
	/**
	 * Held around each fixed-read exchange and each command exchange, so waiters are only woken
	 * once the port traffic and the site updates are done.
	 */
	Lock lock = new ReentrantLock();
	Condition lkOk_FixRead = lock.newCondition();
	Condition lkOk_RtCmd = lock.newCondition();
	/** 数据文件保存的根目录 */
	File dataDir;
	/** 串口名 */
	String com = System.getProperty("com");
	H40 h40;
	Hdr hdr;
	/**
	 * Rows of three bytes: meter address, unit number and item index, filled by getLljMeta.
	 */
	byte lljMeta[][];
	/**
	 * Pause before each transmission; work may raise it when a cycle has few transmissions.
	 */
	long delayMills = NumberUtils.toLong(System.getProperty("delayMills"), 1000);

	public Rs485Server(SlaveSite site, File dataDir) {
		this.site = site;
		this.dataDir = dataDir;
		hdr = new Hdr(site.meta, site.code + ":" + site.name);
		for (byte i = 0; i < req_FixRead.length; i++)
			req_FixRead[i] = encFixRead(i);
		req_SsLl = encSsLl((byte) mcuSlotNum);
	}

	/**
	 * 自动扫描智联设备的端口<br>
	 * 向1号地址发送固定读，3次中应答超过1次即认为该端口有效
	 * */
	public static String zl_autoCheckDevPort() throws Exception {
		// Probe frame for address 1 with the fixed-read function code; its last two bytes are sent
		// as given, and no CRC is computed here.
		byte buf[] = { 1, FC_FIX_READ, 1, -48 };
		byte rBuf[] = new byte[30];
		Map<String, Boolean> ports = CommPortUtil.checkSerialPortStatus();
		log.info("检测到有效端口:" + ports);
		for (Map.Entry<String, Boolean> port : ports.entrySet()) {
			String pk = port.getKey();
			if (!port.getValue())
				continue;
			SerialPort sp = null;
			InputStream is = null;
			OutputStream os = null;
			int len = 0;
			try {
				sp = CommPortUtil.openSerialPort(pk, 500);
				is = sp.getInputStream();
				while ((len = is.read(rBuf)) > 0);//清空串口缓存区
				os = sp.getOutputStream();
				int okt = 0;
				long stime = 0;
				for (int i = 0; i < 3; i++) {
					stime = System.currentTimeMillis();
					os.write(buf);
					len = is.read(rBuf);
					// A probe counts only when exactly 28 bytes arrive starting with address 1;
					// the sleep then keeps probes at least 750 ms apart from send to send, and a
					// negative sleep throws and is ignored.
					if (len == 28 && rBuf[0] == 1) {
						okt++;
						try {
							Thread.sleep(stime + 750L - System.currentTimeMillis());
						} catch (Exception e) {
						}
					}
				}
				// At least two of the three probes must get a reply.
				if (okt > 1)
					return pk;
			} catch (Exception e2) {
			} finally {
				if (sp != null)
					sp.close();
			}
		}
		// Reached when no free port answers; a port that throws while probing is skipped.
		return null;
	}

	/**
	 * 计算当前时间的时钟值：小时*10+分钟/6.
	 *
	 * @param cal
	 *            时间日志,一般调用calClock(null)<br>
	 *            内部使用怪异的十进制转换
	 */
	public static int calClock(Calendar cal) {
		if (cal == null)
			cal = Calendar.getInstance();
		// Example: 14:35 gives 14*10 + 35/6 = 140 + 5 = 145, so the range is 0 to 239.
		return cal.get(Calendar.HOUR_OF_DAY) * 10 + cal.get(Calendar.MINUTE) / 6;
	}

	public static byte[] encFixRead(byte addr) {
		// pad_modbus_crc16 works on the whole buffer in place, so the two trailing zero bytes must
		// be present before it runs.
		byte buf[] = new byte[] { addr, FC_FIX_READ, 0, 0 };
		CRC16.pad_modbus_crc16(buf);
		return buf;
	}

	public static byte[] encSsLl(byte addr) {
		// Modbus function 0x04 request for 2 registers from 0x1010, the same frame do_readLL
		// builds for a flow meter.
		byte buf[] = new byte[] { addr, 0x04, 0x10, 0x10, 0x00, 0x02, 0x00, 0x00 };
		CRC16.pad_modbus_crc16(buf);
		return buf;
	}

	/**
	 * Runs the server with etc/slave.json under the working directory and overwrites every zl and
	 * sv value with a random number from 0 to 126 every 500 ms.
	 */
	public static void main(String[] args) throws Exception {
		File siteFile = new File(SystemUtils.USER_DIR, "etc/slave.json");
		SlaveSite site = JkSlaver.jsonMapperFmt.readValue(siteFile, SlaveSite.class);
		new Rs485Server(site, new File("d:/gdat")).start();
		while (true) {
			for (int mi = 0; mi < site.areaCount; mi++) {
				for (int i = 0; i < site.zl[mi].length; i++)
					site.zl[mi][i] = RandomUtils.nextInt(127);
				for (int i = 0; i < site.sv[mi].length; i++)
					site.sv[mi][i] = RandomUtils.nextInt(127);
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String toString() {
		// Built on first call and cached, so later changes to areaCount do not show.
		if (id_ == null)
			id_ = new ToStringBuilder(this).append(site.areaCount).append(txPeriod).toString();
		return id_;
	}

	private byte req_SsLl[];
	private byte rtCmdReq[], rtCmdRes[];

	/**
	 * Only one pending command is held; a second call before the worker picks it up replaces it.
	 * The worker sends it, clears rtCmdReq and signals, even on failure, which gives null.
	 */
	public String awaitRtCmd(String cmd) throws Exception {
		// The hex string is decoded before waiting, so an odd-length string throws without queuing
		// anything; the reply comes back as lower-case hex.
		lock.lock();
		try {
			rtCmdReq = Hex.decodeHex(cmd.toCharArray());
			lkOk_RtCmd.await();
			if (rtCmdRes == null)
				return null;
			else
				return Hex.encodeHexString(rtCmdRes);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns after the next fixed read of any device, whether it worked or failed.
	 */
	public void awaitFixReadDat() throws InterruptedException {
		lock.lock();
		try {
			lkOk_FixRead.await();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 发送一个空命令，附带当前时钟值
	 *
	 * @throws Exception
	 */
	protected void do_FixIdle(SerialPort serialPort) throws Exception {
		byte buf[] = { FC_FIX_IDLE, 0, 0, 0 };
		// The clock fits 8 bits; values above 127 turn negative as a byte but keep their low 8
		// bits.
		buf[1] = (byte) calClock(null);
		// The CRC covers only the first two bytes and is stored low byte first in bytes 2 and 3.
		int crc = CRC16.modbus_crc16_rtu(buf, 0, 2);
		buf[2] = (byte) (crc & 0xff);
		buf[3] = (byte) ((crc >> 8) & 0xff);
		CommPortUtil.send(serialPort, buf);
	}

	/**
	 * 根据modbus提供的偏移对值进行修正
	 */
	int correctRaw(int addr, int idx, int val) {
		// 65263 passes through unchanged, and item 13 with 255 becomes -1; otherwise site.rxm is
		// looked up by "address.item".
		if (val == 65263)
			return val;
		if (idx == 13 && val == 255)
			return ~0;
		if (site.rxm == null)
			return val;
		String m = site.rxm.get(String.format("%1$d.%2$d", addr, idx));
		if (m == null)
			return val;
		// "A:n" shifts right by n, so with "A:2" a raw 400 becomes 100; any other rule throws,
		// failing the whole fixed read for that device.
		if (m.startsWith("A:"))
			return val >> Byte.parseByte(m.substring(2));
		throw new RuntimeException("未识别的修正方式:" + m);

	}

	/**
	 * 执行一次固定读数据项的读操作<br>
	 * 具体的decode操作
	 *
	 * @param mcuIdx
	 *            MCU索引号，0开始
	 * @throws Exception
	 */
	byte[] do_fixRead(SerialPort serialPort, long time, int mcuIdx, byte[] sBuf, byte[] rBuf) throws Exception {
		int mcuAddr = mcuIdx + 1;
		int len = CommPortUtil.sendAndRecv(serialPort, sBuf, rBuf, recvTimeout);
		// Trims the buffer to the received length; an empty reply then fails at the address check
		// with an index exception.
		if (len < rBuf.length)
			rBuf = ArrayUtils.subarray(rBuf, 0, len);
		if (rBuf[0] != sBuf[0]) {
			throw new IOException(String.format("固定读异常:S[%s],R[%s]:地址不匹配", Hex.encodeHexString(sBuf),
					Hex.encodeHexString(rBuf)));
		}
        // Parsing starts after the address byte: 13 big-endian shorts then one byte, 27 bytes in
        // all; a shorter reply throws EOFException partway and leaves earlier items already
        // written.
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rBuf, 1, len));
        int idx = 0, val, ov = 0;
        val = dis.readShort() & 0xFFFF; //第0项，转速
        // Items listed in site.qszl as "unit.item" are stored as -2 whatever was received.
        if (site.qszl.contains(String.format("%d.%d", mcuAddr, idx))) {
        	val = -2;
        } else {
	        // Example: 0x1800 sets hOn and sOn, clears both b flags and stores 0x1801 (6145);
	        // setting bit 0 makes the stored speed word always odd.
	        if ((val & 0x8000) == 0) { // 高位为0， 转速
	        	site.hOn[mcuIdx] = (val & 0x1000) != 0;
	    		site.sOn[mcuIdx] = site.hOn[mcuIdx] && (val & 0x0800) != 0;
	    		site.b1w[mcuIdx] = (val & 0x4000) != 0;
	    		site.b2w[mcuIdx] = (val & 0x2000) != 0;
	    		val |= 1;
	        } else { // 否则为设备状态值
	        	// Bits 12 to 14 pick setpoint slot 0 to 7 and the low 12 bits give its value.
	        	// Example: 0xE0C8 gives slot 6 and 200, which is masked to 8 bits and capped at
	        	// 100. Item 0 is then stored as 1.
	        	int ea = (val >> 12) & 0x07, ev = val & 0xFFF;
	        	if(ea == 6) {
	        		ev &= 0xff;
	        		if(ev>100) ev=100;
	        	}
	        	// Slot 2 of the first unit is doubled under "jjzl", matching the doubling read_sv
	        	// applies to register 68 (j = 2) at address 1.
	        	if("jjzl".equalsIgnoreCase(JkSlaver.fzdm) && mcuIdx==0 && ea==2)
		        		ev *= 2;
	    		site.sv[mcuIdx][ea] = ev;
	    		val = 1;
	        }
        }
		site.zl[mcuIdx][idx++] = val;
        for (; idx < 13; idx++) {
        	val = dis.readShort() & 0xFFFF;
			ov = val;
	        if (site.qszl.contains(String.format("%d.%d", mcuAddr, idx))) {
	        	val = -2;
	        } else {
				// 65263 becomes -1 here rather than passing through correctRaw.
				if (val == 65263) {
					val = -1;
				} else {
					val = correctRaw(sBuf[0], idx, val);
				}
		       // Under "jjzl", item 10 of the first unit is always stored as -1 unless qszl
		       // already forced -2.
		       if("jjzl".equalsIgnoreCase(JkSlaver.fzdm) && mcuIdx==0) {
	        		if(idx == 10)
	        			val = -1;
	       		}
	        }
			site.zl[mcuIdx][idx] = val;
		}
        // Item 13 is a single byte, where 255 becomes -1.
        val = dis.read() & 0xFF;
        ov = val;
        if (site.qszl.contains(String.format("%d.%d", mcuAddr, idx))) {
        	val = -2;
        } else if (val == 255) {
			val = -1;
		} else {
			val = correctRaw(sBuf[0], 13, val);
		}
		if (log.isInfoEnabled())
			log.info(String.format("%d.%d=%d/%d", mcuAddr, idx, ov, val));
		// Leaves idx at 14; item 14 is filled only by the flow-meter step in work.
		site.zl[mcuIdx][idx++] = val;
        dis.close();
		if (log.isInfoEnabled())
			log.info(mcuAddr + ":" + Arrays.toString(site.zl[mcuIdx]));
        return rBuf;
	}

	/**
	 * 流量计的读取操作
	 *
	 * @param jzh
	 *            机组号
	 * @param lljdz
	 *            流量计地址
	 * @throws Exception
	 */
	int do_readLL(SerialPort serialPort, String jzh, byte lljdz) throws Exception {
		// Modbus input-register read of 2 registers from 0x1010 at the meter address.
		byte sBuf[] = new byte[] { lljdz, 0x04, 0x10, 0x10, 0x00, 0x02, 0x00, 0x00 };
		CRC16.pad_modbus_crc16(sBuf);
		// The expected 9 bytes are the address, function code, byte count, 4 data bytes and 2 CRC
		// bytes.
		byte rBuf[] = new byte[9];
		int len = CommPortUtil.sendAndRecv(serialPort, sBuf, rBuf, recvTimeout);
		if (len != rBuf.length) {
			String req = Hex.encodeHexString(sBuf);
			String res = Hex.encodeHexString(rBuf);
			throw new IOException(String.format("读取机组[%3$s]流量[%4$s]异常：S[%1$s],R[%2$s]:不足9字节！", req, res, jzh, lljdz));
		}
		if (rBuf[0] != sBuf[0] || rBuf[1] != sBuf[1]) {
			String req = Hex.encodeHexString(sBuf);
			String res = Hex.encodeHexString(rBuf);
			throw new IOException(String.format("读取机组[%3$s]流量[%4$s]异常：S[%1$s],R[%2$s]:地址或功能码不符！", req, res, jzh, lljdz));
		} else {
			// Bytes 3 to 6 form a 32-bit float scaled by ten and rounded, so 12.34 becomes 123.
			double ll = CRC16.ieee754_32(rBuf[3] & 0xFF, rBuf[4] & 0xFF, rBuf[5] & 0xFF, rBuf[6] & 0xFF);
			int ll2 = (int) Math.round(ll * 10);
			if (log.isInfoEnabled())
				log.info(String.format("机组[%1$s]流量[%2$s]=%3$s", jzh, lljdz, ll2));
			return ll2;
		}
	}

	@Override
	public void run() {
		log.info(String.format("%s，启动成功！", this));
		work();
		log.info(String.format("%s，停止成功！", this));
	}

	/**
	 * 读取智联设备的各项设定值
	 * 
	 * @throws Exception
	 */
	void read_sv(SerialPort serialPort) throws Exception {
        byte[] sBuf = { 0, 0x50, 0, 2, 0, 0 };
        byte[] rBuf = new byte[8];
        // Splitting on commas or colons yields 7 names, indexed by j.
        String[] fn = "增压泵起始频率:循环泵起始频率:二网系统压力:二网回水压力:二网供温:二网回温:调节阀开度"
        		.split(",|:");
        // Register numbers start at 0x40 and step by 2 per setpoint, so j = 6 reads 0x4C (76).
        int len = 0, fc = 0x40;
        for (int j =0; j < site.sv[0].length; j++, fc+=2) {
        	sBuf[2] = (byte) (fc & 0xff);
        	byte a = 1;
        	for (int i = 0; i < site.areaCount; i++, a++) {
        		try {
		        	sBuf[0] = a;
		        	// The CRC is recomputed for each address because byte 0 changes.
		        	CRC16.pad_modbus_crc16(sBuf);
		        	// Each read is tried twice, and only the second failure is rethrown.
		        	for(int t=1; t>=0; t--) {
		        		try {
				            len = CommPortUtil.sendAndRecv(serialPort, sBuf, rBuf = new byte[8], recvTimeout);
				            rBuf = Arrays.copyOfRange(rBuf, 0, len);
				            if (rBuf[0] != sBuf[0] || rBuf[1] != sBuf[1]) {
				                throw new IOException(String.format("S[%s],R[%s]:地址或功能码不匹配!",
				                		Hex.encodeHexString(sBuf), Hex.encodeHexString(rBuf)));
				            }
				            break;
		        		} catch(Exception e) {if(t==0) throw e;}
		        	}
		            int sv = ((rBuf[2] & 0xFF) << 8) | (rBuf[3] & 0xFF);
		            // Register 76 keeps the low 7 bits, capped at 100.
		            if(sBuf[2] == 76) { //调节阀
		            	sv &= 0x7F;
		            	if(sv > 100)
		            		sv = 100;
		            }
		            if(sBuf[0] == 1 && sBuf[2] == 68)
		            	sv *= 2;
		            site.sv[i][j] = sv;
	        		log.info(String.format("读取设定值：%d机组%s=%d", a, fn[j], sv));
        		} catch (Exception e) {
        			// A failed item is logged and skipped, so site.sv keeps its earlier value.
        			log.error(String.format("初始化错误:[%1$d]机组[%2$x]指令", a, fc), e);
        		}
        		// Pauses 2 s after every unit, even after a failure; an interrupt here ends
        		// read_sv with an exception.
        		Thread.sleep(2000);
        	}
        }
	}

	/**
	 * 保存一条数据记录到数据文件
	 * 
	 * @param mcuNo
	 *            机组编号
	 * @param time 采集时间
	 */
	boolean wk_save_dat(int mcuNo, long time) {
		// The name is built from the site code as 4 hex digits, the unit as 2 hex digits, the year
		// and month of time, and record length hex, so each unit gets one file per month.
		String fn = String.format("%1$04x-%2$02x-%3$tY%3$tm.r%4$02x", site.code, mcuNo, time, hdr.rlen);
		File datFile = new File(dataDir, fn);
		try {
			int idx = mcuNo - 1;
			// Each record is the unit's zl row followed by its sv row.
			int record[] = ArrayUtils.addAll(site.zl[idx], site.sv[idx]);
			int id = Hdr.calRecordId(time, hdr);
			long addr = Hdr.calRecordAddr(id, hdr);
			byte[] buf = H40.encodeRecord(hdr, record);
			// A new file gets a header whose btime is the time of its first record; later records
			// go to the address derived from their own time.
			if (!datFile.exists()) {
				if (!datFile.getParentFile().exists())
					datFile.getParentFile().mkdirs();
				hdr.btime = time;
				H40.writeHeader(datFile, hdr);
			}
			H40.write(datFile, addr, buf);
			if (log.isDebugEnabled())
				log.debug(String.format("保存[%1$tm:%1$ts.%1$tS]数据到[%2$s]成功:", time, fn));
			return true;
		} catch (Exception e2) {
			log.error(String.format("保存[%1$tm:%1$ts.%1$tS]数据到[%2$s]失败:", time, fn), e2);
			return false;
		}
	}

	/**
	 * 读取个机组的中央流量计的配置
	 */
	void getLljMeta() {
		String llj = StringUtils.trimToNull(System.getProperty("lljMeta"));
		if (llj != null) {
			// Matches entries such as "3:1.2": meter 3, unit 1, item 2.
			Pattern p = Pattern.compile("([0-9]+)\\:([0-9]+)\\.([0-9]+)");
			Matcher m = p.matcher(llj);
			List<Byte> list = new ArrayList<Byte>();
			while (m.find()) {
				for (int i = 0; i < m.groupCount(); i++) {
					// Each match adds its three groups in order; a number outside the byte range
					// becomes 0.
					list.add(NumberUtils.toByte(m.group(i + 1)));
				}
			}
			if (!list.isEmpty()) {
				lljMeta = new byte[list.size() / 3][3];
				for (int i = 0; !list.isEmpty(); i++) {
					// Refills the rows three bytes at a time in match order.
					lljMeta[i / 3][i % 3] = list.remove(0);
				}
			}
			if (lljMeta != null)
				for (byte a[] : lljMeta)
					log.info(String.format("%d#流量计，为%s机组的数据项:%s", a[0], a[1], a[2]));
		}
	}

	void work_once_zl(SerialPort serialPort) {
	}

	void work() {
		SerialPort serialPort = null;
		try {
			CommPortIdentifier commPortIdentifier = CommPortIdentifier.getPortIdentifier(com);
			serialPort = (SerialPort) commPortIdentifier.open(this.getClass().getSimpleName(), 1000);
			// Any failure opening or setting up the port ends the process with status 1.
			serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			serialPort.enableReceiveTimeout(recvTimeout);
			log.debug(String.format("打开串口[%1$s]成功[%3$d,%4$d,%5$d,%6$d], 接收超时[%2$d]毫秒",
					serialPort.getName(), serialPort.getReceiveTimeout(), //
					serialPort.getBaudRate(), serialPort.getDataBits(),//
					serialPort.getStopBits(), serialPort.getParity()));
		} catch (Exception e) {
			log.error("打开串口失败:" + com, e);
			System.exit(1);
		}
		try {
			read_sv(serialPort);
		} catch (Exception e) {
			log.error("初始化读取各机组设定值异常", e);
		}
		// Counts transmissions per cycle: one per unit, one per meter and two more. Example: 2
		// units and no meters give 4, and 5000/4 = 1250 exceeds 1000, so the delay becomes 2250;
		// 10 units give 416 and the delay stays unchanged.
		int c = 2 + site.areaCount;
		getLljMeta();
		if (lljMeta != null)
			c += lljMeta.length;
		if(5000 / c  > delayMills)
			delayMills = (5000/c) + 1000;
		log.info("机组数："+site.areaCount+",延迟："+delayMills);
		mainLoop: while (!Thread.interrupted()) { //主循环
			try {
				log.info("机组数："+site.areaCount+",延迟："+delayMills);
				for (int i = 0, jzdz; i < site.areaCount; i++) {
					jzdz = i + 1;
					try {
						Thread.currentThread().sleep(delayMills);
					} catch (InterruptedException e) {
						break mainLoop;
					}
					log.info("机组固定读：" + jzdz);
					byte[] sBuf = encFixRead((byte) jzdz);
					byte[] rBuf = new byte[32];
					log.debug("1");
					lock.lock();
					log.debug("2");
					// Rounds the read time down to a multiple of site.cycle, so with a cycle of
					// 60000, 125000 becomes 120000.
					site.zlTime[i] = System.currentTimeMillis() / site.cycle * site.cycle;
					log.debug("e");
					try {
						rBuf = do_fixRead(serialPort, 1000l, i, sBuf, rBuf);
						// Runs only after a decode that did not throw; a failed read skips saving
						// and sets item 0 to -1.
						wk_save_dat(jzdz, site.zlTime[i]);
						// Together these branches send the encZlKgReq frame whenever sOn is false,
						// or when sOn is true and Jxkz.isInJxsd holds. No reply is read.
						if (Jxkz.isInJxsd(jzdz) && site.sOn[i]) { //角接机处于休角期间
							try {
								Thread.currentThread().sleep(delayMills);
							} catch (InterruptedException e) {
								break mainLoop;
							}
							CommPortUtil.send(serialPort, Formular.encZlKgReq((byte) jzdz));
						} else if (!site.sOn[i]) { //未启动，则读状态值
							try {
								Thread.currentThread().sleep(delayMills);
							} catch (InterruptedException e) {
								break mainLoop;
							}
							CommPortUtil.send(serialPort, Formular.encZlKgReq((byte) jzdz));
						}
					} catch (Exception e1) {
						log.error(String.format("固定读异常:S[%s],R[%s]：", Hex.encodeHexString(sBuf), Hex.encodeHexString(rBuf)), e1);
						site.zl[i][0] = -1;
					} finally {
						// Signalled in finally, so awaitFixReadDat waiters wake on failures as
						// well.
						lkOk_FixRead.signalAll();
						lock.unlock();
					}
					if (log.isDebugEnabled())
						log.debug(StringUtils.join(ArrayUtils.toObject(site.zl[i]), ","));
				}
				
				if(lljMeta!=null) { //读取每个机组的中央流量计的值
					for (byte[] llj : lljMeta) { //3:1.2
						try {
							Thread.currentThread().sleep(delayMills);
						} catch (InterruptedException e) {
							break mainLoop;
						}
						log.info("机组流量计读：" + llj[1]);
						// Stays -1 when the meter read fails.
						int ll = -1;
						try {
							ll = do_readLL(serialPort, String.valueOf(llj[1]), llj[0]);
						} catch (Exception e) {
							log.error(e);
						}
						// Item 14 copies one meter value into every unit; any other item goes only
						// to the unit named in the row.
						if (llj[2] == 14) {
							for (int i1 = 0; i1 < site.areaCount; i1++)
								site.zl[i1][14] = ll;
						} else {
							site.zl[llj[1] - 1][llj[2]] = ll;
						}
					}
				}
				
				// Checked outside the lock, so a command set during this cycle after this point
				// waits for the next cycle.
				if(rtCmdReq != null) { //控制命令
					try {
						Thread.currentThread().sleep(delayMills);
					} catch (InterruptedException e) {
						break mainLoop;
					}
					log.info("控制命令");
					lock.lock();
					try {
						rtCmdRes = new byte[32];
						int len = CommPortUtil.sendAndRecv(serialPort, rtCmdReq, rtCmdRes, recvTimeout);
						rtCmdRes = Arrays.copyOfRange(rtCmdRes, 0, len);						
					} catch (Exception e) {
						log.error("执行指令出错:", e);
						rtCmdRes = null;
					} finally {
						// Cleared and signalled in all cases; a failed exchange leaves rtCmdRes
						// null, so awaitRtCmd returns null.
						rtCmdReq = null;
						lkOk_RtCmd.signalAll();
						lock.unlock();
					}
				}
				
				try {
					try {
						Thread.currentThread().sleep(delayMills);
					} catch (InterruptedException e) {
						// An interrupt during any pause leaves the main loop.
						break mainLoop;
					}
					do_FixIdle(serialPort); //空指令
				} catch (Exception e1) {
					log.error("固定空指令异常：", e1);
				}
				
			} catch (Exception e) {
				log.error("执行异常：", e);
				// Any other exception escaping a cycle ends the process with status 2.
				System.exit(2);
			}			
		}
		log.info("执行结束，退出！" + this.getClass().getSimpleName());
	}
}
