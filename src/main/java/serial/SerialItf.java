/*
 * Keeps one shared serial-port connection for the program. set() stores the port settings, and
 * connect() opens the port with them, starts a SerialReadSync reader thread on its input stream
 * and keeps its output stream for the send methods. The read methods take bytes from that reader's
 * queue: either one chunk, or chunks gathered until a millisecond deadline, returned as a
 * ByteBuffer or handed to a SerialReadCB with STATE_READ. The static semaphore serializes connect
 * and disconnect. The modem-line and read methods use the port and reader that connect() creates,
 * so they must come after it.
 */
package serial;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.concurrent.Semaphore;

import ui.MainFrame;

import util.EUtil;

public class SerialItf {
	/**
	 * Codes passed as the cmd argument of SerialReadCB.cb: the read methods pass STATE_READ, and
	 * the reader thread passes STATE_DISCONNECT after an I/O error.
	 */
	public static final int STATE_CONNECT=0;
	public static final int STATE_READ=1;
	public static final int STATE_DISCONNECT=2;
	
	/**
	 * connect() uses these defaults until set() replaces them.
	 */
	private String portName="COM3";
	private int baudRate=115200;
	private int databits=8;
	private int stopbits=1;
	/**
	 * Holds a SerialPort.PARITY_* constant that set() derives from a text name.
	 */
	private int parity=0;
	private SerialPort serialPort;
	/**
	 * True only between a successful connect() and disconnect(); the send methods return silently
	 * while it is false.
	 */
	private boolean connected=false;
	private SerialReadSync serialReadSync;
	private CommPortIdentifier portIdentifier;
	private OutputStream out;
	private SerialReadCB callback;
	
	private static SerialItf instance=null;
	private MainFrame frame=null;

	/**
	 * Creates the instance on the first call and returns the same one afterwards; the private
	 * constructor leaves this as the only way to get it.
	 */
	public static SerialItf sharedInstance() {
		if(instance==null) {
			instance=new SerialItf();
		}
		return instance;
	}
	
	private SerialItf() {}
	
	public boolean isConnected() {
		return connected;
	}
	
	public void registFrame(MainFrame frame) {
		this.frame=frame;
	}
	
	public MainFrame getFrame() {
		return frame;
	}
	
	public void setCallback(SerialReadCB callback) {
		this.callback=callback;
	}
	
	public SerialReadCB getCallback() {
		return callback;
	}
	
	public void setRTS() {
		serialPort.setRTS(true);
	}
	
	public void clearRTS() {
		serialPort.setRTS(false);
	}
	
	public void setDTR() {
		serialPort.setDTR(true);
	}
	
	public void clearDTR() {
		serialPort.setDTR(false);
	}
	
	public boolean isCTS() {
		return serialPort.isCTS();
	}
	
	public void set(String port, int baud, int db, int sb, String p) {
		// The name is uppercased here, but getPortId compares it case-sensitively with the names
		// the library reports.
		portName=port.toUpperCase();
		baudRate=baud;
		databits=db;
		stopbits=sb;
		// The match is case-sensitive: only "None", "EVEN" and "ODD" are recognised, so "none" or
		// "Mark" give no parity. Already open ports keep their settings until the next connect().
		if(p.equals("None")) {
			parity=SerialPort.PARITY_NONE;
		} else if(p.equals("EVEN")) {
			parity=SerialPort.PARITY_EVEN;
		} else if(p.equals("ODD")) {
			parity=SerialPort.PARITY_ODD;
		} else {
			parity=SerialPort.PARITY_NONE;	// default
		}
	}
	
	/**
	 * Number of bytes the reader thread has queued that no read has taken yet.
	 */
	public int uartHasData() {
		return serialReadSync.getDataLen();
	}
	
