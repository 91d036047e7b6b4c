/*
 * Decides whether a unit is in a rest period, by reading the jxsd system property on every call.
 */
package jk.slave;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * 间歇控制：各机组的休息时段
 */
public class Jxkz {
	/**
	 * 机组当前是否处于间歇时段
	 */
	public static boolean isInJxsd(int unitAddr) {
		return isInJxsd(unitAddr, Calendar.getInstance());
	}

	/**
	 * 时段由系统属性jxsd给出，如"1:2200-0600,2:1200-1330"(机组:HHmm-HHmm)，结束早于开始则跨过午夜
	 */
	static boolean isInJxsd(int unitAddr, Calendar cal) {
		String jxsd = StringUtils.trimToNull(System.getProperty("jxsd"));
		if (jxsd == null)
			return false;
		// The time becomes an HHmm number, so 23:30 gives 2330.
		int t = cal.get(Calendar.HOUR_OF_DAY) * 100 + cal.get(Calendar.MINUTE);
		Matcher m = Pattern.compile("([0-9]+)\\:([0-9]{4})-([0-9]{4})").matcher(jxsd);
		while (m.find()) {
			int b = NumberUtils.toInt(m.group(2)), e = NumberUtils.toInt(m.group(3));
			// A start equal to the end matches nothing. For 2200-0600, both 2330 and 0559 match,
			// while 0600 does not.
			if (NumberUtils.toInt(m.group(1)) == unitAddr && (b <= e ? t >= b && t < e : t >= b || t < e))
				return true;
		}
		return false;
	}
}
