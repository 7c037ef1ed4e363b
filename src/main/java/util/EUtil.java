package util;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class EUtil {
	
	/**
	 * A null date gives the current date and time.
	 */
	public static String getTimeString(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date == null ? new Date() : date);
	}
	
	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public static long getNowMillis() {
		return System.currentTimeMillis();
	}
	
	public static void lock(Semaphore sem) {
		try {
			sem.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns false when no permit came within ms.
	 */
	public static boolean lock(Semaphore sem, int ms) {
		try {
			return sem.tryAcquire(ms, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public static void unlock(Semaphore sem) {
		sem.release();
	}
	
	/**
	 * True only for a non-empty text of digits.
	 */
	public static boolean isNumber(String str) {
		return str != null && str.matches("[0-9]+");
	}
	
	/**
	 * The buffer's remaining bytes as text, without moving its position; "" for null.
	 */
	public static String getString(ByteBuffer buffer) {
		if (buffer == null) {
			return "";
		}
		return new String(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
	}
	
	public static String removeHeadBlank(String str) {
		return str.replaceFirst("^\\s+", "");
	}
	
	/**
	 * 0 for null or for text that is no number.
	 */
	public static int strToInt(String str) {
		try {
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}
	
	public static String getWorkHome() {
		return System.getProperty("user.dir");
	}
}
