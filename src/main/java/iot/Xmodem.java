/*
 * Sends a byte array over the shared serial interface as numbered frames with a 16-bit table
 * checksum. It waits for a one-byte reply before each frame and shows progress on a Swing bar.
 * send runs the loop: readRpl waits until the read callback has updated packetnum, pos and valid,
 * and then send stops, fails, sends the end byte, or builds the next frame. These counters are
 * fields of the one shared instance; the callback writes them and send reads them.
 */
package iot;

import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

import javax.swing.JProgressBar;

import serial.SerialItf;
import serial.SerialReadCB;

public class Xmodem {
	private final static int XMODEM_SOH = 0x01;
	private final static int XMODEM_STX = 0x02;
	private final static int XMODEM_EOT = 0x04;
	private final static int XMODEM_ACK = 0x06;
	private final static int XMODEM_NAK = 0x15;
	private final static int XMODEM_CAN = 0x18;
	private final static int XMODEM_CRC = 0x43;
	
	/**
	 * Built eagerly; because the constructor is private, sharedInstance hands every caller this
	 * same object.
	 */
	private static Xmodem instance = new Xmodem();
	/**
	 * Holds one permit and works as a handshake: readRpl takes it before each read, and its next
	 * take blocks until the read callback releases it.
	 */
	private Semaphore semaphore;
	/**
	 * True when idle. send clears it on entry and sets it back before returning from a transfer it
	 * started.
	 */
	private boolean stop = true;

	private Xmodem() {
		semaphore = new Semaphore(1);
	}

	public static Xmodem sharedInstance() {
		return instance;
	}

	private static final int CRC16TAB[] = new int[256];
	
