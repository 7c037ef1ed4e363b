/*
 * Drives tool.MFUpgrade's window through StandIn, with DtuModule answering on the COM3 pty. The
 * first test saves a version, app ID and file name, and the second runs the upgrade cycle over two
 * attached modules. Both tests share one window and the settings file. Fixed name order runs job18
 * first, while the fields still hold their starting values. res/Upgradetool.properties is copied
 * before startup and written back afterwards, because 设置 rewrites it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import tool.MFUpgrade;

/** Jobs 18 and 19: the upgrade station's settings and its cycle. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MFUpgradeTest {
	static final Path SETTINGS = Paths.get("res/Upgradetool.properties");
	static byte[] saved;
	static MFUpgrade frame;

	@BeforeClass
	public static void startUp() throws Exception {
		// Read before the tool starts, so the copy that tearDown restores is the file as it was
		// before any test.
		saved = Files.readAllBytes(SETTINGS);
		StandIn.start();
		MFUpgrade.main(new String[0]);
		frame = StandIn.window(MFUpgrade.class, f -> true, 20);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// The saved bytes are written back last, after the window and the pty link are gone.
		frame.dispose();
		StandIn.stop();
		Files.write(SETTINGS, saved);
	}

	static JTextField field(String name) {
		return StandIn.field(frame, name);
	}

	static String status() {
		return ((JLabel) StandIn.field(frame, "lblStatus")).getText();
	}

	static String version() {
		return ((JLabel) StandIn.field(frame, "lblVersion")).getText();
	}

	static Properties settings() throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(SETTINGS.toFile())) {
			p.load(in);
		}
		return p;
	}

	@Test
	public void job18UpgradeSettings() throws Exception {
		assertEquals("V1.1", field("txtVersion").getText());
		assertEquals("A1.1", field("txtAppID").getText());
		// An empty version is enough for 设置 to give the warning alert, even with the other fields
		// filled.
		StandIn.type(field("txtVersion"), "");
		StandIn.click(StandIn.button(frame, "设置"));
		assertEquals("请输入版本和文件名！", StandIn.alert("警告", 10));

		StandIn.click(StandIn.button(frame, "..."));
		// The chooser's dialog has no title to match, so it is found as the showing JDialog that
		// holds a JFileChooser.
		JDialog chooserDialog = StandIn.window(JDialog.class, d -> StandIn.find(d, JFileChooser.class, null) != null, 10);
		JFileChooser chooser = StandIn.find(chooserDialog, JFileChooser.class, null);
		File image = new File("files/upgrade.bin").getAbsoluteFile();
		// The chooser must open in the folder of files/upgrade.bin.
		assertEquals(image.getParentFile(), chooser.getCurrentDirectory());
		// Selection and approval run on the event thread, and the path reaches txtFile only
		// afterwards, so the next line waits for it.
		StandIn.onEdt(() -> {
			chooser.setSelectedFile(image);
			chooser.approveSelection();
			return null;
		});
		StandIn.waitFor(() -> field("txtFile").getText().equals(image.getPath()), 10);

		StandIn.type(field("txtVersion"), "V3.0");
		StandIn.type(field("txtAppID"), "A3.0");
		StandIn.click(StandIn.button(frame, "设置"));
		// The file is polled until Version reads V3.0, and any exception while reading it counts
		// as not yet.
		StandIn.waitFor(() -> {
			try {
				return "V3.0".equals(settings().getProperty("Version"));
			} catch (Exception e) {
				return false;
			}
		}, 10);
		assertEquals("A3.0", settings().getProperty("AppID"));
		assertEquals(image.getPath(), settings().getProperty("FileName"));
	}

	@Test
	public void job19StationCycle() throws Exception {
		// These lines set the fields back to V1.1 and A1.1, since job18 left V3.0 and A3.0. A file
		// path that does not exist then gets the same warning as an empty version.
		StandIn.type(field("txtVersion"), "V1.1");
		StandIn.type(field("txtAppID"), "A1.1");
		StandIn.type(field("txtFile"), "files/missing.bin");
		AbstractButton start = StandIn.button(frame, "开始");
		StandIn.click(start);
		assertEquals("请输入版本和文件名！", StandIn.alert("警告", 10));

		// The file typed at 开始 is sent, not the one 设置 saved before; this one is over 1 MiB.
		Path old = Files.createTempFile("old", ".bin");
		// DtuModule takes a module's versions from VER= and APPVER= lines. If this file were sent,
		// the module would show V1.0, while the checks below wait for V1.1.
		Files.write(old, "VER=V1.0\nAPPVER=A1.0\n".getBytes());
		StandIn.type(field("txtFile"), old.toString());
		StandIn.click(StandIn.button(frame, "设置"));
		// Waits until 设置 has stored this path in tool.Prof's shared instance, so the saved file
		// differs from the one typed next.
		StandIn.waitFor(() -> old.toString().equals(tool.Prof.sharedInstance().FileName), 10);
		byte[] upgrade = Files.readAllBytes(Paths.get("files/upgrade.bin"));
		// Arrays.copyOf gives exactly 1024*1024+1 = 1048577 bytes and fills any room past
		// upgrade.bin's length with zeros.
		byte[] big = Arrays.copyOf(upgrade, 1024 * 1024 + 1);
		Path bigFile = Files.createTempFile("big", ".bin");
		Files.write(bigFile, big);
		StandIn.type(field("txtFile"), bigFile.toString());
		// DtuModule accepts frames of 128 or 1024 data bytes, chosen by each frame's first byte.
		tool.Prof.sharedInstance().upgradeFrameSize = 1024;
		// The baud combo is changed on the event thread before 开始 is clicked.
		StandIn.onEdt(() -> {
			((JComboBox<?>) StandIn.field(frame, "combBaudrate2")).setSelectedItem("9600");
			return null;
		});
		// Removed first, so that the file's appearance marks the first module's transfer.
		Files.deleteIfExists(Paths.get("received.img"));
		StandIn.click(start);

		// Module 1 should receive big, the file in txtFile when 开始 was clicked, and module 2
		// should receive upgrade.bin, typed in after module 1. Each pass ends with an unplug, so
		// DtuModule attaches a fresh module with versions V1.0 and A1.0.
		for (int module = 1; module <= 2; module++) {
			byte[] image = module == 1 ? big : upgrade;
			StandIn.waitFor(() -> new File("received.img").exists(), 60);
			// received.img can exist before its bytes are all written, so the byte check waits for
			// the finished status and version as well.
			StandIn.waitFor(() -> status().equals("完成,可取走设备!") && version().equals("V1.1"), 60);
			assertEquals(100, ((JProgressBar) StandIn.field(frame, "progressBar")).getValue());
			// DtuModule writes the full 128 or 1024 data bytes of every frame, so received.img may
			// run past the image. Only the image's length is compared.
			assertArrayEquals(image, Arrays.copyOf(Files.readAllBytes(Paths.get("received.img")), image.length));
			// Deleted, so the next transfer is seen anew and the second start can show that
			// nothing was sent.
			Files.delete(Paths.get("received.img"));
			StandIn.type(field("txtFile"), "files/upgrade.bin");
			if (module == 2) {
				// Started again with the module still attached and APPID left empty: only the version is checked.
				StandIn.click(start);
				// This first click stops the running cycle, and the button's text goes back to 开始.
				StandIn.waitFor(() -> start.getText().equals("开始"), 10);
				StandIn.type(field("txtAppID"), "");
				StandIn.click(start);
				StandIn.waitFor(() -> start.getText().equals("结束"), 10);
				StandIn.waitFor(() -> status().equals("完成,可取走设备!") && version().equals("V1.1"), 30);
				// The module still reports the V1.1 it took from the last image, and no new
				// received.img appears.
				assertFalse(new File("received.img").exists());
			}
			// While UNPLUGGED exists, DtuModule drops input and sends nothing. The status must
			// fall back to 请连接模块 before the file is removed.
			StandIn.unplug(true);
			StandIn.waitFor(() -> status().equals("请连接模块"), 30);
			StandIn.unplug(false);
		}
		// Stops the cycle, so the window is idle when tearDown disposes it.
		StandIn.click(start);
		StandIn.waitFor(() -> start.getText().equals("开始"), 10);
	}
}
