/*
 * Queues serial input between a reader thread and its consumers. run() reads the port stream in
 * pieces of up to 1024 bytes and appends them to a 4096-byte queue; readBuffer hands bytes out
 * from the front. semaOperate, which has one permit, guards dataBuffer and dataLen. semaHaveData
 * gains one permit per write, so readers block until something has been written. After an I/O
 * error the thread disconnects SerialItf and reports STATE_DISCONNECT to its callback.
 */
package serial;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

import util.EUtil;

public class SerialReadSync implements Runnable{
	public static final int MAXLEN=4096;
	private byte[] bufferTmp=new byte[MAXLEN/4];
	private InputStream in;
	private byte[] dataBuffer=new byte[MAXLEN];
	private int dataLen=0;
	private boolean toClose=false;
	private SerialItf itf;
	
	private Semaphore semaHaveData=null;
	private Semaphore semaOperate=null;
	
	public SerialReadSync(InputStream in, SerialItf itf) {
		this.in=in;
		this.itf=itf;
		semaHaveData=new Semaphore(0);
		semaOperate=new Semaphore(1);
	}
	
	public void setClose() {
		System.out.println("setClose!");
		toClose=true;
	}

	public int getDataLen() {
		EUtil.lock(semaOperate);
		int len=dataLen;
		EUtil.unlock(semaOperate);
		
		return len;
	}
	
	//timeout mil
	public ByteBuffer readBuffer(int len, int tmo) {
		if(!EUtil.lock(semaHaveData, tmo)) {
			return null;
		}
		EUtil.lock(semaOperate);
		
		// Takes at most len bytes from the front and shifts the rest down. For example, with
		// dataLen 3000 and len 1000, 1000 bytes are returned and 2000 move to index 0. If the
		// queue is already empty, the result is a zero-length buffer.
		if(dataLen<len)
			len=dataLen;
		byte[] b=new byte[len];
		System.arraycopy(dataBuffer, 0, b, 0, len);
		ByteBuffer buf=ByteBuffer.wrap(b);
		
		dataLen-=len;
		if(dataLen>0) {
			System.arraycopy(dataBuffer, len, dataBuffer, 0, dataLen);
			EUtil.unlock(semaHaveData);		//还有数据，重新释放信号量
		}
		EUtil.unlock(semaOperate);

		return buf;
	}
	
	/**
	 * Same as the timed readBuffer but waits for data without a limit.
	 */
	public ByteBuffer readBuffer(int len) {
		EUtil.lock(semaHaveData);
		EUtil.lock(semaOperate);
		
		if(dataLen<len)
			len=dataLen;
		byte[] b=new byte[len];
		System.arraycopy(dataBuffer, 0, b, 0, len);
		ByteBuffer buf=ByteBuffer.wrap(b);
		
		dataLen-=len;
		if(dataLen>0) {
			System.arraycopy(dataBuffer, len, dataBuffer, 0, dataLen);
			EUtil.unlock(semaHaveData);		//还有数据，重新释放信号量
		}

		EUtil.unlock(semaOperate);
		
		return buf;
	}
	/**
	 * Bytes beyond the 4096-byte capacity are dropped: with dataLen 3500 and len 1024, 596 bytes
	 * are kept and 428 are lost. A permit is released even when nothing fits, which is why a read
	 * can return an empty buffer.
	 */
	private void writeBuffer(byte[] b, int len) {
		int bufLeft;
		EUtil.lock(semaOperate);
		
		bufLeft=(dataBuffer.length-dataLen);
		if(bufLeft<len)
			len=bufLeft;
		System.arraycopy(b, 0, dataBuffer, dataLen, len);
		dataLen+=len;
		
		EUtil.unlock(semaOperate);
		EUtil.unlock(semaHaveData);
	}

	@Override
	public void run() {
		int len=-1;
		System.out.println("SerialRead thread start!");
        try {
        	// toClose is checked only after read returns, so the thread ends on the next bytes, at
        	// the port's receive timeout or at end of stream, and that last read is discarded.
        	while((len=in.read(bufferTmp))>-1) {
        		if(toClose) {
        			System.out.println("SerialRead thread toClose!");
        			break;
        		}
        		if(len>0) {
        			writeBuffer(bufferTmp, len);
        		}
            }
        }catch (IOException e){            
            e.printStackTrace();
            // disconnect sets this reader's close flag and closes the port before the callback is
            // told.
            itf.disconnect();
            SerialReadCB cb=itf.getCallback();
            if(cb!=null)
            	cb.cb(SerialItf.STATE_DISCONNECT,null);
        }            
		System.out.println("SerialRead thread end!");
	}

}
