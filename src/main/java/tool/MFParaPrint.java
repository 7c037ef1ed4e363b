/*
 * Drives a test-and-label station: it talks to an attached module over a serial port, checks its
 * version, reads its MAC and parameter string, records them in the database and prints labels. A
 * Swing window collects the port settings and the expected version. Start connects the shared
 * serial interface and launches one timer thread that walks a step machine. Each device command is
 * asynchronous: the worker sends it with a callback, then blocks on the static lock until that
 * callback releases it, so the callback's changes to step, stateok and the counters are made
 * before the worker reads them. Label printing is handed back to the Swing event thread.
 */
package tool;

import database.DBPara;

import gnu.io.CommPortIdentifier;

import iot.DevCmdCB;
import iot.Device;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import serial.SerialItf;

import util.EUtil;

public class MFParaPrint extends JFrame {

	/**
	 * Step values are ordered, and the worker loop runs only while step is above STEP_NOSTART, so
	 * STEP_NOSTART must stay the lowest value.
	 */
	private static final int STEP_NOSTART = 0;
	private static final int STEP_NOMODULE = 1;
	private static final int STEP_CHECKVER = 2;
	private static final int STEP_READPARA = 3;
	private static final int STEP_PRINTING = 4;
	private static final int STEP_FINISHED = 5;
	
	private static final long serialVersionUID = 1L;
	
	private JPanel contentPane;
	private JTextField txtReadPara;
	private JButton btnStart;
	private JComboBox<String> combBaudrate;
	private JComboBox<String> combCom;
	private JComboBox<String> combDatabits;
	private JComboBox<String> combStopbits;
	private JComboBox<String> combParity;
	
	private JLabel lblShowState;
	
	/**
	 * Holds the port settings and whatever the device commands read back: MAC, parameter string
	 * and version. resetDevice clears those readings between modules.
	 */
	private Device device = new Device();
	
	/**
	 * Written by the worker loop, by command callbacks and by doStart/doStop on the event thread;
	 * showWord reads it to choose the status text.
	 */
	private int step = STEP_NOSTART;
	// The timer of the running worker; a worker whose timer is no longer this one ends.
	private volatile Timer worker;
	
	/**
	 * False marks the current module as failed. The loop then stops issuing reads and only polls
	 * for removal until resetDevice sets it back to true.
	 */
	private boolean stateok = true; 
	
	/**
	 * One lock shared by every command wrapper. Each wrapper acquires it after sending, and the
	 * matching callback releases it.
	 */
	private static SpringLock mSignal = SpringLock.getLock(-1);
	
	/**
	 * Set when the database insert/update for the current module fails. Printing still happens;
	 * only the status text changes.
	 */
	private boolean dbErr = false;
	
