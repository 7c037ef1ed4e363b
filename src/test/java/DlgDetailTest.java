import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import iot.Prof;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ui.MainFrame;

/** Jobs 13 to 15: 高级设置 (ui.DlgDetail) and its 设备升级 and 脚本参数管理 dialogs. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DlgDetailTest {
	static MainFrame frame;

	@BeforeClass
	public static void startUp() throws Exception {
		MainFrameTest.startUp();
		frame = MainFrameTest.frame;
		MainFrameTest.read();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		MainFrameTest.tearDown();
	}

	static JDialog openDetail() {
		StandIn.click(MainFrameTest.button("btnDetail"));
		return StandIn.dialog("高级设置", 10);
	}

	static String text(JDialog dlg, String field) {
		return ((JTextField) StandIn.field(dlg, field)).getText();
	}

	static void type(JDialog dlg, String field, String text) throws Exception {
		StandIn.type(StandIn.field(dlg, field), text);
	}

	static void close(JDialog dlg) throws Exception {
		StandIn.onEdt(() -> {
			dlg.dispose();
			return null;
		});
	}

	@Test
	public void job13AdvancedSettings() throws Exception {
		JDialog dlg = openDetail();
		type(dlg, "txtHeartBeatTime", "30");
		type(dlg, "txtHeartBeatLen", "4");
		type(dlg, "txtHeartBeatStr", "ABCD");
		type(dlg, "txtLoginLen", "3");
		type(dlg, "txtLoginData", "abc");
		type(dlg, "txtKeyLen", "4");
		type(dlg, "txtKeyData", "1234");
		StandIn.click(StandIn.button(dlg, "确定"));
		// Once the dialog has closed, the log must show HEART before LOGIN before XORENCRYPT.
		StandIn.waitFor(() -> !dlg.isShowing(), 30);
		String log = MainFrameTest.log();
		int heart = log.indexOf("SEND:AT+HEART=30,4,ABCD"), login = log.indexOf("SEND:AT+LOGIN=3,abc");
		assertTrue(log, heart >= 0 && login > heart && log.indexOf("SEND:AT+XORENCRYPT=4,1234") > login);

		// A fresh read and a reopened dialog show the values were stored on the module, not only
		// kept in the fields.
		MainFrameTest.read();
		JDialog again = openDetail();
		assertEquals("30", text(again, "txtHeartBeatTime"));
		assertEquals("ABCD", text(again, "txtHeartBeatStr"));
		assertEquals("abc", text(again, "txtLoginData"));
		assertEquals("1234", text(again, "txtKeyData"));

		// A step the module does not answer puts its fields back and leaves the dialog open.
		StandIn.unplug(true);
		type(again, "txtHeartBeatTime", "99");
		StandIn.click(StandIn.button(again, "确定"));
		StandIn.waitFor(() -> text(again, "txtHeartBeatTime").equals("30"), 20);
		assertTrue(again.isShowing());
		close(again);
		StandIn.unplug(false);
	}

	@Test
	public void job14DeviceUpgrade() throws Exception {
		JDialog detail = openDetail();
		StandIn.click(StandIn.button(detail, "设备升级"));
		JDialog upgrade = StandIn.dialog("设备升级", 10);
		StandIn.click(StandIn.button(upgrade, "开始"));
		assertEquals("请输入文件名！", StandIn.alert("警告", 10));

		byte[] image = new byte[300];
		Arrays.fill(image, (byte) 'x');
		// The 21-byte text header carries the version lines; the rest of the 300 bytes stays x.
		System.arraycopy("VER=V2.0\nAPPVER=A2.0\n".getBytes(), 0, image, 0, 21);
		Path file = Files.createTempFile("image", ".bin");
		Files.write(file, image);
		StandIn.type(StandIn.field(upgrade, "txtFile"), file.toString());
		StandIn.click(StandIn.button(upgrade, "开始"));
		JLabel status = StandIn.field(upgrade, "lblStatus");
		StandIn.waitFor(() -> status.getText().equals("升级成功!"), 60);
		assertEquals(100, ((JProgressBar) StandIn.field(upgrade, "progressBar")).getValue());
		byte[] received = Files.readAllBytes(Paths.get("received.img"));
		// Expects three 128-byte frames: the 300 bytes arrive padded with zeros to 384, as
		// Arrays.copyOf pads.
		assertArrayEquals(Arrays.copyOf(image, 384), received);
		close(upgrade);
		close(detail);

		MainFrameTest.read();
		// After the module takes the image, a read shows the APPVER line from its header.
		assertEquals("APPVer:A2.0", MainFrameTest.text("lblAppVersion"));
	}

	@Test
	public void job15ScriptParameters() throws Exception {
		Path profile = Paths.get("res/prof/dtu.properties");
		// The dialog saves renamed keys into this profile, so its bytes are kept here and written
		// back in finally, whether or not the asserts pass.
		byte[] saved = Files.readAllBytes(profile);
		try {
			JDialog detail = openDetail();
			StandIn.click(StandIn.button(detail, "脚本参数管理"));
			JDialog dlg = StandIn.dialog("脚本参数管理", 10);
			JTable table = StandIn.field(dlg, "table");
			// Four rows and these names mean dtu.properties was the best match for the keys the
			// module returned.
			assertEquals(4, table.getRowCount());
			assertEquals("interval", table.getValueAt(0, 0));
			assertEquals("上报间隔", table.getValueAt(0, 1));
			assertEquals("60", table.getValueAt(0, 2));
			assertEquals("调试开关", table.getValueAt(3, 1));
			assertEquals("0", table.getValueAt(3, 2));
			// Cells are set on the event thread and before 写入, so doWrite sees them without an
			// open editor.
			StandIn.onEdt(() -> {
				table.setValueAt("120", 0, 2);
				table.setValueAt("1", 3, 2);
				table.setValueAt("调试", 3, 1);
				return null;
			});
			StandIn.click(StandIn.button(dlg, "写入"));
			// The end-marker callback logs this line, so all per-key writes are done once it
			// appears.
			StandIn.waitFor(() -> MainFrameTest.log().contains("cmdSetHisPara End!"), 20);
			assertTrue(MainFrameTest.log().contains("SEND:AT+FLSPARA=interval,1,120"));
			close(dlg);

			StandIn.click(StandIn.button(detail, "脚本参数管理"));
			JDialog again = StandIn.dialog("脚本参数管理", 10);
			JTable reread = StandIn.field(again, "table");
			assertEquals("120", reread.getValueAt(0, 2));
			assertEquals("1", reread.getValueAt(3, 2));
			assertEquals("调试", reread.getValueAt(3, 1));
			// The rename reached the file itself: a new Prof loaded from it knows debug as 调试.
			assertEquals("调试", new Prof(profile.toString()).getName("debug").name);
			close(again);
			close(detail);
		} finally {
			Files.write(profile, saved);
		}
	}
}