	/**
	 * An IOException is printed and swallowed, so callers of the send methods never see a write
	 * failure.
	 */
	private void ourWrite(byte[] b) {
		try {
			out.write(b);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the first len bytes of data are copied and written, so data may be longer than len. The
	 * call then pauses through EUtil.sleep(1) before returning.
	 */
	public void uartSend(byte[] data, int len) {
		if(!connected)
			return;

		byte[] b=new byte[len];
		System.arraycopy(data, 0, b, 0, len);
		ourWrite(b);
		EUtil.sleep(1);
	}
	
	/**
	 * Same as uartSend but without the pause after the write.
	 */
	public void uartSendFast(byte[] data,int len) {
		if(!connected)
			return;
		byte[] b=new byte[len];
		System.arraycopy(data, 0, b, 0, len);
		ourWrite(b);
	}
	
	/**
	 * For RS-485, writes in packLen-byte chunks with 1 ms between them. For example, len 10 and
	 * packLen 4 give chunks of 4, 4 and then 2, because the remaining 2 is not greater than 4.
	 * Without RS-485, packLen is ignored. An interrupt stops the sending early.
	 */
	public void uartSendSlow(byte[] data, int len, boolean is485, int packLen) {
		if(!is485) {
			uartSendFast(data,len);
			return;
		}
		if(!connected)
			return;

		try {
			int bufLen=packLen;
			byte[] b=new byte[bufLen];
			int pos=0;
			while(pos<len) {
				if((len-pos)>bufLen) {
					System.arraycopy(data, pos, b, 0, bufLen);
					ourWrite(b);
					Thread.sleep(1);	//1ms
					pos+=bufLen;
				} else {
					int tmp=len-pos;
					b=new byte[tmp];
					System.arraycopy(data, pos, b, 0, tmp);
					ourWrite(b);
					Thread.sleep(1);	//1ms
					break;
				}
			}
			// Waits 100 ms after the last chunk before returning.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Grown by a queue's length when len more bytes won't fit, so more than 4096 bytes within the
	 * deadline are kept.
	 */
	private static ByteBuffer ensureRoom(ByteBuffer buffer, int len) {
		if(len>buffer.remaining()) {
			buffer.flip();
			buffer=ByteBuffer.allocate(buffer.capacity()+SerialReadSync.MAXLEN).put(buffer);
		}
		return buffer;
	}
	
	/**
	 * Waits up to msec for the first chunk and returns null if none arrives. It then keeps taking
	 * chunks, each wait capped at 100 ms, until msec has passed since start or a wait gets
	 * nothing. Example: msec 500, chunks at 50 ms and 120 ms, then silence: the loop ends around
	 * 220 ms. The result holds exactly the bytes read, at position 0.
	 */
	public ByteBuffer uartRead(int msec) {
		long start=EUtil.getNowMillis();
		int timeLeft=msec;
		int readn=0;
		
		ByteBuffer buffer=ByteBuffer.allocate(SerialReadSync.MAXLEN);
		ByteBuffer buf=serialReadSync.readBuffer(SerialReadSync.MAXLEN,timeLeft);
		if(buf==null) {
			return null;
		}
		// The first chunk is at most MAXLEN bytes, so it fits in the freshly allocated buffer.
		buffer.put(buf.array());
		readn+=buf.remaining();
		timeLeft=(int) (msec-(EUtil.getNowMillis()-start));
		
		// Each wait inside the loop can last up to 100 ms whatever time is left, so the method can
		// return up to about 100 ms after the deadline.
		while(timeLeft>0) {
			buf=serialReadSync.readBuffer(SerialReadSync.MAXLEN,100);
			if(buf==null) {
				break;
			}
			readn+=buf.remaining();
			timeLeft=(int) (msec-(EUtil.getNowMillis()-start));
			// put would throw BufferOverflowException without this growth step.
			buffer=ensureRoom(buffer, buf.remaining());
			buffer.put(buf.array());
		}

		// readn can still be 0 here. The reader releases one permit per write, but one read can
		// drain several writes, so later reads may get empty chunks.
		if(readn>0) {
			byte[] b=new byte[readn];
			buffer.flip();
			buffer.get(b);
			return ByteBuffer.wrap(b);
		} else {
			return null;
		}
	}
	
	/**
	 * Gathers chunks the same way as uartRead(int), then calls cb on the caller's thread with
	 * STATE_READ and the bytes. cb gets null when nothing was read.
	 */
	public void uartReadMS(int msec, SerialReadCB cb, int atLeast) {
		long start=EUtil.getNowMillis();
		int timeLeft=msec;
		int readn=0;
		
		ByteBuffer buffer=ByteBuffer.allocate(SerialReadSync.MAXLEN);
		ByteBuffer buf=serialReadSync.readBuffer(SerialReadSync.MAXLEN,timeLeft);
		if(buf==null) {
			if(cb!=null)
				cb.cb(STATE_READ, null);
			return;
		}
		buffer.put(buf.array());
		readn+=buf.remaining();
		timeLeft=(int) (msec-(EUtil.getNowMillis()-start));

		while(timeLeft>0) {
			buf=serialReadSync.readBuffer(SerialReadSync.MAXLEN,100);
			if(buf==null) {
				break;
			}
			readn+=buf.remaining();
			timeLeft=(int) (msec-(EUtil.getNowMillis()-start));
			buffer=ensureRoom(buffer, buf.remaining());
			buffer.put(buf.array());
		}
		
		if(cb!=null) {
			if(readn>0) {
				byte[] b=new byte[readn];
				buffer.flip();
				buffer.get(b);
				cb.cb(STATE_READ, ByteBuffer.wrap(b));
			} else {
				cb.cb(STATE_READ, null);
			}
		}
	}
	
	/**
	 * Same as uartReadMS but the deadline is given in seconds; for example, sec 2 gives 2000 ms.
	 */
	public void uartRead(int sec,SerialReadCB cb, int atLeast) {
		long start=EUtil.getNowMillis();
		int timeLeft=sec*1000;
		int readn=0;
		
		ByteBuffer buffer=ByteBuffer.allocate(SerialReadSync.MAXLEN);
		ByteBuffer buf=serialReadSync.readBuffer(SerialReadSync.MAXLEN,timeLeft);
		if(buf==null) {
			if(cb!=null)
				cb.cb(STATE_READ, null);
			return;
		}
		buffer.put(buf.array());
		readn+=buf.remaining();
		timeLeft=(int) (sec*1000-(EUtil.getNowMillis()-start));

		while(timeLeft>0) {
			buf=serialReadSync.readBuffer(SerialReadSync.MAXLEN,100);
			if(buf==null) {
				break;
			}
			readn+=buf.remaining();
			timeLeft=(int) (sec*1000-(EUtil.getNowMillis()-start));
			buffer=ensureRoom(buffer, buf.remaining());
			buffer.put(buf.array());
		}
		
		if(cb!=null) {
			if(readn>0) {
				byte[] b=new byte[readn];
				buffer.flip();
				buffer.get(b);
				cb.cb(STATE_READ, ByteBuffer.wrap(b));
			} else {
				cb.cb(STATE_READ, null);
			}
		}
	}
	
	/**
	 * Takes a single chunk without gathering: null on timeout, and possibly an empty buffer.
	 */
	public ByteBuffer uartReadFast(int msec) {
		return serialReadSync.readBuffer(SerialReadSync.MAXLEN,msec);
	}
	
	public void uartReadFast(int msec, SerialReadCB cb) {
		// Whatever readBuffer gives, including null, is passed on to cb.
		ByteBuffer buffer=serialReadSync.readBuffer(SerialReadSync.MAXLEN,msec);
		if(cb!=null) {
			cb.cb(STATE_READ, buffer);
		}
	}
	
	public void disconnect() {
		try {
			semaphore.acquire();
			// The order matters. Clearing connected first stops the send methods. The 100 ms sleep
			// matches the port's receive timeout, so the reader can see the close flag before the
			// port is closed. The reader thread also calls this after an I/O error.
			if(connected) {
				connected=false;
				serialReadSync.setClose();
				EUtil.sleep(100);
				serialPort.close();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			semaphore.release();
		}
	}
	
	@SuppressWarnings("unchecked")
	public CommPortIdentifier getPortId( String portName )         // 得到端口号
	{
		CommPortIdentifier portid = null; 
		Enumeration<CommPortIdentifier> e = CommPortIdentifier.getPortIdentifiers();   // 得到可用的通讯号链表
		while (e.hasMoreElements()) 
		{ 
			portid = e.nextElement(); 
			System.out.println("found "+portid.getName());
			if (portid.getName().equals(portName)) 
			{ 
				return portid; 
			} 
		} 
		return null; 
	}
	
	/**
	 * Single permit shared by connect and disconnect, so opening and closing never overlap.
	 */
	public static Semaphore semaphore=new Semaphore(1);
	public boolean connect() {
		// Returns false when already connected, when the port is missing or owned, or when it is
		// not a serial port; a failed open or refused settings also leave it false. Returns inside
		// the try still reach the finally block, which releases the semaphore.
		if(connected)
			return false;
		boolean ret=false;
		try {
			semaphore.acquire();
			portIdentifier=getPortId(portName);
			if(portIdentifier==null || portIdentifier.isCurrentlyOwned()){
				System.out.println("Error: Port is currently in use");
				return false;
			} else {
				CommPort commPort = portIdentifier.open("APP", 1000);
				if(commPort==null)
					return false;
				if(commPort instanceof SerialPort) {
					serialPort=(SerialPort) commPort;
					serialPort.setSerialPortParams(baudRate, databits, stopbits, parity);
					// Reads return at least every 100 ms, so the reader sees a close request and
					// leaves the port, which close() waits for.
					serialPort.enableReceiveTimeout(100);
					out=serialPort.getOutputStream();
					// The reader thread starts before connected is set, so it may already queue
					// incoming bytes.
					serialReadSync=new SerialReadSync(serialPort.getInputStream(),this);
					Thread thread=new Thread(serialReadSync);
					thread.start();
					
					connected=true;
					ret=true;
				} else {
					// Not a serial port: closed again, so it is not left owned.
					commPort.close();
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (PortInUseException e) {
			e.printStackTrace();
		} catch (UnsupportedCommOperationException e) {
			e.printStackTrace();
			// The port was opened but refused the settings; closing it leaves it free to open again.
			serialPort.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			semaphore.release();
		}
		return ret;
	}
}