	static {
	   CRC16TAB[1]=0x1021;CRC16TAB[2]=0x2042;CRC16TAB[3]=0x3063;CRC16TAB[4]=0x4084;CRC16TAB[5]=0x50a5;CRC16TAB[6]=0x60c6;CRC16TAB[7]=0x70E7;
	   CRC16TAB[8]=0x8108;CRC16TAB[9]=0x9129;CRC16TAB[10]=0xA14A;CRC16TAB[11]=0xB16B;CRC16TAB[12]=0xC18C;CRC16TAB[13]=0xD1AD;CRC16TAB[14]=0xE1CE;CRC16TAB[15]=0xF1EF;
	   CRC16TAB[16]=0x1231;CRC16TAB[17]=0x0210;CRC16TAB[18]=0x3273;CRC16TAB[19]=0x2252;CRC16TAB[20]=0x52B5;CRC16TAB[21]=0x4294;CRC16TAB[22]=0x72F7;CRC16TAB[23]=0x62D6;
	   CRC16TAB[24]=0x9339;CRC16TAB[25]=0x8318;CRC16TAB[26]=0xB37B;CRC16TAB[27]=0xA35A;CRC16TAB[28]=0xD3BD;CRC16TAB[29]=0xC39C;CRC16TAB[30]=0xF3FF;CRC16TAB[31]=0xE3DE;
	   CRC16TAB[32]=0x2462;CRC16TAB[33]=0x3443;CRC16TAB[34]=0x0420;CRC16TAB[35]=0x1401;CRC16TAB[36]=0x64E6;CRC16TAB[37]=0x74C7;CRC16TAB[38]=0x44A4;CRC16TAB[39]=0x5485;
	   CRC16TAB[40]=0xA56A;CRC16TAB[41]=0xB54B;CRC16TAB[42]=0x8528;CRC16TAB[43]=0x9509;CRC16TAB[44]=0xE5EE;CRC16TAB[45]=0xF5CF;CRC16TAB[46]=0xC5AC;CRC16TAB[47]=0xD58D;
	   CRC16TAB[48]=0x3653;CRC16TAB[49]=0x2672;CRC16TAB[50]=0x1611;CRC16TAB[51]=0x0630;CRC16TAB[52]=0x76D7;CRC16TAB[53]=0x66F6;CRC16TAB[54]=0x5695;CRC16TAB[55]=0x46B4;
	   CRC16TAB[56]=0xB75B;CRC16TAB[57]=0xA77A;CRC16TAB[58]=0x9719;CRC16TAB[59]=0x8738;CRC16TAB[60]=0xF7DF;CRC16TAB[61]=0xE7FE;CRC16TAB[62]=0xD79D;CRC16TAB[63]=0xC7BC;
	   CRC16TAB[64]=0x48C4;CRC16TAB[65]=0x58E5;CRC16TAB[66]=0x6886;CRC16TAB[67]=0x78A7;CRC16TAB[68]=0x0840;CRC16TAB[69]=0x1861;CRC16TAB[70]=0x2802;CRC16TAB[71]=0x3823;
	   CRC16TAB[72]=0xC9CC;CRC16TAB[73]=0xD9ED;CRC16TAB[74]=0xE98E;CRC16TAB[75]=0xF9AF;CRC16TAB[76]=0x8948;CRC16TAB[77]=0x9969;CRC16TAB[78]=0xA90A;CRC16TAB[79]=0xB92B;
	   CRC16TAB[80]=0x5AF5;CRC16TAB[81]=0x4AD4;CRC16TAB[82]=0x7AB7;CRC16TAB[83]=0x6A96;CRC16TAB[84]=0x1A71;CRC16TAB[85]=0x0A50;CRC16TAB[86]=0x3A33;CRC16TAB[87]=0x2A12;
	   CRC16TAB[88]=0xDBFD;CRC16TAB[89]=0xCBDC;CRC16TAB[90]=0xFBBF;CRC16TAB[91]=0xEB9E;CRC16TAB[92]=0x9B79;CRC16TAB[93]=0x8B58;CRC16TAB[94]=0xBB3B;CRC16TAB[95]=0xAB1A;
	   CRC16TAB[96]=0x6CA6;CRC16TAB[97]=0x7C87;CRC16TAB[98]=0x4CE4;CRC16TAB[99]=0x5CC5;CRC16TAB[100]=0x2C22;CRC16TAB[101]=0x3C03;CRC16TAB[102]=0x0C60;CRC16TAB[103]=0x1C41;
	   CRC16TAB[104]=0xEDAE;CRC16TAB[105]=0xFD8F;CRC16TAB[106]=0xCDEC;CRC16TAB[107]=0xDDCD;CRC16TAB[108]=0xAD2A;CRC16TAB[109]=0xBD0B;CRC16TAB[110]=0x8D68;CRC16TAB[111]=0x9D49;
	   CRC16TAB[112]=0x7E97;CRC16TAB[113]=0x6EB6;CRC16TAB[114]=0x5ED5;CRC16TAB[115]=0x4EF4;CRC16TAB[116]=0x3E13;CRC16TAB[117]=0x2E32;CRC16TAB[118]=0x1E51;CRC16TAB[119]=0x0E70;
	   CRC16TAB[120]=0xFF9F;CRC16TAB[121]=0xEFBE;CRC16TAB[122]=0xDFDD;CRC16TAB[123]=0xCFFC;CRC16TAB[124]=0xBF1B;CRC16TAB[125]=0xAF3A;CRC16TAB[126]=0x9F59;CRC16TAB[127]=0x8F78;
	   CRC16TAB[128]=0x9188;CRC16TAB[129]=0x81A9;CRC16TAB[130]=0xB1CA;CRC16TAB[131]=0xA1EB;CRC16TAB[132]=0xD10C;CRC16TAB[133]=0xC12D;CRC16TAB[134]=0xF14E;CRC16TAB[135]=0xE16F;
	   CRC16TAB[136]=0x1080;CRC16TAB[137]=0x00A1;CRC16TAB[138]=0x30C2;CRC16TAB[139]=0x20E3;CRC16TAB[140]=0x5004;CRC16TAB[141]=0x4025;CRC16TAB[142]=0x7046;CRC16TAB[143]=0x6067;
	   CRC16TAB[144]=0x83B9;CRC16TAB[145]=0x9398;CRC16TAB[146]=0xA3FB;CRC16TAB[147]=0xB3DA;CRC16TAB[148]=0xC33D;CRC16TAB[149]=0xD31C;CRC16TAB[150]=0xE37F;CRC16TAB[151]=0xF35E;
	   CRC16TAB[152]=0x02B1;CRC16TAB[153]=0x1290;CRC16TAB[154]=0x22F3;CRC16TAB[155]=0x32D2;CRC16TAB[156]=0x4235;CRC16TAB[157]=0x5214;CRC16TAB[158]=0x6277;CRC16TAB[159]=0x7256;
	   CRC16TAB[160]=0xB5EA;CRC16TAB[161]=0xA5CB;CRC16TAB[162]=0x95A8;CRC16TAB[163]=0x8589;CRC16TAB[164]=0xF56E;CRC16TAB[165]=0xE54F;CRC16TAB[166]=0xD52C;CRC16TAB[167]=0xC50D;
	   CRC16TAB[168]=0x34E2;CRC16TAB[169]=0x24C3;CRC16TAB[170]=0x14A0;CRC16TAB[171]=0x0481;CRC16TAB[172]=0x7466;CRC16TAB[173]=0x6447;CRC16TAB[174]=0x5424;CRC16TAB[175]=0x4405;
	   CRC16TAB[176]=0xA7DB;CRC16TAB[177]=0xB7FA;CRC16TAB[178]=0x8799;CRC16TAB[179]=0x97B8;CRC16TAB[180]=0xE75F;CRC16TAB[181]=0xF77E;CRC16TAB[182]=0xC71D;CRC16TAB[183]=0xD73C;
	   CRC16TAB[184]=0x26D3;CRC16TAB[185]=0x36F2;CRC16TAB[186]=0x0691;CRC16TAB[187]=0x16B0;CRC16TAB[188]=0x6657;CRC16TAB[189]=0x7676;CRC16TAB[190]=0x4615;CRC16TAB[191]=0x5634;
	   CRC16TAB[192]=0xD94C;CRC16TAB[193]=0xC96D;CRC16TAB[194]=0xF90E;CRC16TAB[195]=0xE92F;CRC16TAB[196]=0x99C8;CRC16TAB[197]=0x89E9;CRC16TAB[198]=0xB98A;CRC16TAB[199]=0xA9AB;
	   CRC16TAB[200]=0x5844;CRC16TAB[201]=0x4865;CRC16TAB[202]=0x7806;CRC16TAB[203]=0x6827;CRC16TAB[204]=0x18C0;CRC16TAB[205]=0x08E1;CRC16TAB[206]=0x3882;CRC16TAB[207]=0x28A3;
	   CRC16TAB[208]=0xCB7D;CRC16TAB[209]=0xDB5C;CRC16TAB[210]=0xEB3F;CRC16TAB[211]=0xFB1E;CRC16TAB[212]=0x8BF9;CRC16TAB[213]=0x9BD8;CRC16TAB[214]=0xABBB;CRC16TAB[215]=0xBB9A;
	   CRC16TAB[216]=0x4A75;CRC16TAB[217]=0x5A54;CRC16TAB[218]=0x6A37;CRC16TAB[219]=0x7A16;CRC16TAB[220]=0x0AF1;CRC16TAB[221]=0x1AD0;CRC16TAB[222]=0x2AB3;CRC16TAB[223]=0x3A92;
	   CRC16TAB[224]=0xFD2E;CRC16TAB[225]=0xED0F;CRC16TAB[226]=0xDD6C;CRC16TAB[227]=0xCD4D;CRC16TAB[228]=0xBDAA;CRC16TAB[229]=0xAD8B;CRC16TAB[230]=0x9DE8;CRC16TAB[231]=0x8DC9;
	   CRC16TAB[232]=0x7C26;CRC16TAB[233]=0x6C07;CRC16TAB[234]=0x5C64;CRC16TAB[235]=0x4C45;CRC16TAB[236]=0x3CA2;CRC16TAB[237]=0x2C83;CRC16TAB[238]=0x1CE0;CRC16TAB[239]=0x0CC1;
	   CRC16TAB[240]=0xEF1F;CRC16TAB[241]=0xFF3E;CRC16TAB[242]=0xCF5D;CRC16TAB[243]=0xDF7C;CRC16TAB[244]=0xAF9B;CRC16TAB[245]=0xBFBA;CRC16TAB[246]=0x8FD9;CRC16TAB[247]=0x9FF8;
	   CRC16TAB[248]=0x6E17;CRC16TAB[249]=0x7E36;CRC16TAB[250]=0x4E55;CRC16TAB[251]=0x5E74;CRC16TAB[252]=0x2E93;CRC16TAB[253]=0x3EB2;CRC16TAB[254]=0x0ED1;CRC16TAB[255]=0x1EF0;
	}
	
