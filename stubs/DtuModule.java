/*
 * Stand-in for the cellular IoT module (4G serial DTU) that iot.Device drives with AT commands; it
 * is not the module's firmware. It runs on the far end of a pty, started from the project root:
 *   socat pty,raw,echo=0,link=COM3 EXEC:"java stubs/DtuModule.java"
 * Its standard input and output are the serial line; standard error gets one line per command.
 * It keeps the module's settings and answers from them. While a file named UNPLUGGED is in its
 * working folder it answers nothing; when the file goes, a new module is attached (next IMEI and
 * MAC, factory settings and versions, transparent mode). A firmware image received by XMODEM is
 * written to received.img, and its VER= and APPVER= lines become the module's versions.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

public class DtuModule {
	static final int TRANSPARENT = 0, WAIT_A = 1, COMMAND = 2, XMODEM = 3;
	static final OutputStream out = new FileOutputStream(FileDescriptor.out);
	static final File unplugged = new File("UNPLUGGED");
	static final Map<String, String> settings = new LinkedHashMap<>();
	static final Map<String, String> paras = new LinkedHashMap<>();
	static volatile int mode = TRANSPARENT;
	static volatile boolean framesStarted, wasUnplugged;
	static int moduleNo = 1, expect;
	static String ver, appVer;
	static StringBuilder line = new StringBuilder();
	static ByteArrayOutputStream frame = new ByteArrayOutputStream(), image = new ByteArrayOutputStream();

	public static void main(String[] args) throws IOException {
		attach();
		InputStream in = new FileInputStream(FileDescriptor.in);
		byte[] buf = new byte[4096];
		Thread watch = new Thread(() -> {
			while (true) {
				if (unplugged.exists()) {
					wasUnplugged = true;
				}
				sleep(100);
			}
		});
		watch.setDaemon(true);
		watch.start();
		int n;
		while ((n = in.read(buf)) > 0) {
			if (unplugged.exists()) {
				continue;
			}
			if (wasUnplugged) {
				wasUnplugged = false;
				moduleNo++;
				attach();
			}
			for (int i = 0; i < n; i++) {
				receive(buf[i] & 0xFF);
			}
			if (mode == COMMAND && line.toString().equals("+++")) {
				log("+++ (echoed)");
				line.setLength(0);
				send("+++");
			}
		}
	}

	static void attach() {
		factory();
		ver = "V1.0";
		appVer = "A1.0";
		mode = TRANSPARENT;
		log("module attached: IMEI " + imei() + ", MAC " + mac());
	}

	static void factory() {
		settings.put("E", "on");
		settings.put("UART", "115200,8,1,None,NFC");
		settings.put("SOCKA", "TCP,8234,localhost,LONG");
		settings.put("SOCKB", "None");
		settings.put("SOCKC", "None");
		settings.put("HEART", "None");
		settings.put("LOGIN", "None");
		settings.put("XORENCRYPT", "NONE");
		settings.put("MODBUSPROTO", "off");
		paras.clear();
		paras.put("interval", "1,60");
		paras.put("server", "2,iot.example.com");
		paras.put("devid", "3,A1B2C3D4");
		paras.put("debug", "4,0");
	}

	static String imei() {
		return String.format("8612340%08d", moduleNo);
	}

	static String mac() {
		return String.format("D8B04C%06X", moduleNo);
	}

	static void receive(int b) {
		if (mode == XMODEM) {
			xmodem(b);
		} else if (mode == COMMAND) {
			if (b == '\n') {
				String cmd = line.toString().replace("\r", "");
				line.setLength(0);
				command(cmd);
			} else {
				line.append((char) b);
			}
		} else if (mode == WAIT_A && b == 'a') {
			log("a: command mode");
			mode = COMMAND;
			send("+ok");
		} else {
			// Transparent data would go to the network; only "+++" is looked for.
			mode = TRANSPARENT;
			line.append((char) b);
			if (line.length() > 3) {
				line.delete(0, line.length() - 3);
			}
			if (line.toString().equals("+++")) {
				log("+++");
				line.setLength(0);
				mode = WAIT_A;
				send("a");
			}
		}
	}

	static void command(String cmd) {
		log(cmd);
		String name = cmd.startsWith("AT+") ? cmd.substring(3) : null, value = null, reply = null;
		int eq = name == null ? -1 : name.indexOf('=');
		if (eq >= 0) {
			value = name.substring(eq + 1);
			name = name.substring(0, eq);
		}
		String status = name != null && value == null ? status(name) : null;
		if (name == null) {
			// an empty line or no AT command
		} else if (status != null) {
			reply = "=" + status;
		} else if (value == null && (name.equals("") || name.equals("RELD") || name.equals("ENTM"))) {
			if (name.equals("RELD")) {
				factory();
			} else if (name.equals("ENTM")) {
				mode = TRANSPARENT;
			}
			reply = "";
		} else if (value == null && name.equals("Z")) {
			mode = TRANSPARENT;
			return;
		} else if (value == null && name.equals("UPGRADE")) {
			startXmodem();
			return;
		} else if (name.equals("FLSPARA")) {
			if (value == null) {
				StringBuilder sb = new StringBuilder("+ok\r\n");
				for (Map.Entry<String, String> e : paras.entrySet()) {
					sb.append(e.getKey()).append(',').append(e.getValue()).append("\r\n");
				}
				send(sb + "\r\n");
				return;
			}
			String[] kv = value.split(",", 3);
			if (kv.length == 3 && paras.containsKey(kv[0])) {
				paras.put(kv[0], kv[1] + "," + kv[2]);
				reply = "";
			} else if (value.equals("END")) {
				reply = "";
			}
		} else if (settings.containsKey(name)) {
			if (value == null) {
				reply = "=" + settings.get(name);
			} else {
				// A UDP socket has no mode of its own; its read still gives four fields.
				if (name.startsWith("SOCK") && value.split(",").length == 3) {
					value += ",LONG";
				}
				settings.put(name, value);
				reply = "";
			}
		}
		send(reply == null ? "+ERR=-1\r\n\r\n" : "+ok" + reply + "\r\n\r\n");
	}

	/** The read-only values, or null for a name that is none of them. */
	static String status(String name) {
		switch (name) {
		case "VER": return ver;
		case "APPVER": return appVer;
		case "WSMAC": return mac();
		case "CGSN": return imei();
		case "CIMI": return "460011234567890";
		case "CCID": return "89860112345678901234";
		case "GSLQ": return "Connected, 26";
		case "WANN": return "10.96.0.17";
		case "TCPALK": case "TCPBLK": case "TCPCLK":
			return linked(settings.get("SOCK" + name.charAt(3))) ? "on" : "off";
		default: return null;
		}
	}

	static boolean linked(String sock) {
		String[] f = sock.split(",");
		if (!f[0].equals("TCP")) {
			return false;
		}
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(f[2], Integer.parseInt(f[1])), 1000);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static void startXmodem() {
		frame.reset();
		image.reset();
		expect = 1;
		framesStarted = false;
		mode = XMODEM;
		send("+ok\r\n\r\n");
		new Thread(() -> {
			while (mode == XMODEM && !framesStarted) {
				sleep(1000);
				if (mode == XMODEM && !framesStarted) {
					send("C");
				}
			}
		}).start();
	}

	static void xmodem(int b) {
		framesStarted = true;
		if (frame.size() == 0 && b == 0x04) {
			send("\u0006");
			finishXmodem();
			return;
		}
		if (frame.size() == 0 && b != 0x01 && b != 0x02) {
			return;
		}
		frame.write(b);
		byte[] f = frame.toByteArray();
		int len = f[0] == 0x01 ? 128 : 1024;
		if (f.length < len + 5) {
			return;
		}
		frame.reset();
		boolean crcOk = crc(f, len) == (((f[len + 3] & 0xFF) << 8) | (f[len + 4] & 0xFF));
		int seq = f[1] & 0xFF;
		if (crcOk && seq == (expect & 0xFF) && (f[2] & 0xFF) == 255 - seq) {
			image.write(f, 3, len);
			expect++;
			send("\u0006");
		} else if (crcOk && seq == ((expect - 1) & 0xFF)) {
			send("\u0006");
		} else {
			log("XMODEM frame " + seq + " refused");
			send("\u0015");
		}
	}

	static int crc(byte[] f, int len) {
		int crc = 0;
		for (int i = 3; i < len + 3; i++) {
			crc ^= (f[i] & 0xFF) << 8;
			for (int k = 0; k < 8; k++) {
				crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
			}
		}
		return crc;
	}

	static void finishXmodem() {
		byte[] data = image.toByteArray();
		try (FileOutputStream fos = new FileOutputStream("received.img")) {
			fos.write(data);
		} catch (IOException e) {
			log("received.img: " + e);
		}
		for (String l : new String(data).split("\n")) {
			l = l.trim();
			if (l.startsWith("VER=")) {
				ver = l.substring(4);
			} else if (l.startsWith("APPVER=")) {
				appVer = l.substring(7);
			}
		}
		log("XMODEM done: " + data.length + " bytes in received.img, VER " + ver + ", APPVER " + appVer + "; restarting");
		mode = TRANSPARENT;
	}

	static synchronized void send(String s) {
		if (unplugged.exists()) {
			return;
		}
		try {
			out.write(s.getBytes("ISO-8859-1"));
			out.flush();
		} catch (IOException e) {
			log("write: " + e);
		}
	}

	static void log(String s) {
		System.err.println("[module] " + s);
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
