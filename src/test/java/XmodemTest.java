import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import iot.Xmodem;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JProgressBar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import serial.SerialItf;

/** iot.Xmodem's frames as the module receives them, with the test as the module. */
public class XmodemTest {

	@BeforeClass
	public static void startUp() throws Exception {
		StandIn.start(StandIn.PEER);
		SerialItf.sharedInstance().set("COM3", 115200, 8, 1, "None");
		assertTrue(SerialItf.sharedInstance().connect());
	}

	@AfterClass
	public static void tearDown() throws Exception {
		SerialItf.sharedInstance().disconnect();
		StandIn.stop();
	}

	static int crc(byte[] frame, int from, int len) {
		int crc = 0;
		for (int i = from; i < from + len; i++) {
			crc ^= (frame[i] & 0xFF) << 8;
			for (int k = 0; k < 8; k++) {
				crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
			}
		}
		return crc;
	}

	/** Reads the next frame and checks its header, sequence numbers, payload and CRC. */
	static byte[] frame(int header, int seq, byte[] payload) throws Exception {
		byte[] f = StandIn.peerRead(5);
		int len = payload.length;
		assertEquals(len + 5, f.length);
		assertEquals(header, f[0]);
		assertEquals(seq, f[1] & 0xFF);
		assertEquals(255 - seq, f[2] & 0xFF);
		assertArrayEquals(payload, Arrays.copyOfRange(f, 3, len + 3));
		assertEquals(crc(f, 3, len), ((f[len + 3] & 0xFF) << 8) | (f[len + 4] & 0xFF));
		return f;
	}

	static void send(byte[] data, int frameSize, Runnable module) throws Exception {
		tool.Prof.sharedInstance().upgradeFrameSize = frameSize;
		JProgressBar bar = new JProgressBar();
		AtomicBoolean ok = new AtomicBoolean();
		Thread sender = new Thread(() -> ok.set(Xmodem.sharedInstance().send(data, data.length, bar)));
		sender.start();
		module.run();
		sender.join(10000);
		assertTrue(ok.get());
		assertEquals(100, bar.getValue());
	}

	static void write(String s) {
		try {
			StandIn.peerWrite(s);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void framesAsTheModuleReceivesThem() throws Exception {
		byte[] data = new byte[200];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 7);
		}
		send(data, 128, () -> {
			try {
				write("C");
				byte[] first = frame(0x01, 1, Arrays.copyOf(data, 128));
				write("\u0015");
				assertArrayEquals(first, StandIn.peerRead(5));
				write("\u0006");
				// The last frame is padded with zeros, and a NAK gets the same frame again.
				byte[] last = frame(0x01, 2, Arrays.copyOf(Arrays.copyOfRange(data, 128, 200), 128));
				write("\u0015");
				assertArrayEquals(last, StandIn.peerRead(5));
				write("\u0006");
				assertArrayEquals(new byte[] { 0x04 }, StandIn.peerRead(5));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});

		send(data, 1024, () -> {
			try {
				write("C");
				frame(0x02, 1, Arrays.copyOf(data, 1024));
				write("\u0006");
				assertArrayEquals(new byte[] { 0x04 }, StandIn.peerRead(5));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}
}
