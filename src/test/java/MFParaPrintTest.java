/*
 * Runs the label-printing station's main against StandIn with an empty database and checks what it
 * reads, prints and records for each module. start types the expected app version and waits for
 * the button to read 停止测试. stop clicks again and waits for both the idle button text and 测试未开始.
 * Tests run in name order, stationCycle first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import database.DBPara;

import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import tool.MFParaPrint;

/** Job 16: the label-printing station, module after module. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MFParaPrintTest {
	static MFParaPrint frame;

	@BeforeClass
	public static void startUp() throws Exception {
		// Deleting the file gives each run an empty database, and the first look-up must then
		// return null.
		new File("res/iot.db").delete();
		// Before the station creates its table, a look-up finds nothing.
		assertNull(DBPara.getTime("861234000000001"));
		StandIn.start();
		MFParaPrint.main(new String[0]);
		frame = StandIn.window(MFParaPrint.class, f -> true, 20);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		frame.dispose();
		StandIn.stop();
	}

	static String text(String name) {
		Object c = StandIn.field(frame, name);
		return c instanceof JLabel ? ((JLabel) c).getText() : ((JTextField) c).getText();
	}

	static void waitForState(String word) {
		StandIn.waitFor(() -> text("lblShowState").contains(word), 60);
	}

	static void start(String version) throws Exception {
		StandIn.type(StandIn.field(frame, "txtCheckVer"), version);
		AbstractButton start = StandIn.field(frame, "btnStart");
		StandIn.click(start);
		StandIn.waitFor(() -> start.getText().equals("停止测试"), 10);
	}

	static void stop() {
		AbstractButton start = StandIn.field(frame, "btnStart");
		StandIn.click(start);
		StandIn.waitFor(() -> start.getText().equals("开始测试"), 10);
		waitForState("测试未开始");
	}

	@Test
	public void stationCycle() throws Exception {
		start("A1.0");
		waitForState("开始打印, 请贴标签后更换模块");
		assertEquals("861234000000001", text("txtReadPara"));
		assertEquals("D8B04C000001", text("txtMac"));
		// The station records a time for the printed IMEI shortly after the state changes.
		StandIn.waitFor(() -> DBPara.getTime("861234000000001") != null, 10);

		// The next module's IMEI is on record already, so its labels are a repeat.
		DBPara.addUpdate("D8B04C000002", "861234000000002");
		// Unplugging first returns the station to 请连接模块 before the already-recorded module is
		// plugged in.
		StandIn.unplug(true);
		waitForState("请连接模块...");
		StandIn.unplug(false);
		waitForState("开始打印, 标签数据库有重复");
		assertEquals("861234000000002", text("txtReadPara"));
		assertEquals("D8B04C000002", text("txtMac"));

		// 停止测试 and 开始测试 at once: the worker of the first run ends, and only the new one goes on.
		AbstractButton start = StandIn.field(frame, "btnStart");
		StandIn.onEdt(() -> {
			start.doClick();
			start.doClick();
			return null;
		});
		// Counting threads named Timer- relies on java.util.Timer's default thread names; a count
		// of 1 after two clicks rules out a leftover timer.
		StandIn.waitFor(() -> Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count() == 1, 10);
		waitForState("开始打印, 标签数据库有重复");
		stop();
	}

	@Test
	public void wrongVersionFailsTheModule() throws Exception {
		start("A9.9");
		// The message ends with the version the module reported, A1.0, against the A9.9 typed in.
		waitForState("检查版本号失败!A1.0");
		stop();
	}
}
