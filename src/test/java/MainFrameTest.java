/*
 * Drives ui.MainFrame against DtuModule on the COM3 pty: the port list, opening the port,
 * auto-detect, reading and writing the module's settings, SIM and socket state, restart, factory
 * reset, leaving command mode, clearing and the operation log. All jobs share one frame and one
 * module process whose settings carry over, so they run in name order. Most jobs begin with
 * read(), which opens the port if needed and refills the panels. Components are reached by their
 * field names through StandIn.field, and run() ties each click to the log line that ends the job.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;

import java.net.ServerSocket;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ui.MainFrame;

/** Jobs 1 to 12: ui.MainFrame against the module stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainFrameTest {
	/**
	 * Set once in startUp and used by every helper. Only tearDown disposes it.
	 */
	static MainFrame frame;

	@BeforeClass
	public static void startUp() throws Exception {
		StandIn.start();
		MainFrame.main(new String[0]);
		frame = StandIn.window(MainFrame.class, f -> true, 20);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		frame.dispose();
		StandIn.stop();
	}

	/**
	 * Looks the button up by its field name, unlike StandIn.button, which matches a button's
	 * visible text.
	 */
	static AbstractButton button(String name) {
		return StandIn.field(frame, name);
	}

	static String text(String name) {
		Object c = StandIn.field(frame, name);
		// Only labels and text fields are expected here; a component of any other type fails the
		// cast.
		return c instanceof JLabel ? ((JLabel) c).getText() : ((JTextField) c).getText();
	}

	static Object selected(String combo) {
		return ((JComboBox<?>) StandIn.field(frame, combo)).getSelectedItem();
	}

	/**
	 * On a non-editable JComboBox, an item missing from the list leaves the selection as it was,
	 * so a wrong item shows up only at a later assertion.
	 */
	static void select(String combo, String item) throws Exception {
		StandIn.onEdt(() -> {
			((JComboBox<?>) StandIn.field(frame, combo)).setSelectedItem(item);
			return null;
		});
	}

	static String log() {
		return ((JTextArea) StandIn.field(frame, "txtLog")).getText();
	}

	/**
	 * Clicks, then waits for the operation log's line that ends the job, and for the panels that
	 * are filled right after that line.
	 */
	static void run(String button, String logLine) throws Exception {
		// Clearing the log first stops a line left from an earlier job from satisfying the wait
		// below.
		StandIn.click(StandIn.button(frame, "清除"));
		StandIn.waitFor(() -> log().isEmpty(), 5);
		StandIn.click(button(button));
		StandIn.waitFor(() -> log().contains(logLine), 30);
		// idle drains the events queued by the time the line appeared, and the 300 ms sleep covers
		// updates queued after that.
		StandIn.idle();
		StandIn.sleep(300);
	}

	static void open(boolean open) throws Exception {
		AbstractButton b = button("btnPcUartOpen");
		// Clicks only when the button's text shows the other state. So open(true) on an open port,
		// or open(false) on a closed one, does nothing.
		if (b.getText().equals(open ? "打开串口" : "关闭串口")) {
			StandIn.click(b);
			// The caption flips only once the open or close has finished. idle then lets the
			// queued enabling of other buttons run.
			StandIn.waitFor(() -> b.getText().equals(open ? "关闭串口" : "打开串口"), 10);
			StandIn.idle();
		}
	}

	static void read() throws Exception {
		// After readConfig's end line, the panels hold the values read from the module.
		open(true);
		run("btnReadDevice", "readConfig::End!");
	}

	@Test
	public void job01PortList() throws Exception {
		JComboBox<String> ports = StandIn.field(frame, "combPcUartDevice");
		// StandIn links the pty as COM3 in the working folder, and it must be the selected port.
		assertEquals("COM3", ports.getSelectedItem());
		// The list is emptied on the event thread, so only 刷新 can bring COM3 back.
		StandIn.onEdt(() -> {
			ports.setModel(new DefaultComboBoxModel<String>());
			return null;
		});
		StandIn.click(StandIn.button(frame, "刷新"));
		StandIn.waitFor(() -> "COM3".equals(ports.getSelectedItem()), 10);
	}

	@Test
	public void job02OpenAndClosePort() throws Exception {
		// With the port closed, reading is off. With it open, reading and writing are on and
		// auto-detect is off. Closing the port turns these back.
		open(false);
		assertFalse(button("btnReadDevice").isEnabled());
		open(true);
		assertTrue(button("btnReadDevice").isEnabled() && button("btnSetConfig").isEnabled());
		assertFalse(button("btnAutoCheck").isEnabled());
		open(false);
		assertFalse(button("btnSetConfig").isEnabled());
		assertTrue(button("btnAutoCheck").isEnabled());

		// COM3 is taken through the serial library under another owner name, with a 1000 ms
		// timeout. The frame's own open must then fail with the 串口被占用 alert and leave the button
		// at 打开串口. The finally block releases the port for later jobs.
		CommPort held = CommPortIdentifier.getPortIdentifier("COM3").open("another program", 1000);
		try {
			StandIn.click(button("btnPcUartOpen"));
			assertEquals("串口被占用!", StandIn.alert("告警", 10));
			assertEquals("打开串口", button("btnPcUartOpen").getText());
		} finally {
			held.close();
		}
	}

	@Test
	public void job03AutoDetect() throws Exception {
		open(false);
		// Auto-detect starts from a closed port. It should find the module at its factory line
		// settings, 115200 with no parity, and leave the port open.
		StandIn.click(button("btnAutoCheck"));
		assertEquals("检测设备成功!", StandIn.alert("提示", 20));
		StandIn.waitFor(() -> button("btnAutoCheck").getText().equals("自动检测"), 5);
		assertEquals("关闭串口", button("btnPcUartOpen").getText());
		assertEquals("115200", selected("combPcUartBaud"));
		assertEquals("None", selected("combPcUartParity"));
		assertTrue(button("btnEntm").isEnabled());

		open(false);
		// While UNPLUGGED exists, DtuModule answers nothing, so this scan cannot succeed.
		StandIn.unplug(true);
		StandIn.click(button("btnAutoCheck"));
		StandIn.waitFor(() -> button("btnAutoCheck").getText().equals("停止检测"), 5);
		StandIn.sleep(1000); // a stop before the scan has begun is dropped
		StandIn.click(button("btnAutoCheck"));
		assertEquals("检测停止!", StandIn.alert("告警", 20));
		// This second scan is left to run to its end.
		StandIn.click(button("btnAutoCheck"));
		// On a real port every setting is tried and nothing answers. The stand-in's pty takes no
		// parity, and nrjavaserial refuses 9600 EVEN on it, so there the scan ends at that setting.
		String alert = StandIn.alert("告警", 180);
		assertTrue(alert, alert.equals("检测不到设备!") || alert.equals("串口被占用!"));
		assertEquals("打开串口", button("btnPcUartOpen").getText());
		// Removing UNPLUGGED makes DtuModule attach a new module with factory settings when bytes
		// next arrive.
		StandIn.unplug(false);
	}

	@Test
	public void job04ReadParameters() throws Exception {
		read();
		// Each value comes from DtuModule's factory settings and fixed status answers. SOCKA is
		// TCP,8234,localhost,LONG, and GSLQ's answer "Connected, 26" is split over txtState and
		// txtRsi.
		assertEquals("115200", selected("combUartBaud"));
		assertEquals("None", selected("combUartParity"));
		assertEquals("TCP", selected("combSockaProtocol"));
		assertEquals("8234", text("txtSockaPort"));
		assertEquals("localhost", text("txtSockaAddress"));
		assertEquals("LONG", selected("combSockaMode"));
		// Nothing listens on localhost:8234, so DtuModule's one-second connect for TCPALK fails
		// and the link reads as not connected.
		assertEquals("未连接", text("lblSockaState"));
		assertEquals("None", selected("combSockbProtocol"));
		assertEquals("460011234567890", text("txtCimi"));
		assertEquals("89860112345678901234", text("txtCcid"));
		assertEquals("Connected", text("txtState"));
		assertEquals("26", text("txtRsi"));
		assertEquals("10.96.0.17", text("txtWanIp"));
		// A1.0 is the app version DtuModule gives each newly attached module.
		assertEquals("APPVer:A1.0", text("lblAppVersion"));
		assertEquals("Disable", selected("combModbus"));
		assertTrue(button("btnEntm").isEnabled());
	}

	@Test
	public void job05WriteSettings() throws Exception {
		read();
		select("combUartBaud", "9600");
		// DtuModule appends ,LONG to a three-field SOCK value, so the UDP socket still reads back
		// with four fields.
		select("combSockbProtocol", "UDP");
		StandIn.type(StandIn.field(frame, "txtSockbPort"), "5000");
		StandIn.type(StandIn.field(frame, "txtSockbAddress"), "udp.example");
		select("combModbus", "Enable");
		run("btnSetConfig", "doDeviceSet End");

		// The panels are cleared first, so the values checked below can only come from the module
		// on the next read.
		StandIn.click(button("btnDevClear"));
		StandIn.waitFor(() -> "None".equals(selected("combSockbProtocol")), 5);
		read();
		assertEquals("9600", selected("combUartBaud"));
		assertEquals("UDP", selected("combSockbProtocol"));
		assertEquals("5000", text("txtSockbPort"));
		assertEquals("udp.example", text("txtSockbAddress"));
		assertEquals("Enable", selected("combModbus"));
	}

	@Test
	public void job06SimRefresh() throws Exception {
		read();
		// The SIM fields are emptied, so 刷新 alone must fill them again.
		StandIn.click(button("btnDevClear"));
		StandIn.waitFor(() -> text("txtCimi").isEmpty(), 5);
		run("btnRefresh", "updateNetWorkState::End!");
		assertEquals("460011234567890", text("txtCimi"));
		assertEquals("89860112345678901234", text("txtCcid"));
		assertEquals("Connected", text("txtState"));
		assertEquals("26", text("txtRsi"));
		assertEquals("10.96.0.17", text("txtWanIp"));
	}

	@Test
	public void job07SocketLinkState() throws Exception {
		read();
		// This 刷新 is searched for inside the socket-A state panel, which keeps it apart from other
		// buttons with the same text.
		AbstractButton refresh = StandIn.button(StandIn.field(frame, "panelSockaState"), "刷新");
		// Port 0 gives a free port. DtuModule's TCPALK check connects to localhost on it while the
		// server is open. SOCKA keeps this port until job09's factory reset.
		try (ServerSocket server = new ServerSocket(0)) {
			StandIn.type(StandIn.field(frame, "txtSockaPort"), server.getLocalPort() + "");
			run("btnSetConfig", "doDeviceSet End");
			StandIn.click(refresh);
			StandIn.waitFor(() -> text("lblSockaState").equals("已连接"), 10);
		}
		// Once the server is closed, the same refresh must read not connected.
		StandIn.click(refresh);
		StandIn.waitFor(() -> text("lblSockaState").equals("未连接"), 10);
	}

	@Test
	public void job08Restart() throws Exception {
		read();
		// AT+Z puts DtuModule back in transparent mode without a reply.
		run("btnRestart", "Restart End!");
		// Restarted, the module is back in transparent mode: it answers "+++" with "a" again.
		run("btnRefresh", "updateNetWorkState::End!");
		assertTrue(log(), log().contains("SEND:+++") && log().contains("RECV:a\n"));
	}

	@Test
	public void job09FactoryReset() throws Exception {
		read();
		select("combModbus", "Enable");
		select("combSockbProtocol", "UDP");
		StandIn.type(StandIn.field(frame, "txtSockbPort"), "5001");
		run("btnSetConfig", "doDeviceSet End");
		// AT+RELD makes DtuModule reload its factory settings, undoing job07's port and the values
		// written just before.
		run("btnReload", "cmdReload OK!");
		read();
		assertEquals("Disable", selected("combModbus"));
		assertEquals("None", selected("combSockbProtocol"));
		assertEquals("115200", selected("combUartBaud"));
		assertEquals("8234", text("txtSockaPort"));
	}

	@Test
	public void job10LeaveCommandMode() throws Exception {
		read();
		// AT+ENTM returns DtuModule to transparent mode, and the disabled button marks the switch
		// in the window.
		StandIn.click(button("btnEntm"));
		StandIn.waitFor(() -> !button("btnEntm").isEnabled(), 10);
		run("btnRefresh", "updateNetWorkState::End!");
		assertTrue(log(), log().contains("SEND:+++") && log().contains("RECV:a\n"));
	}

	@Test
	public void job11ClearData() throws Exception {
		// Clearing touches only the window: text fields and socket protocols are emptied, while
		// the baud combo shows 115200.
		read();
		StandIn.click(button("btnDevClear"));
		StandIn.waitFor(() -> text("txtCimi").isEmpty(), 5);
		assertEquals("", text("txtWanIp"));
		assertEquals("None", selected("combSockaProtocol"));
		assertEquals("", text("txtSockaAddress"));
		assertEquals("115200", selected("combUartBaud"));
	}

	@Test
	public void job12OperationLog() throws Exception {
		read();
		// Log lines carry SEND: and RECV: prefixes, and this reply holds DtuModule's factory UART
		// setting.
		assertTrue(log(), log().contains("SEND:AT+UART") && log().contains("RECV:+ok=115200,8,1,None,NFC"));
		StandIn.click(StandIn.button(frame, "清除"));
		StandIn.waitFor(() -> log().isEmpty(), 5);
	}
}
