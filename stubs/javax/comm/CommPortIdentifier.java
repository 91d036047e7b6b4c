/*
 * Replacement of javax.comm.CommPortIdentifier (Java Communications API, which Maven Central serves
 * without classes): only the members this project calls, the real work handed to jSerialComm.
 */
package javax.comm;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier {
	private final String name;

	private CommPortIdentifier(String name) {
		this.name = name;
	}

	public static CommPortIdentifier getPortIdentifier(String name) {
		return new CommPortIdentifier(name);
	}

	/** The serial ports that jSerialComm finds, by their path. */
	public static Enumeration<CommPortIdentifier> getPortIdentifiers() {
		Vector<CommPortIdentifier> ids = new Vector<CommPortIdentifier>();
		for (com.fazecast.jSerialComm.SerialPort p : com.fazecast.jSerialComm.SerialPort.getCommPorts())
			ids.add(new CommPortIdentifier(p.getSystemPortPath()));
		return ids.elements();
	}

	public String getName() {
		return name;
	}

	public SerialPort open(String appname, int timeout) throws IOException {
		return new SerialPort(name);
	}
}
