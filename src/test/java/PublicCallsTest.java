/*
 * Calls two static entry points with no window or module. One is the label print, which on other
 * systems fails while loading its native library. The other is DBPara's table of MACs and the time
 * each para was first recorded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import database.DBPara;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import tool.TcsPrint;

/** Jobs 20 and 21: tool.TcsPrint.doPrint and database.DBPara. */
public class PublicCallsTest {

	@Test
	public void job20PrintGoesToTheTscLibrary() {
		// Only Windows has the TSC driver; here the call gets as far as loading TSCLIB.
		Throwable e = assertThrows(Throwable.class, () -> TcsPrint.doPrint("861234000000001"));
		// Throwable also catches UnsatisfiedLinkError, and the text must name TSCLIB to show the
		// failure came from loading it.
		assertTrue(e.toString(), e.toString().contains("TSCLIB"));
	}

	@Test
	public void job21DBParaRecordsEachParaOnce() {
		// Deleting res/iot.db starts the job with no table, and creating the table twice must not
		// fail.
		new File("res/iot.db").delete();
		DBPara.createTable();
		DBPara.createTable();
		assertNull(DBPara.getTime("861234000000001"));
		assertTrue(DBPara.addUpdate("D8B04C000001", "861234000000001"));
		assertFalse(DBPara.addUpdate("D8B04C000001", "861234000000001"));
		// A second MAC for a recorded para is refused too, so each para keeps one row. A value
		// with an apostrophe is stored and matched like any other.
		assertFalse(DBPara.addUpdate("D8B04C000009", "861234000000001"));
		assertTrue(DBPara.addUpdate("D8B04C000002", "it's"));
		assertFalse(DBPara.addUpdate("D8B04C000002", "it's"));
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertTrue(DBPara.getTime("861234000000001").startsWith(today));
		// The time is today's date plus the time of day, exactly as long as yyyy-MM-dd HH:mm:ss.
		assertEquals(DBPara.getTime("861234000000001").length(), "yyyy-MM-dd HH:mm:ss".length());
	}
}
