import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iot.DevCmdCB;
import iot.Device;
import iot.KeyValue;
import iot.Xmodem;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.JProgressBar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import serial.SerialItf;

/** iot.Device's reply parsing and failure paths, and iot.Xmodem's frames, with the test as the module. */
public class DeviceTest {
	static Device device = new Device();
	static StringBuilder sent = new StringBuilder();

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

	/**
	 * Runs the command on a thread of its own and answers what the PC sends, one reply each (null:
	 * no answer). Returns what the command reported.
	 */
	static boolean exchange(Consumer<DevCmdCB> command, String... replies) throws Exception {
		AtomicBoolean result = new AtomicBoolean();
		Thread t = new Thread(() -> command.accept(state -> result.set(state)));
		t.start();
		for (String reply : replies) {
			sent.append(new String(StandIn.peerRead(5)));
			if (reply != null) {
				StandIn.peerWrite(reply);
			}
		}
		t.join(15000);
		return result.get();
	}

	@Test
	public void repliesAreParsed() throws Exception {
		// What comes ahead of "+ok", such as an echo, is skipped; other parities are upper-cased.
		assertTrue(exchange(device::cmdReadUart, "AT+UART\r\n+ok=9600,8,1,odd,NFC\r\n\r\n"));
		assertEquals(9600, device.uart_baudrate);
		assertEquals("ODD", device.uart_parity);
		assertTrue(exchange(cb -> device.cmdReadSocket(cb, "A"), "+ok=TCP,8080,host.example,SHORT\r\n\r\n"));
		assertEquals("TCP", device.socketA.protocol);
		assertEquals(8080, device.socketA.port);
		assertEquals("host.example", device.socketA.ip);
		assertEquals("SHORT", device.socketA.mode);
		assertTrue(exchange(cb -> device.cmdReadSocket(cb, "A"), "+ok=None\r\n\r\n"));
		assertEquals(0, device.socketA.port);
		assertEquals("", device.socketA.ip);
		assertFalse(exchange(cb -> device.cmdReadSocket(cb, "B"), "+ok=UDP,1,host.example\r\n\r\n"));
		assertTrue(exchange(device::cmdReadGslq, "+ok=Connected, 26\r\n\r\n"));
		assertEquals("Connected", device.network_state);
		assertEquals(26, device.network_rsi);
		assertTrue(exchange(cb -> device.cmdReadTcpLink(cb, "C"), "+ok=ON\r\n\r\n"));
		assertFalse(device.socketC.tcpLink);
		assertTrue(exchange(device::cmdReadHeartBeat, "+ok=30,4,ABCD\r\n\r\n"));
		assertEquals("ABCD", device.heartBeatStr);
		assertTrue(exchange(device::cmdReadHeartBeat, "+ok=None\r\n\r\n"));
		assertEquals(0, device.heartBeatLen);

		// Script parameters: lines of key, wire type 1-4 and value; other lines are skipped.
		assertTrue(exchange(device::cmdGetHisPara, "+ok\r\nk1,1,42\r\nk2,3,0A0B\r\nk3,4,0\r\nk4,2,a,b\r\nk5,9,1\r\n\r\n"));
		assertEquals(3, device.kvList.size());
		assertEquals(KeyValue.TYPE_NUMBER, device.findKeyValue("k1").type);
		assertEquals(42, device.findKeyValue("k1").valueInt);
		assertEquals(KeyValue.TYPE_STRHEX, device.findKeyValue("k2").type);
		assertFalse(device.findKeyValue("k3").valueBool);
		device.findKeyValue("k3").valueBool = true;
		sent.setLength(0);
		assertTrue(exchange(cb -> device.cmdSetHisPara("k1", cb), "+ok\r\n\r\n"));
		assertTrue(exchange(cb -> device.cmdSetHisPara("k3", cb), "+ok\r\n\r\n"));
		assertTrue(exchange(cb -> device.cmdSetHisPara(null, cb), "+ok\r\n\r\n"));
		assertEquals("AT+FLSPARA=k1,1,42\nAT+FLSPARA=k3,4,1\nAT+FLSPARA=END\n", sent.toString());

		// A list longer than the 4096-byte queue, arriving in pieces within the read, is kept whole.
		StringBuilder list = new StringBuilder("+ok\r\n");
		for (int i = 0; i < 400; i++) {
			list.append("key").append(i).append(",1,").append(i).append("\r\n");
		}
		AtomicBoolean result = new AtomicBoolean();
		Thread t = new Thread(() -> device.cmdGetHisPara(state -> result.set(state)));
		t.start();
		StandIn.peerRead(5);
		for (int i = 0; i < list.length(); i += 1000) {
			StandIn.peerWrite(list.substring(i, Math.min(i + 1000, list.length())));
			StandIn.sleep(20);
		}
		t.join(15000);
		assertTrue(result.get());
		assertEquals(400, device.kvList.size());
		assertEquals(399, device.findKeyValue("key399").valueInt);
	}

	@Test
	public void commandModeIsEnteredAndLeft() throws Exception {
		device.reset();
		assertTrue(exchange(device::cmdGetinCmd, "a", "+ok", "+ok\r\n\r\n"));
		assertTrue(device.isIncmd());
		// A module already in command mode echoes "+++"; it then gets a newline, then AT+E.
		device.reset();
		assertTrue(exchange(device::cmdGetinCmd, "+++", "+ERR=-1\r\n\r\n", "+ok\r\n\r\n"));
		assertTrue(device.isIncmd());
		device.reset();
		assertFalse(exchange(device::cmdGetinCmd, null, null));
		assertFalse(device.isIncmd());

		// The removal check is inverted: silence is success and leaves command mode.
		assertTrue(exchange(device::cmdGetinCmd, "a", "+ok", "+ok\r\n\r\n"));
		assertFalse(exchange(device::cmdMoveCheck, "+ERR=-1\r\n\r\n"));
		assertTrue(device.isIncmd());
		assertTrue(exchange(device::cmdMoveCheck, (String) null));
		assertFalse(device.isIncmd());
	}

	@Test
	public void failuresAreReported() throws Exception {
		assertTrue(exchange(device::cmdGetinCmd, "a", "+ok", "+ok\r\n\r\n"));
		assertFalse(exchange(device::cmdReadUart, "+ERR=-1\r\n\r\n"));
		assertTrue(device.isIncmd());
		// No reply: failure, and the module no longer counts as in command mode.
		assertFalse(exchange(device::cmdReadUart, (String) null));
		assertFalse(device.isIncmd());

		// A second command while one waits for its reply is refused at once.
		AtomicBoolean first = new AtomicBoolean();
		Thread t = new Thread(() -> device.cmdVersion(state -> first.set(state)));
		t.start();
		StandIn.peerRead(5);
		StandIn.waitFor(device::isBusy, 5);
		AtomicReference<Boolean> second = new AtomicReference<>();
		device.cmdEmpty(state -> second.set(state));
		assertEquals(Boolean.FALSE, second.get());
		StandIn.peerWrite("+ok=V1.0\r\n\r\n");
		t.join(10000);
		assertTrue(first.get());
		assertEquals("V1.0", device.version);

		SerialItf.sharedInstance().disconnect();
		try {
			AtomicReference<Boolean> state = new AtomicReference<>();
			device.cmdEmpty(s -> state.set(s));
			assertEquals(Boolean.FALSE, state.get());
		} finally {
			assertTrue(SerialItf.sharedInstance().connect());
		}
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
	public void xmodemFramesAsTheModuleReceivesThem() throws Exception {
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
