/*
 * Receives a SerialItf state code and the data, which may be null.
 */
package serial;

import java.nio.ByteBuffer;

public interface SerialReadCB {
	public void cb(int cmd, ByteBuffer data);
}
