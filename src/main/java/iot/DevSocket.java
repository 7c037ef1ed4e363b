package iot;

/**
 * One of the module's sockets (A, B or C) as read by AT+SOCKx and shown by MainFrame.
 */
public class DevSocket {
	public String protocol = "None";
	public int port;
	public String ip = "";
	public String mode = "";
	public boolean tcpLink;
	
	public void copy(DevSocket src) {
		this.protocol = src.protocol;
		this.port = src.port;
		this.ip = src.ip;
		this.mode = src.mode;
		this.tcpLink = src.tcpLink;
	}
}