	/**
	 * Covers only the payload, xbuff[3] to xbuff[len+2]. Each step shifts the running value left
	 * eight bits within 16 bits, then XORs in the table entry picked by the old high byte XOR the
	 * next byte. The & 0xFF turns a negative Java byte into an index, so one payload byte 0x01
	 * gives CRC16TAB[1].
	 */
	private int get_CRC16(byte xbuff[],int len) {  
	    int CRC=0;  
	    for (int i=3;i<len+3;i++) {
	    	int upByte = (CRC>>8)&0x000000FF;
	    	int lowByte = (CRC<<8)&0x0000FF00;
	        CRC = lowByte ^ CRC16TAB[(upByte ^ xbuff[i])&0xFF];  
	    }
	    return(CRC);  
	}
	
	/**
	 * Setting true makes a running send return true once readRpl's current wait ends.
	 */
	public void setStop(boolean toStop){
		stop = toStop;
	}
	
	public boolean isStopped(){
		return stop;
	}

	/**
	 * Reply state from the read callback: 1 means accepted. 0 means no reply or an unknown byte,
	 * so readRpl reads again. -1 follows a cancel and makes send return false.
	 */
	int valid = 1;
    /**
     * Sequence number for the next frame; a CRC reply sets it to 1, and each ACK adds one.
     */
    int packetnum = 0;
    int pos = 0;
    int progress = 0;
    /**
     * Replaced on each send by tool.Prof's upgradeFrameSize.
     */
    int packLen = 128;
    /**
     * Returns false if a transfer is already running or the receiver cancels, and true once the
     * end byte is sent or stop is set. Each pass waits for a reply first, so no frame goes out
     * before the receiver's first byte.
     */
    public boolean send(byte[] data, int len,final JProgressBar progressBar) {
    	if(!stop){
    		System.out.println("xmodem send::ret false 1");
    		return false;
    	}
    	stop = false;
    	
		final SerialItf itf = SerialItf.sharedInstance();
		tool.Prof prof = tool.Prof.sharedInstance();
		packLen = prof.upgradeFrameSize;
		// A frame is the header, sequence, complement, packLen payload bytes and two checksum
		// bytes, which makes 133 bytes for a 128-byte payload.
		byte[] dataSend = new byte[packLen + 5];
	    valid = 1;
	    packetnum = 0;
	    pos = 0;
	    progress = 0;
	    progressBar.setValue(progress);
	    
	    while(true){
	    	// Returns only after the callback has accepted a reply, seen a cancel, or stop is set,
	    	// so the checks below see fresh state.
	    	readRpl();
	    	if(stop){
	    		System.out.println("stoped");
	    		System.out.println("xmodem send::ret true");
	    		return true;
	    	}
	    	int newProg;
	    	// Percent of bytes framed, kept under 100 until all are sent: len 1000 and pos 512
	    	// give 51. With len 0 the bar jumps to 100, and only the end byte is sent.
	    	if(pos >= len){
	    		newProg = 100;
	    	} else {
	    		newProg = pos*100/len;
	    		newProg = newProg >= 100 ? 99 : newProg;
	    	}
	    	if(progress != newProg){
	    		progress = newProg;
	    		progressBar.setValue(progress);
	    	}
	    	System.out.println("Set Progress " + progress);
	    	
	        // 包头错误
	        if (valid <= 0)
	        {
	        	System.out.println("xmodem send::ret false 2");
	        	stop = true;
	            return false;
	        }
	        // 当数据发送完成，发送结束包
	        if (pos >= len)
	        {
	            byte[] b = new byte[1];
	            b[0] = XMODEM_EOT;
	            itf.uartSend(b, 1);
	            System.out.println("xmodem send::ret true 2");
	            stop = true;
	            return true;
	        }

	        // 包头
	        if(packLen < 1024){
	        	// Payloads of 1024 bytes or more take the STX header instead.
	        	dataSend[0] = XMODEM_SOH;
	        } else{
	        	dataSend[0] = XMODEM_STX;
	        }
	        // 序号与序号补码
	        dataSend[1] = (byte) packetnum;
	        // The casts keep the low eight bits, so numbering wraps after 255. packetnum 1 gives
	        // 0x01 and 0xFE, and packetnum 256 gives 0x00 and 0xFF.
	        dataSend[2] = (byte) (255 - packetnum);

	        // 数据
	        for (int i = 3; i < packLen + 3; i++)
	        {
	            // A short last frame is padded with zeros: len 300 and packLen 128 leave 44 data
	            // bytes and 84 zeros in the third frame.
	            if (pos < len)
	            {
	                dataSend[i] = data[pos];
	                pos++;
	            }
	            else
	            {
	                dataSend[i] = 0;
	            }
	        }

	        // 校验
	        int CRC = get_CRC16(dataSend,packLen);
	        dataSend[packLen + 3] = (byte)(CRC>>8);
	        dataSend[packLen + 4] = (byte)(CRC&0xFF);

	        // 发送数据
	        itf.uartSend(dataSend, packLen + 5);
	        
	        System.out.println("send packet " + packetnum + ",pos=" + pos);
	    }
    }
	