	public static void main(String[] args) {
        // The table is created before the window exists, so the first print cycle can write to it.
        DBPara.createTable();
        
        // Taken once before the window opens, so that each later acquire after a device command
        // blocks the worker until that command's callback releases it.
        mSignal.acquire(); // for wait
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                	MFParaPrint frame = new MFParaPrint();
                    frame.setVisible(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
	/**
	 * Builds the window with absolute positioning; because the layouts are null, every component
	 * needs explicit bounds. It then fills the port list through init.
	 */
	public MFParaPrint() {
		setTitle("示例标签打印 V1.2");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 490, 541);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(null);
		
		JPanel panelTest = new JPanel();
		panelTest.setLayout(null);
		panelTest.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "测试", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panelTest.setBounds(14, 13, 449, 213);
		contentPane.add(panelTest);
		
		lblShowState = new JLabel("New label");
		lblShowState.setFont(new Font("宋体", Font.PLAIN, 24));
		lblShowState.setBounds(14, 28, 412, 35);
		panelTest.add(lblShowState);
		
		JLabel lblReadPara = new JLabel("模块参数读取：");
		lblReadPara.setBounds(14, 84, 108, 18);
		panelTest.add(lblReadPara);
		
		txtReadPara = new JTextField();
		txtReadPara.setForeground(Color.BLUE);
		txtReadPara.setFont(new Font("宋体", Font.PLAIN, 22));
		txtReadPara.setEditable(false);
		txtReadPara.setColumns(10);
		txtReadPara.setBounds(136, 76, 290, 35);
		panelTest.add(txtReadPara);
		
		txtMac = new JTextField();
		txtMac.setForeground(Color.BLUE);
		txtMac.setFont(new Font("宋体", Font.PLAIN, 22));
		txtMac.setEditable(false);
		txtMac.setColumns(10);
		txtMac.setBounds(136, 120, 290, 35);
		panelTest.add(txtMac);
		
		JLabel lblMac = new JLabel("模块MAC地址：");
		lblMac.setBounds(14, 128, 108, 18);
		panelTest.add(lblMac);
		
		JLabel lblCheckVer = new JLabel("检查客户本号：");
		lblCheckVer.setBounds(14, 173, 108, 18);
		panelTest.add(lblCheckVer);
		
		txtCheckVer = new JTextField();
		txtCheckVer.setForeground(Color.BLUE);
		txtCheckVer.setFont(new Font("宋体", Font.PLAIN, 16));
		txtCheckVer.setColumns(10);
		txtCheckVer.setBounds(136, 165, 290, 35);
		panelTest.add(txtCheckVer);
		
		JPanel panelSerial = new JPanel();
		panelSerial.setLayout(null);
		panelSerial.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "串口", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panelSerial.setBounds(14, 239, 449, 242);
		contentPane.add(panelSerial);
		
		JLabel lblCom = new JLabel("串口：");
		lblCom.setBounds(14, 30, 66, 18);
		panelSerial.add(lblCom);
		
		JLabel lblDatabits = new JLabel("数据位：");
		lblDatabits.setBounds(16, 103, 108, 18);
		panelSerial.add(lblDatabits);
		
		combCom = new JComboBox<String>();
		combCom.setBounds(134, 27, 184, 24);
		panelSerial.add(combCom);
		
		JButton btnRefresh = new JButton("刷新");
		// Re-scans the ports and replaces the whole model. With no ports the box is left empty and
		// nothing is selected.
		btnRefresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String[] comList = getPcUartList();
				combCom.setModel(new DefaultComboBoxModel<String>(comList));
				if(comList.length>0) {
					combCom.setSelectedIndex(0);
				}
			}
		});
		btnRefresh.setBounds(332, 26, 92, 27);
		panelSerial.add(btnRefresh);
		
		combDatabits = new JComboBox<String>();
		combDatabits.setModel(new DefaultComboBoxModel<String>(new String[] {"8", "7", "6"}));
		combDatabits.setBounds(138, 100, 288, 24);
		panelSerial.add(combDatabits);
		
		JLabel lblStopbits = new JLabel("停止位：");
		lblStopbits.setBounds(16, 137, 108, 18);
		panelSerial.add(lblStopbits);
		
		combStopbits = new JComboBox<String>();
		combStopbits.setModel(new DefaultComboBoxModel<String>(new String[] {"1", "2"}));
		combStopbits.setBounds(138, 134, 288, 24);
		panelSerial.add(combStopbits);
		
		JLabel lblParity = new JLabel("校验位：");
		lblParity.setBounds(14, 171, 108, 18);
		panelSerial.add(lblParity);
		
		combParity = new JComboBox<String>();
		combParity.setModel(new DefaultComboBoxModel<String>(new String[] {"NONE", "ODD", "EVEN", "MARK"}));
		combParity.setBounds(136, 168, 290, 24);
		panelSerial.add(combParity);
		
		btnStart = new JButton("开始测试");
		btnStart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(btnStart.getText().equals("开始测试")) {
					// Locked while testing so the expected version cannot change between checks; a
					// port that fails to open starts no test and leaves it editable.
					txtCheckVer.setEnabled(false);
					doStart();
					// After doStart the button text tells whether the port opened. Only when it is
					// still the start label is the version field re-enabled.
					txtCheckVer.setEnabled(btnStart.getText().equals("开始测试"));
				} else {
					txtCheckVer.setEnabled(true);
					doStop();
				}
			}
		});
		btnStart.setBounds(14, 202, 410, 27);
		panelSerial.add(btnStart);
		
		JLabel lblBaudrate = new JLabel("波特率：");
		lblBaudrate.setBounds(14, 64, 108, 18);
		panelSerial.add(lblBaudrate);
		
		combBaudrate = new JComboBox<String>();
		combBaudrate.setModel(new DefaultComboBoxModel<String>(new String[] {"2400", "4800", "9600", "14400", "19200", "38400", "57600", "115200", "230400", "380400", "460800"}));
		// Index 7 picks the eighth entry, "115200", as the default rate.
		combBaudrate.setSelectedIndex(7);
		combBaudrate.setBounds(136, 61, 288, 24);
		panelSerial.add(combBaudrate);
		
		init();
		
	}
	
	/**
	 * The system property is set before any native call, because JNA reads "jna.encoding" to
	 * convert Java strings passed to native code, such as the label text.
	 */
	private void init() {
		System.setProperty("jna.encoding", "GBK");
		
		//Comm Select
		String[] comList = getPcUartList();
		if(comList!=null && comList.length>0){
			combCom.setModel(new DefaultComboBoxModel<String>(comList));
			combCom.setSelectedIndex(0); 
		}
		
		showWord();		
	}
	
	/**
	 * Always returns an array, never null. When no serial ports are found it returns an empty
	 * array, so callers can test the length directly.
	 */
	private String[] getPcUartList() {
		String[] uartList = null;
		ArrayList<CommPortIdentifier> comList = getAvailableSerialPorts();
        int len = comList.size();
        if(len!=0){
        	uartList = new String[len];
        	for (int i=0; i<len; i++) {
                CommPortIdentifier com = comList.get(i);
                uartList[i] = com.getName();
            }
        } else {
        	uartList = new String[0];
        }
        return uartList;
	}

	/**
	 * Enumerates every port the comm library reports and keeps only those of serial type; other
	 * types fall through the switch and are dropped.
	 */
	private ArrayList<CommPortIdentifier> getAvailableSerialPorts() {
        ArrayList<CommPortIdentifier> ports = new ArrayList<CommPortIdentifier>();
        Enumeration thePorts = CommPortIdentifier.getPortIdentifiers();
        while (thePorts.hasMoreElements()) {
            CommPortIdentifier com = (CommPortIdentifier) thePorts.nextElement();
            switch (com.getPortType()) {
                case CommPortIdentifier.PORT_SERIAL:
                    try {
                        ports.add(com);
                    } catch (Exception e) {
                        System.out.println("Failed to open port " +  com.getName()
                                + e);
                    }
            }
        }
        return ports;
	}
	
	/**
	 * If the port fails to open, the step, counters and button stay as they were, and only the
	 * status label is refreshed.
	 */
	private void doStart() {
		if(initUart()) {
			// NOMODULE is the first active step, so the new worker begins by getting the module
			// into command mode.
			step = STEP_NOMODULE;	
			stateok = true;
			
			txtReadPara.setText("");
			
			btnStart.setText("停止测试");
			
			startModuleRead();
		}
		
		showWord();
	}
	
	/**
	 * The running worker exits once it sees either the null worker or STEP_NOSTART. If it is
	 * blocked in a command wrapper, it leaves only after that command's callback releases the
	 * lock.
	 */
	private void doStop() {
		uartStop();
		worker = null;
		
		btnStart.setText("开始测试");
		step = STEP_NOSTART;
		showWord();
	}
	
	/**
	 * Copies the selected settings into both the device and the shared serial interface. It
	 * returns whatever connect reports; doStart uses that result to decide whether a test starts.
	 */
	private boolean initUart() {
		SerialItf serialItf = SerialItf.sharedInstance();
		String pcCOM = (String)combCom.getSelectedItem();
		// The combo entries are all numeric strings, so parseInt succeeds for any selection from
		// the fixed lists.
		int pcBaudrate = Integer.parseInt((String)combBaudrate.getSelectedItem()); 
    	int pcDatabits = Integer.parseInt((String)combDatabits.getSelectedItem());
    	int pcStopbits = Integer.parseInt((String)combStopbits.getSelectedItem());
    	String pcParity = (String)combParity.getSelectedItem();
		
		device.pcCOM=pcCOM;
		device.pcBaudrate=pcBaudrate;
		device.pcDatabits=pcDatabits;
		device.pcStopbits=pcStopbits;
		device.pcParity=pcParity;
		
		serialItf.set(pcCOM, pcBaudrate, pcDatabits, pcStopbits, pcParity);
		return serialItf.connect();
	}
	
	private void uartStop() {
		SerialItf serialItf = SerialItf.sharedInstance();
		serialItf.disconnect();
	}
	
	/**
	 * Called from the removal callback so that the next module starts with no MAC, parameter
	 * string or version. The removal and failure counters restart at zero and the error flags are
	 * cleared.
	 */
	private void resetDevice() {
		device.mac = null;
		device.cgsn_string = null;
		device.appVersion = null;
		removeCheck = 0;
		stateok = true;
		readerr = 0;
		dbErr = false;
	}
	
	/**
	 * Runs the whole test cycle on one timer thread, starting 100 ms after Start. Steps go
	 * NOMODULE, CHECKVER, READPARA, PRINTING, FINISHED, then back to NOMODULE once the module is
	 * removed. The loop exits when doStop sets the step to STEP_NOSTART or another start replaces
	 * the worker, and then the timer is cancelled.
	 */
	private void startModuleRead() {
		final Timer timer = new Timer();
		worker = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
            	// A failed module first goes through removal polling. resetDevice sets step to
            	// NOMODULE, which is the only way out of that branch. Until then each pass sleeps
            	// 500 ms and skips the step handling.
            	while(step > STEP_NOSTART && worker == timer) {
	            	if(!stateok) {
	            		moveCheck();
	            		if(step == STEP_NOMODULE) {
	            			readerr = 0;
	            			showWord();
	            		} else {
		            		EUtil.sleep(500);
		            		showWord();
		            		continue;
	            		}
	            	}
	            	
	                if(step==STEP_NOMODULE) { // 未连接到模块 
	                	getInCmd();
	                	// Leaving NOMODULE means the module answered. Stale MAC and parameter text
	                	// from the previous module is cleared here.
	                	if(step != STEP_NOMODULE) {
	                		readerr = 0;
	                		
	                		txtMac.setText("");
	                		txtReadPara.setText("");
	                	}
	                	showWord();
	                	
	                } else if(step==STEP_CHECKVER) { // 检查版本号
	                	// After a version mismatch stateok is false. The command is not resent;
	                	// the next pass goes through the removal check instead.
	                	if(stateok) {
	                		checkVersion();
	                	}
	                	if(step != STEP_CHECKVER) {
	                		readerr = 0;
	                	}
	                	showWord();
	                }
	                else if(step==STEP_READPARA) { // 连接到模块，读取参数      
	                	// The MAC is read only once per module: it stays set across parameter
	                	// retries until resetDevice clears it.
	                	if(device.mac==null || device.mac.equals("")) {
	                		readMac();
	                		if(device.mac==null || device.mac.equals("")) {
		                		readerr++;
		                		// readerr counts consecutive failures. The first three just retry;
		                		// the fourth (readerr becomes 4) marks the module failed.
		                		if(readerr>3) {
		                			stateok = false;
		                		}
		                		// Skips the status refresh and the busy wait, so a failed MAC read
		                		// retries right away.
		                		continue;
		                	} 
	                		txtMac.setText(device.mac);
	                		readerr = 0;
	                	}
	                	readPara();
	                	// readPara's callback sets STEP_PRINTING only on success with a parameter
	                	// string that has no "error" in it. Any other outcome counts as one
	                	// failure.
	                	if(step != STEP_PRINTING) {
		                	readerr++;
		                	if(readerr>3) {
		                		stateok = false;
		                	}
	                	} else {
	                		readerr = 0;
	                		stateok = true;
	                		
	                		txtReadPara.setText(device.cgsn_string);
	                	}
	                	showWord();
	                } else if(step==STEP_PRINTING) { // 读取参数，打印标签	  
	                	dbErr = false;
	                	// A false return from the database call does not stop printing; it only
	                	// switches the status text to the duplicate-data message.
	                	if(!DBPara.addUpdate(device.mac, device.cgsn_string)) {
	                		dbErr = true;
	                	}
	                	
	                	// doPrint only queues the printing on the event thread, so the step moves
	                	// to FINISHED without waiting for the labels to come out.
	                	doPrint();
	                	step = STEP_FINISHED;  
	                	showWord();
	                } else if(step==STEP_FINISHED) { // 打印完成，等待更换模块
		                	// Stays in FINISHED until moveCheck sees removal three times in a row,
		                	// with a 500 ms pause between polls.
		                	moveCheck();
		                	if(step != STEP_FINISHED) {
		                		showWord();
		                	}
		                	EUtil.sleep(500);
		            }
	                
	                // When the device reports it is still receiving, the loop waits a second
	                // before the next command so that replies do not overlap.
	                if(device.isBusy()) EUtil.sleep(1000); // 等待数据接收
            	} 
            	// Runs once the loop ends for either exit reason. It releases the timer thread
            	// that was created for this run only.
            	timer.cancel();
            	timer.purge();
            }
        }, 100);
	}
	
	private static final String WORD_STEP0 = "<html><font color=\"orange\" size=6>测试未开始</font></html>";
	private static final String WORD_STEP1 = "<html><font color=\"orange\" size=6>请连接模块...</font></html>";
	private static final String WORD_STEP2_OK = "<html><font color=\"orange\" size=6>正在读取参数...</font></html>"; // orange
	private static final String WORD_STEP2_FAIL = "<html><font color=\"red\" size=6>读取参数错误,请检查模块...</font></html>"; // red
	private static final String WORD_STEP3_OK = "<html><font color=\"green\" size=6>开始打印, 请贴标签后更换模块</font></html>"; // green
	private static final String WORD_STEP3_DBERR = "<html><font color=\"orange\" size=6>开始打印, 标签数据库有重复</font></html>"; // orange
	
	private static final String WORD_CHECKVER = "<html><font color=\"orange\" size=6>正在检查版本号...</font></html>";
	/**
	 * %Ver% is replaced by showWord with the version actually read, or with nothing when none was
	 * read.
	 */
	private static final String WORD_CHECKVER_ERR = "<html><font color=\"red\" size=5>检查版本号失败!%Ver%</font></html>";

	/**
	 * Removal needs three consecutive true callbacks. Example: true, true, false leaves
	 * removeCheck at 0; true, true, true reaches 3, which exceeds 2, and triggers the reset.
	 */
	private void moveCheck() {
		device.cmdMoveCheck(new DevCmdCB() {
			public void cb(boolean state) {
				if(state) {
					removeCheck++;
					if(removeCheck>2) {
						System.out.println("Module removed!");
						step = STEP_NOMODULE;
						resetDevice();
					}
				} else {
					removeCheck=0;
				}
				// The release must come after the state changes, so the worker sees the new step
				// once its acquire returns.
				mSignal.release();
			}
        });
		mSignal.acquire();
	}
	
	private void getInCmd() {
		// If the device is already in command mode, no command is sent and the step advances at
		// once without touching the lock.
		if(device.isIncmd()) { 
			step = STEP_CHECKVER;
		} else {
			device.cmdGetinCmd(new DevCmdCB() {
				public void cb(boolean state) {
					if(state) {
						System.out.println("GetinCmd OK!");
						// A failed callback leaves the step at NOMODULE, and the loop tries again
						// on its next pass.
						step=STEP_CHECKVER;
					} 
					mSignal.release();
				}
	        });
			mSignal.acquire();
		}
	}
	
	/**
	 * Consecutive-failure counter for the version, MAC and parameter reads. It is reset whenever a
	 * step succeeds or changes.
	 */
	int readerr = 0;

	private void readMac() {
		// The callback only logs. The worker detects success by checking device.mac after the
		// acquire returns.
		device.cmdReadMac(new DevCmdCB() {
			public void cb(boolean state) {
				if(state) {
					System.out.println("readMac OK!");
				} 
				mSignal.release();
			}
        });
		mSignal.acquire();
	}
	
	private JTextField txtCheckVer;
	/**
	 * The comparison with the expected version is exact and case-sensitive. Any difference from
	 * the field's text fails the module at once, while a missing version counts as a retryable
	 * failure. A failed command (state false) changes nothing, so the loop simply sends it again.
	 */
	private void checkVersion() {
		device.cmdAppVersion(new DevCmdCB() {
			public void cb(boolean state) {
				if(state) {
					// The field is read inside the callback, and the start handler keeps it
					// disabled during a test, so the value stays fixed for the whole test.
					String checkVer = txtCheckVer.getText();
		            
		            System.out.println("Read Version!");
	                if(device.appVersion!=null && device.appVersion.equals(checkVer)) {
	                	step = STEP_READPARA;
	                	readerr = 0;
	                } else if(device.appVersion!=null && !device.appVersion.equals(checkVer)) {
	                	stateok = false;
	                } else {
	                	readerr++;
		                if(readerr>3) {
		                	stateok = false;
		                }
	                }
				} 
				mSignal.release();
			}
        });
		mSignal.acquire();
	}
	
	private void readPara() {
		device.cmdReadCgsn(new DevCmdCB() {
			public void cb(boolean state) {
				if(state) {
		            System.out.println("ReadPara OK!");
		            if(device.cgsn_string.indexOf("error")<0)
		            	step=STEP_PRINTING;
				} 
				mSignal.release();
			}
        });
		mSignal.acquire();
	}
	
	/**
	 * Both labels are printed one after another on the event thread. Each print method opens and
	 * closes the printer port itself.
	 */
	private void doPrint() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				doPrintUnion_1(device.cgsn_string);
				doPrintUnion_2(device.cgsn_string);
			}
		});
	}
	
	/**
	 * Builds the first label in the printer's command language: header image, Code 128 barcode of
	 * the parameter string, the same string spaced out as text, and body images. The profile
	 * decides whether the middle block is a stored image or a QR code. The port is opened and
	 * closed within this one call.
	 */
	private void doPrintUnion_1(String code) {
		PrintProf prof = PrintProf.sharedInstance();

		TcsPrint.TscLibDll.INSTANCE.openport("TSC TTP-342M Pro");
		
		//设置标签尺寸，按照实际尺寸设置  
		TcsPrint.TscLibDll.INSTANCE.setup("60", "90", "5", "15", "0", "2", "0");
		TcsPrint.TscLibDll.INSTANCE.sendcommand("SET TEAR ON");
		//清除打印缓冲区  
		TcsPrint.TscLibDll.INSTANCE.clearbuffer();
		
		// Head 1
		String command = "PUTPCX "+pt(10)+","+pt(0)+",\"1-1.PCX\"";
		TcsPrint.TscLibDll.INSTANCE.sendcommand(command);
		
		// Barcode
		TcsPrint.TscLibDll.INSTANCE.barcode(""+pt(20), ""+pt(115), "128", "70", "0", "0", "5", "1", code);
		
		// CGSN
		TcsPrint.TscLibDll.INSTANCE.windowsfont(pt(20), pt(176), 40, 0, 2, 0, "Arial Unicode MS", spaceOut(code));
		
		// BODY 1
		command = "PUTPCX "+pt(10)+","+pt(211)+",\"1-3.PCX\"";
		TcsPrint.TscLibDll.INSTANCE.sendcommand(command);
		
		// BODY 2 1-4
		String qrCode = prof.getQRCode1(code);
		// The profile returns "PCX" (any case) to ask for the stored image; any other value is
		// itself encoded as the QR content.
		if(qrCode.equalsIgnoreCase("PCX")) {
			command = "PUTPCX "+pt(10)+","+pt(260)+",\"1-4.PCX\"";
		} else {
			command = "QRCODE "+pt(180)+","+pt(260)+",L,8,A,0,M2,S3,\""+qrCode+"\"";
		}
		TcsPrint.TscLibDll.INSTANCE.sendcommand(command);
		
		// BODY N
		command = "PUTPCX "+pt(10)+","+pt(493)+",\"1-5.PCX\"";
		TcsPrint.TscLibDll.INSTANCE.sendcommand(command);
		// BODY N
		command = "PUTPCX "+pt(10)+","+pt(582)+",\"1-6.PCX\"";
		TcsPrint.TscLibDll.INSTANCE.sendcommand(command);
		
		//打印1张标签	  
		TcsPrint.TscLibDll.INSTANCE.printlabel("1", "1");
		TcsPrint.TscLibDll.INSTANCE.closeport();

		
	}
	
	/**
	 * An alternative first-label layout with fixed model text and a QR code. For one customer id
	 * the QR holds a fixed address; for any other id it holds an address with the code as its id
	 * parameter.
	 */
	private void doPrint_1(String code) {
		PrintProf prof = PrintProf.sharedInstance();
		
		TcsPrint.TscLibDll.INSTANCE.openport("TSC TTP-342M Pro");
		
		//设置标签尺寸，按照实际尺寸设置  
		TcsPrint.TscLibDll.INSTANCE.setup("60", "90", "5", "15", "0", "2", "0");
		TcsPrint.TscLibDll.INSTANCE.sendcommand("SET TEAR ON");
		//清除打印缓冲区  
		TcsPrint.TscLibDll.INSTANCE.clearbuffer();
		
		// Logo
		String command = "PUTPCX "+pt(44)+","+pt(-10)+",\"1.PCX\"";
		TcsPrint.TscLibDll.INSTANCE.sendcommand(command);
		
		// Barcode
		TcsPrint.TscLibDll.INSTANCE.barcode(""+pt(20), ""+pt(115), "128", "70", "0", "0", "5", "1", code);
		TcsPrint.TscLibDll.INSTANCE.windowsfont(pt(20), pt(176), 40, 0, 2, 0, "Arial Unicode MS", spaceOut(code));
		
		// BODY 2
		TcsPrint.TscLibDll.INSTANCE.windowsfont(pt(205), pt(217), 50, 0, 2, 0, "Arial", "NES-1501");
		if(prof.customerId.equalsIgnoreCase("PUAO")) {
			command = "QRCODE "+pt(180)+","+pt(260)+",L,8,A,0,M2,S3,\"http://www.customer.example\"";
		} else {
			command = "QRCODE "+pt(180)+","+pt(260)+
					",L,8,A,0,M2,S3,\"http://monitor.example/monitor/do/wx?method=getdevinfo&id="+code+"\"";
		}
		TcsPrint.TscLibDll.INSTANCE.sendcommand(command);
		
		// BODY 1
		command = "PUTPCX "+pt(52)+","+pt(505)+",\"3.PCX\"";
		TcsPrint.TscLibDll.INSTANCE.sendcommand(command);
		
		command = "PUTPCX "+pt(52)+","+pt(585)+",\"4.PCX\"";
		TcsPrint.TscLibDll.INSTANCE.sendcommand(command);
		
		command = "PUTPCX "+pt(260)+","+pt(610)+",\"5.PCX\"";
		TcsPrint.TscLibDll.INSTANCE.sendcommand(command);
		
		command = "PUTPCX "+pt(62)+","+pt(780)+",\"6.PCX\"";
		TcsPrint.TscLibDll.INSTANCE.sendcommand(command);
		//打印1张标签	  
		TcsPrint.TscLibDll.INSTANCE.printlabel("1", "1");
		TcsPrint.TscLibDll.INSTANCE.closeport();
		
	}
	
	/**
	 * Puts three spaces after every character, trailing ones included. For example, "AB" becomes
	 * "A   B   ", and an empty code gives an empty string.
	 */
	private String spaceOut(String code) {
		int len = code.length();
		String ret = "";
		for(int i=0; i<len; i++) {
			ret+=code.charAt(i) + "   ";
		}
		return ret;
	}
	
	/**
	 * Builds the second label the same way: barcode and spaced text nearer the top, a body image,
	 * a QR-or-image block chosen by the profile's second QR value, and a footer image.
	 */
	private void doPrintUnion_2(String code) {
		PrintProf prof = PrintProf.sharedInstance();
		String command = "";
		TcsPrint.TscLibDll.INSTANCE.openport("TSC TTP-342M Pro");
		//设置标签尺寸，按照实际尺寸设置  
		TcsPrint.TscLibDll.INSTANCE.setup("60", "90", "5", "15", "0", "2", "0");
		TcsPrint.TscLibDll.INSTANCE.sendcommand("SET TEAR ON");
		//清除打印缓冲区  
		TcsPrint.TscLibDll.INSTANCE.clearbuffer();
		
		//合并 2
		// Barcode
		TcsPrint.TscLibDll.INSTANCE.barcode(""+pt(20), ""+pt(60), "128", "70", "0", "0", "5", "1", code);
		
		// CGSN
		TcsPrint.TscLibDll.INSTANCE.windowsfont(pt(20), pt(130), 40, 0, 2, 0, "Arial Unicode MS", spaceOut(code));
		
		// BODY 1
		command = "PUTPCX "+pt(10)+","+pt(140)+",\"2-2.PCX\"";
		TcsPrint.TscLibDll.INSTANCE.sendcommand(command);
		
		
		// BODY 2 2-3
		String qrCode = prof.getQRCode2(code);
		// Same rule as the first label: "PCX" selects the stored image, and anything else becomes
		// the QR content, drawn at a larger module size (12) than on the first label.
		if(qrCode.equalsIgnoreCase("PCX")) {
			command = "PUTPCX "+pt(10)+","+pt(302)+",\"2-3.PCX\"";
		} else {
			command = "QRCODE "+pt(115)+","+pt(330)+",L,12,A,0,M2,S3,\""+qrCode+"\"";
		}
		TcsPrint.TscLibDll.INSTANCE.sendcommand(command);
		
		// 落款 4
		command = "PUTPCX "+pt(10)+","+pt(630)+",\"2-4.PCX\"";
		TcsPrint.TscLibDll.INSTANCE.sendcommand(command);
		//打印1张标签	  
		TcsPrint.TscLibDll.INSTANCE.printlabel("1", "1");
		TcsPrint.TscLibDll.INSTANCE.closeport();
	}
	
	/**
	 * An alternative second-label layout with fixed heading text, a customer-dependent QR content,
	 * and footer text lines that are printed only for the listed customer ids.
	 */
	private void doPrint_2(String code) {
		PrintProf prof = PrintProf.sharedInstance();
		
		TcsPrint.TscLibDll.INSTANCE.openport("TSC TTP-342M Pro");
		
		//设置标签尺寸，按照实际尺寸设置  
		TcsPrint.TscLibDll.INSTANCE.setup("60", "90", "5", "15", "0", "2", "0");
		TcsPrint.TscLibDll.INSTANCE.sendcommand("SET TEAR ON");
		//清除打印缓冲区  
		TcsPrint.TscLibDll.INSTANCE.clearbuffer();
		
		//合并 2
		// Barcode
		TcsPrint.TscLibDll.INSTANCE.barcode(""+pt(20), ""+pt(60), "128", "70", "0", "0", "5", "1", code);
		// CGSN
		TcsPrint.TscLibDll.INSTANCE.windowsfont(pt(20), pt(130), 40, 0, 2, 0, "Arial Unicode MS", spaceOut(code));
		
		// BODY 2
		TcsPrint.TscLibDll.INSTANCE.windowsfont(pt(60), pt(200), 50, 0, 2, 0, "Arial", "北京市农村地区冬季取暖设备");
		TcsPrint.TscLibDll.INSTANCE.windowsfont(pt(140), pt(260), 50, 0, 2, 0, "Arial", "运行监控服务平台");
		String command = "";
		if(prof.customerId.equalsIgnoreCase("PUAO")) {
			command = "QRCODE "+pt(115)+","+pt(330)+",L,12,A,0,M2,S3,\"http://www.customer.example\"";
		} else {
			command = "QRCODE "+pt(115)+","+pt(330)+
					",L,12,A,0,M2,S3,\"http://monitor.example/monitor/do/wx?method=getdevinfo&id="+code+"\"";
		}
		TcsPrint.TscLibDll.INSTANCE.sendcommand(command);
		
		// 落款
		if(prof.customerId.equalsIgnoreCase("CJSJ")) {
			TcsPrint.TscLibDll.INSTANCE.windowsfont(pt(240), pt(700), 35, 0, 2, 0, "Arial", "示例甲科技有限公司"); 
			TcsPrint.TscLibDll.INSTANCE.windowsfont(pt(240), pt(745), 35, 0, 2, 0, "Arial", "联系电话: 010-12345678");
			TcsPrint.TscLibDll.INSTANCE.windowsfont(pt(240), pt(790), 35, 0, 2, 0, "Arial", "服务热线: 4000000000");
		} else if(prof.customerId.equalsIgnoreCase("XGJC")||prof.customerId.equalsIgnoreCase("PUAO")) {
			TcsPrint.TscLibDll.INSTANCE.windowsfont(pt(240), pt(700), 35, 0, 2, 0, "Arial", "示例乙科技有限公司"); 
			TcsPrint.TscLibDll.INSTANCE.windowsfont(pt(240), pt(745), 35, 0, 2, 0, "Arial", "联系电话: 13800000000");
		}			
		
		//打印一张标签
		TcsPrint.TscLibDll.INSTANCE.printlabel("1", "1");
		TcsPrint.TscLibDll.INSTANCE.closeport();
	}
	
	/**
	 * Scales every layout coordinate by 1.2 using integer arithmetic, which truncates toward zero.
	 * For example, pt(115) = 1380/10 = 138, pt(176) = 211, and pt(-10) = -12.
	 */
	private int pt(int pos) {
		return pos*12/10;
	}
	
	/**
	 * Maps the step and stateok to one status text. The check and read steps have separate ok and
	 * failed texts, while PRINTING and FINISHED share one text that depends only on dbErr.
	 */
	private void showWord() {
		if(step==STEP_NOSTART) {
			lblShowState.setText(WORD_STEP0);
		} else if(step==STEP_NOMODULE) {
			lblShowState.setText(WORD_STEP1);
		} else if(step==STEP_CHECKVER && stateok) {
			lblShowState.setText(WORD_CHECKVER);
		} else if(step==STEP_CHECKVER && !stateok) {
			String word = WORD_CHECKVER_ERR.replace("%Ver%", device.appVersion != null ? device.appVersion : "");
			lblShowState.setText(word);
		} else if(step==STEP_READPARA && stateok) {
			lblShowState.setText(WORD_STEP2_OK);
		} else if(step==STEP_READPARA && !stateok) {
			lblShowState.setText(WORD_STEP2_FAIL);
		} else if(step==STEP_PRINTING||step==STEP_FINISHED) {
			if(!dbErr)
				lblShowState.setText(WORD_STEP3_OK);
			else
				lblShowState.setText(WORD_STEP3_DBERR);
		}
	}
	
	/**
	 * Consecutive positive removal checks. moveCheck resets it to 0 on any negative answer, and
	 * resetDevice resets it after a removal.
	 */
	int removeCheck = 0;
	private JTextField txtMac;
}
