package jk;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * 采集程序的公共配置
 */
public class JkSlaver {
	/** 格式化输出的json转换器 */
	public static final ObjectMapper jsonMapperFmt = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
	/** 站点代码，"jjzl"时固定读有特殊处理 */
	public static String fzdm = System.getProperty("fzdm");
}