    /**
     * Loops until a reply is accepted or stop is set. Each pass takes the permit; if valid is
     * still 0, it sets valid to 1 and starts an asynchronous read whose callback releases the
     * permit. The next pass then blocks until that read finishes, so only one read is pending. A
     * timeout or unknown byte sets valid back to 0, which starts another read.
     */
    private void readRpl() {
		final SerialItf itf = SerialItf.sharedInstance();
        valid = 0;
        while (true) {
        	lock();
            if (valid != 0 || stop) {
            	break;
            }
            valid = 1;
        	itf.uartReadFast(2, new SerialReadCB(){
        		public void cb(int state, ByteBuffer buffer){
        			do{
		                // 操作超时，返回无效
		                if (buffer == null || buffer.remaining() <= 0)
		                {
		                    valid = 0;
		                    break;
		                }
		                
		                int len = buffer.remaining();
		                byte[] b = new byte[len];
		                buffer.get(b);
		                // Only the last byte received counts; earlier bytes are discarded.
		                switch (b[len - 1])
		                {
		                    // 收到应答帧，包序号+1
		                    case XMODEM_ACK:
		                    {
		                    	System.out.println("XMODEM_ACK");
		                        packetnum++;
		                        break;
		                    }
		                    // 收到重发帧，包序号不变，重发包
		                    case XMODEM_NAK:
		                    {
		                    	// With packLen 128, a NAK after the second frame moves pos from
		                    	// 256 to 128, and after a short last frame ending at 300 it moves
		                    	// pos to 256. Before any frame, pos 0 stays 0, because Java
		                    	// division truncates -1/128 to 0.
		                    	System.out.println("XMODEM_NAK");
		                    	// Rewinds pos to the start of the frame just sent and keeps packetnum,
		                    	// so the frame is rebuilt with the same data and sequence number.
		                    	pos = (pos - 1) / packLen * packLen;
		                    	break;
		                    }
		                    // 收到取消帧，结束包
		                    case XMODEM_CAN:
		                    {
		                    	System.out.println("XMODEM_CAN");
		                        // -1 ends readRpl and makes send return false.
		                        valid = -1;
		                        System.out.println("XMODEM_CRC");
			                    packetnum = 1;
		                        break;
		                    }
		                    case XMODEM_CRC:
		                    {
		                    	System.out.println("XMODEM_CRC");
		                    	// Restarts numbering at 1 without moving pos.
		                    	packetnum = 1;
		                    	break;
		                    }
		                    // 其他帧，返回无效
		                    default:
		                    {
		                        valid = 0;
		                        break;
		                    }
		                }
        			}while(false);
	                // Released after every reply, usable or not, which wakes readRpl's blocked
	                // acquire.
	                unlock();
        		}
        	});  
        }
        
        // Returns the permit held by the last pass, so the next readRpl can take it.
        unlock();
    }
    
    private void lock(){
		try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }
    
    private void unlock(){
    	semaphore.release();
    }
}
