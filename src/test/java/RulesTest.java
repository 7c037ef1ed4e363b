/*
 * Checks four rules with no port, window or module: SerialReadSync's byte cap, SpringLock's ids,
 * Prof.match's percentage and PrintProf's QR links.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import iot.KeyValue;
import iot.Prof;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import serial.SerialReadSync;
import tool.PrintProf;
import tool.SpringLock;

/** The rules the jobs rest on that need no module. */
public class RulesTest {

	@Test
	public void serialQueueKeepsTheFirst4096Bytes() {
		byte[] data = new byte[5000];
		for (int i = 0; i < data.length; i++) {
			// Byte i holds i mod 256, so any shifted or lost byte shows up when the arrays are
			// compared.
			data[i] = (byte) i;
		}
		SerialReadSync sync = new SerialReadSync(new ByteArrayInputStream(data), null);
		// run is called on this thread and returns once the stream ends, keeping only the first
		// 4096 (MAXLEN) of the 5000 bytes.
		sync.run();
		assertEquals(SerialReadSync.MAXLEN, sync.getDataLen());
		assertArrayEquals(Arrays.copyOf(data, 100), sync.readBuffer(100, 10).array());
		// Asking for MAXLEN when 3996 bytes remain yields only bytes 100 to 4095, which empties
		// the queue.
		assertArrayEquals(Arrays.copyOfRange(data, 100, 4096), sync.readBuffer(SerialReadSync.MAXLEN, 10).array());
		assertEquals(0, sync.getDataLen());
	}

	@Test
	public void springLocksGetRisingIds() {
		SpringLock first = SpringLock.getLock(-1);
		SpringLock second = SpringLock.getLock(-1);
		// getLock(-1) makes a new lock, and ids follow the order of making: 0 and 1 here, with
		// nothing yet at 2.
		assertSame(first, SpringLock.getLock(0));
		assertSame(second, SpringLock.getLock(1));
		assertNull(SpringLock.getLock(2));
	}

	@Test
	public void profileMatchIsTheShareOfItsKeysRead() throws Exception {
		Path file = Files.createTempFile("prof", ".properties");
		Files.write(file, "a=A\nb=B,1\nc=C\nd=D\n".getBytes());
		Prof prof = new Prof(file.toString());
		ArrayList<KeyValue> kvList = new ArrayList<KeyValue>();
		for (String key : new String[] { "a", "b", "c", "x" }) {
			kvList.add(new KeyValue(key, KeyValue.TYPE_NUMBER, 0));
		}
		// Keys a, b and c are in the file and x is not, so the match is 3 of 4, or 75.
		assertEquals(75, prof.match(kvList));
		assertEquals("B", prof.getName("b").name);
		// A ,1 after the name sets hexShow to 1, and a name without it gives -1.
		assertEquals(1, prof.getName("b").hexShow);
		assertEquals(-1, prof.getName("a").hexShow);
	}

	@Test
	public void qrCodesFollowTheCustomerTemplates() {
		PrintProf prof = PrintProf.sharedInstance();
		assertEquals("http://qr.example/monitor/do/wx?method=getdevinfo&id=861234000000001", prof.getQRCode1("861234000000001"));
		assertEquals("http://qr.example/monitor/do/wx?method=register&id=861234000000001", prof.getQRCode2("861234000000001"));
		// Set to PCX, the template comes back unchanged, and a null template gives an empty string
		// rather than null.
		prof.qrCode1 = "PCX";
		assertEquals("PCX", prof.getQRCode1("861234000000001"));
		prof.qrCode2 = null;
		assertEquals("", prof.getQRCode2("861234000000001"));
	}
}
