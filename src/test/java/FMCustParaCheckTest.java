/*
 * Runs the QR-code check station's main against the StandIn module and walks two modules through
 * it. checkModule expects the read IMEI in txtReadPara, then two scans: a getdevinfo code first
 * and a register code second. A scan of the other kind gives 二维码错误, clears the field and asks
 * again. checkCycle swaps the module by unplugging it, then stops the station with the same
 * button.
 */
import static org.junit.Assert.assertEquals;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tool.FMCustParaCheck;

/** Job 17: the QR-code check station, module after module. */
public class FMCustParaCheckTest {
	static FMCustParaCheck frame;

	@BeforeClass
	public static void startUp() throws Exception {
		StandIn.start();
		FMCustParaCheck.main(new String[0]);
		frame = StandIn.window(FMCustParaCheck.class, f -> true, 20);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		frame.dispose();
		StandIn.stop();
	}

	static void waitForState(String word) {
		StandIn.waitFor(() -> ((JLabel) StandIn.field(frame, "lblShowState")).getText().contains(word), 60);
	}

	static void scan(String field, String code) throws Exception {
		StandIn.scan(StandIn.field(frame, field), code);
	}

	static void checkModule(String imei) throws Exception {
		waitForState("请扫描二维码——1...");
		assertEquals(imei, ((JTextField) StandIn.field(frame, "txtReadPara")).getText());
		scan("txtChckPara1", "http://qr.example/monitor/do/wx?method=register&id=" + imei);
		waitForState("二维码错误!! 请扫描二维码——1...");
		assertEquals("", ((JTextField) StandIn.field(frame, "txtChckPara1")).getText());
		scan("txtChckPara1", "http://qr.example/monitor/do/wx?method=getdevinfo&id=" + imei);
		waitForState("请扫描二维码——2...");
		scan("txtChckPara2", "http://qr.example/monitor/do/wx?method=getdevinfo&id=" + imei);
		waitForState("二维码错误!! 请扫描二维码——2...");
		scan("txtChckPara2", "http://qr.example/monitor/do/wx?method=register&id=" + imei);
		waitForState("成功!! 请更换模块...");
	}

	@Test
	public void checkCycle() throws Exception {
		AbstractButton start = StandIn.field(frame, "btnStart");
		StandIn.click(start);
		checkModule("861234000000001");
		// While the checked module is still in, the station waits for the next one.
		StandIn.sleep(1500);
		waitForState("成功!! 请更换模块...");
		StandIn.unplug(true);
		// The module stays out for three seconds; once it is back, the test expects the next IMEI.
		StandIn.sleep(3000);
		StandIn.unplug(false);
		checkModule("861234000000002");
		StandIn.click(start);
		StandIn.waitFor(() -> start.getText().equals("开始测试"), 10);
	}
}
