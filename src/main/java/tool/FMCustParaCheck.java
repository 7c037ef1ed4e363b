/*
 * Runs a Swing station that checks modules over a serial link against two scanned codes. The start
 * button connects the shared SerialItf with the chosen port settings and launches a Timer worker.
 * The worker and the two scan fields' key listeners move the shared checkStep from 0 to 4. The
 * worker puts the module into command mode (0 to 1) and reads its parameter (1 to 2). Each scan
 * field then compares its input with the code PrintProf derives from that parameter (2 to 3, 3 to
 * 4). At step 4 the worker polls until the module stops answering, then starts over; each device
 * command answers through a callback that calls mSignal.release, while the worker calls
 * mSignal.acquire after sending it.
 */
package tool;

import gnu.io.CommPortIdentifier;

import iot.DevCmdCB;
import iot.Device;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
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
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import serial.SerialItf;

import util.EUtil;

public class FMCustParaCheck extends JFrame {

	private static final long serialVersionUID = 1L;
	
	private static final String WORD_STEP0 = "<html><font color=\"green\">请连接模块...</font></html>";
	private static final String WORD_STEP1_OK = "<html><font color=\"orange\">正在读取参数...</font></html>";
	private static final String WORD_STEP1_FAIL = "<html><font color=\"red\">读取参数错误,请检查模块...</font></html>";
	private static final String WORD_STEP2_OK = "<html><font color=\"orange\">请扫描二维码——1...</font></html>";
	private static final String WORD_STEP2_FAIL = "<html><font color=\"red\">二维码错误!! 请扫描二维码——1...</font></html>";
	private static final String WORD_STEP3_OK = "<html><font color=\"orange\">请扫描二维码——2...</font></html>";
	private static final String WORD_STEP3_FAIL = "<html><font color=\"red\">二维码错误!! 请扫描二维码——2...</font></html>";
	private static final String WORD_STEP4 = "<html><font color=\"green\">成功!! 请更换模块...</font></html>";
	
	private JPanel contentPane;
	private JTextField txtReadPara;
	private JTextField txtChckPara1;
	private JTextField txtChckPara2;
	private JLabel lblShowState;	
	/**
	 * Volatile because both the worker thread and the key listeners on the event thread write it.
	 */
	private volatile int checkStep = 0; 	// 0-等待连接 1-读取参数 2-扫描二维码1 3-扫描二维码2 4-完成

	/**
	 * Chooses between the OK and the failure wording that showWord shows for the current step.
	 */
	private boolean stateok = true;
	
	private JPanel panel;
	private JPanel panel_1;
	private JLabel label_4;
	private JLabel label_5;
	private JComboBox<String> combCom;
	private JComboBox<String> combDatabits;
	private JComboBox<String> combStopbits;
	private JComboBox<String> combParity;
	private JButton btnStart;

	/**
	 * The worker loop runs only while this is true; doStop clears it.
	 */
	private volatile boolean started = false;
	// The timer of the running worker; a worker whose timer is no longer this one ends.
	private volatile Timer worker;
	/**
	 * Last answer from the move-check callback, read by the worker after its acquire returns.
	 */
	private boolean removed = false;
	private JLabel label_6;
	private JComboBox<String> combBaudrate;
	
	/**
	 * Holds the port settings copied in initUart, the module's command-mode state and the last
	 * read value in cgsn_string.
	 */
	private Device device = new Device();
	/**
	 * Static, so main and every device command share the same lock.
	 */
	private static SpringLock mSignal = SpringLock.getLock(-1);

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		mSignal.acquire();
		
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					FMCustParaCheck frame = new FMCustParaCheck();
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Maps checkStep and stateok to a status text. A step outside 0 to 4, or step 4 with stateok
	 * false, leaves the label as it was.
	 */
	private void showWord() {
		if(checkStep == 0)
			lblShowState.setText(WORD_STEP0);
		else if(checkStep == 1 && stateok)
			lblShowState.setText(WORD_STEP1_OK);
		else if(checkStep == 1 && !stateok)
			lblShowState.setText(WORD_STEP1_FAIL);
		else if(checkStep == 2 && stateok)
			lblShowState.setText(WORD_STEP2_OK);
		else if(checkStep == 2 && !stateok)
			lblShowState.setText(WORD_STEP2_FAIL);
		else if(checkStep == 3 && stateok)
			lblShowState.setText(WORD_STEP3_OK);
		else if(checkStep == 3 && !stateok)
			lblShowState.setText(WORD_STEP3_FAIL);
		else if(checkStep == 4 && stateok)
			lblShowState.setText(WORD_STEP4);
	}
	
	/**
	 * Create the frame.
	 */
	public FMCustParaCheck() {
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 467, 548);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(null);
		
		panel = new JPanel();
		panel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "\u6D4B\u8BD5", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel.setBounds(0, 0, 449, 242);
		contentPane.add(panel);
		panel.setLayout(null);
		
		// The placeholder text is replaced when init calls showWord.
		lblShowState = new JLabel("New label");
		lblShowState.setBounds(14, 28, 412, 35);
		panel.add(lblShowState);
		lblShowState.setFont(new Font("宋体", Font.PLAIN, 24));
		
		JLabel label = new JLabel("模块参数读取：");
		label.setBounds(14, 84, 108, 18);
		panel.add(label);
		
		txtReadPara = new JTextField();
		txtReadPara.setFont(new Font("宋体", Font.PLAIN, 22));
		txtReadPara.setBounds(136, 76, 290, 35);
		panel.add(txtReadPara);
		// Read-only because the worker fills it from the device, and doCheck takes the parameter
		// from this field.
		txtReadPara.setEditable(false);
		txtReadPara.setColumns(10);
		
		txtChckPara1 = new JTextField();
		txtChckPara1.setFont(new Font("宋体", Font.PLAIN, 22));
		txtChckPara1.setBounds(136, 133, 290, 35);
		panel.add(txtChckPara1);
		txtChckPara1.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				// Enter submits the field. Outside step 2 the text is just cleared, so a scan made
				// too early or too late is discarded.
				if(e.getKeyChar() == '\n') {
					if(checkStep == 2) {
						String txt = txtChckPara1.getText();
						System.out.println("Para1 input:" + txt);
						// On a match the flow moves to step 3 and focus goes to the second field.
						// On a mismatch it stays at step 2, clears the field and shows the error
						// wording.
						if(doCheck(1)) {
							checkStep = 3;
							stateok = true;
							txtChckPara2.grabFocus();
						} else {
							stateok = false;
							txtChckPara1.setText("");
							txtChckPara1.grabFocus();
						}
						showWord();
					} else {
						txtChckPara1.setText("");
					}
				}
			}
		});
		txtChckPara1.setColumns(10);
		
		JLabel label_1 = new JLabel("扫描数据1：");
		label_1.setBounds(14, 141, 108, 18);
		panel.add(label_1);
		
		JLabel label_2 = new JLabel("扫描数据2：");
		label_2.setBounds(14, 199, 108, 18);
		panel.add(label_2);
		
		txtChckPara2 = new JTextField();
		txtChckPara2.setFont(new Font("宋体", Font.PLAIN, 22));
		txtChckPara2.setBounds(136, 189, 290, 39);
		panel.add(txtChckPara2);
		txtChckPara2.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				if(e.getKeyChar() == '\n') {
					if(checkStep == 3) {
						String txt = txtChckPara2.getText();
						System.out.println("Para2 input:" + txt);
						// A match sets step 4, which the worker then handles. Focus returns to the
						// first field, ready for the next module.
						if(doCheck(2)) {
							checkStep = 4;
							stateok = true;
							txtChckPara1.grabFocus();
						} else {
							stateok = false;
							txtChckPara2.setText("");
							txtChckPara2.grabFocus();
						}
						showWord();
					} else {
						txtChckPara2.setText("");
					}
				}
			}
		});
		txtChckPara2.setColumns(10);
		
		panel_1 = new JPanel();
		panel_1.setLayout(null);
		panel_1.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "\u4E32\u53E3", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panel_1.setBounds(0, 252, 449, 242);
		contentPane.add(panel_1);
		
		label_4 = new JLabel("串口：");
		label_4.setBounds(14, 30, 66, 18);
		panel_1.add(label_4);
		
		label_5 = new JLabel("数据位：");
		label_5.setBounds(16, 103, 108, 18);
		panel_1.add(label_5);
		
		combCom = new JComboBox<String>();
		combCom.setBounds(134, 27, 184, 24);
		panel_1.add(combCom);
		
		JButton btnRefresh = new JButton("刷新");
		btnRefresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Re-enumerates the ports. With none found the empty model leaves nothing
				// selected.
				String[] comList = getPcUartList();
				combCom.setModel(new DefaultComboBoxModel<String>(comList));
				if(comList.length > 0) {
					combCom.setSelectedIndex(0);
				}
			}
		});
		btnRefresh.setBounds(332, 26, 92, 27);
		panel_1.add(btnRefresh);
		
		combDatabits = new JComboBox<String>();
		combDatabits.setModel(new DefaultComboBoxModel<String>(new String[] {"8", "7", "6"}));
		combDatabits.setBounds(138, 100, 288, 24);
		panel_1.add(combDatabits);
		
		JLabel label_3 = new JLabel("停止位：");
		label_3.setBounds(16, 137, 108, 18);
		panel_1.add(label_3);
		
		combStopbits = new JComboBox<String>();
		combStopbits.setModel(new DefaultComboBoxModel<String>(new String[] {"1", "2"}));
		combStopbits.setBounds(138, 134, 288, 24);
		panel_1.add(combStopbits);
		
		JLabel label_7 = new JLabel("校验位：");
		label_7.setBounds(14, 171, 108, 18);
		panel_1.add(label_7);
		
		combParity = new JComboBox<String>();
		combParity.setModel(new DefaultComboBoxModel<String>(new String[] {"NONE", "ODD", "EVEN", "MARK"}));
		combParity.setBounds(136, 168, 290, 24);
		panel_1.add(combParity);
		
		btnStart = new JButton("开始测试");
		btnStart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// 开始、停止
				if(btnStart.getText().equals("开始测试")) {
					doStart();
				}else{
					doStop();
				}
			}
		});
		btnStart.setBounds(14, 202, 410, 27);
		panel_1.add(btnStart);
		
		label_6 = new JLabel("波特率：");
		label_6.setBounds(14, 64, 108, 18);
		panel_1.add(label_6);
		
		combBaudrate = new JComboBox<String>();
		combBaudrate.setModel(new DefaultComboBoxModel<String>(new String[] {"2400", "4800", "9600", "14400", "19200", "38400", "57600", "115200", "230400", "380400", "460800"}));
		// Index 7 selects "115200": 2400, 4800, 9600, 14400, 19200, 38400 and 57600 are indexes 0
		// to 6.
		combBaudrate.setSelectedIndex(7);
		combBaudrate.setBounds(136, 61, 288, 24);
		panel_1.add(combBaudrate);
		
		init();
		
	}

	private void init() {
		String[] comList = getPcUartList();
		combCom.setModel(new DefaultComboBoxModel<String>(comList));
		if(comList.length > 0) {
			combCom.setSelectedIndex(0);
		}
		showWord();
	}

	/**
	 * Compares one scanned field with the code PrintProf computes from the text in txtReadPara.
	 * For no == 1 it checks field 1 against getQRCode1; for any other value it checks field 2
	 * against getQRCode2. String.equals returns false when the expected code is null.
	 */
	private boolean doCheck(int no) {
		System.out.println("Checking ...");
		String read = txtReadPara.getText();
		String para1 = txtChckPara1.getText();
		String para2 = txtChckPara2.getText();
		System.out.println("read para:" + read +  "," + "para1:" + para1 + "," + "para2:" + para2);
		
		PrintProf prof = PrintProf.sharedInstance();
		return no == 1 ? para1.equals(prof.getQRCode1(read)) : para2.equals(prof.getQRCode2(read));
	}
	
	/**
	 * Returns port names in enumeration order, or an empty array rather than null when there are
	 * none.
	 */
	private String[] getPcUartList() {
		String[] uartList = null;
		int i = 0;
		ArrayList<CommPortIdentifier> comList = getAvailableSerialPorts();
		int len = comList.size();
		if(len != 0) {
			uartList = new String[len];
			for(i = 0; i < len; i++) {
				CommPortIdentifier tmp = comList.get(i);
				uartList[i] = tmp.getName();
			}
		} else {
			uartList = new String[0];
		}
		return uartList;
	}

	/**
	 * getPortIdentifiers returns a raw Enumeration, hence the unchecked cast. Only PORT_SERIAL
	 * entries are kept, and other port types match no case. No port is opened here.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<CommPortIdentifier> getAvailableSerialPorts() {
		ArrayList<CommPortIdentifier> availablePorts = new ArrayList<>();
		Enumeration<CommPortIdentifier> thePorts = CommPortIdentifier.getPortIdentifiers();
		while (thePorts.hasMoreElements()) {
			CommPortIdentifier com = thePorts.nextElement();
			switch (com.getPortType()) {
			case CommPortIdentifier.PORT_SERIAL:
				try {
					availablePorts.add(com);
				} catch (Exception e) {
					System.out.println("Failed to open port " + com.getName() + e);
				}
			}
		}
		return availablePorts;
	}

	/**
	 * Only a successful connect resets the step, stateok and fields, flips the button to stop and
	 * launches the worker. On failure the button stays unchanged and the label repeats the current
	 * step's wording.
	 */
	private void doStart() {
		if(initUart()) {
			checkStep = 0;
			stateok = true;
			txtReadPara.setText("");
			txtChckPara1.setText("");
			txtChckPara2.setText("");
			btnStart.setText("停止测试");	
			started = true;
			startModuleRead();
		} 
		showWord();
	}

	/**
	 * Clearing started ends the worker loop at its next check. checkStep is not reset, so the
	 * label keeps the last step's wording until the next start.
	 */
	private void doStop() {
		uartStop();
		btnStart.setText("开始测试");
		started = false;
		showWord();
	}

	/**
	 * Every baud, data-bit and stop-bit list item is an integer string, so parseInt always
	 * succeeds. The settings go both to device and to SerialItf, and the result is whether connect
	 * succeeded.
	 */
	private boolean initUart() {
		SerialItf serialItf = SerialItf.sharedInstance();
		String pcCOM;
		int pcBaudrate;
		int pcDatabits;
		int pcStopbits;
		String pcParity;
		pcCOM = (String) combCom.getSelectedItem();
		pcBaudrate = Integer.parseInt((String)combBaudrate.getSelectedItem());
		pcDatabits = Integer.parseInt((String)combDatabits.getSelectedItem());
		pcStopbits = Integer.parseInt((String)combStopbits.getSelectedItem());
		pcParity = (String)combParity.getSelectedItem();

		device.pcCOM = pcCOM;
		device.pcBaudrate = pcBaudrate;
		device.pcDatabits = pcDatabits;
		device.pcStopbits = pcStopbits;
		device.pcParity = pcParity;

		serialItf.set(pcCOM,pcBaudrate,pcDatabits,pcStopbits,pcParity);

		return serialItf.connect();
	}

	private void uartStop() {
		SerialItf serialItf = SerialItf.sharedInstance();
		serialItf.disconnect();
	}

	private void startModuleRead() {
		/*
		 * 要点：
		 *   + 进入INCMD模式
		 *   + 读取参数
		 *   + 校验二维码
		 */
		Timer timer = new Timer();
		// Set before scheduling so the new worker's loop sees itself as current, and any earlier
		// worker sees it is replaced.
		worker = timer;
		// The worker starts after 100 ms and keeps running until doStop clears started or another
		// start replaces it; the timer is cancelled only after the loop exits.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Steps 0 and 4 both try to enter command mode; step 4 only once the checked module
				// no longer answers, so a finished check restarts with the next module. Steps 2 and
				// 3 do no device work here, because the scanner key listeners drive them.
				while(started && worker == timer) {
					if(checkStep == 0 || (checkStep == 4 && moveCheck())) {
						getInCmd();
						showWord();
					} else if(checkStep == 1){
						// readPara leaves checkStep at 1 on failure. The read-error wording is
						// then shown, and the next pass of the loop tries again.
						readPara();
						if(checkStep != 2) {
							stateok = false;
						} else {
							stateok = true;
							// This field is where doCheck later takes the parameter from, so both
							// scans are compared against this value.
							txtReadPara.setText(device.cgsn_string);
							txtChckPara1.setText("");
							txtChckPara2.setText("");
							txtChckPara1.grabFocus();
						}
						showWord();
					}
					// Waits one second only while the device reports busy; otherwise the loop goes
					// straight to its next pass.
					if(device.isBusy()) {
						EUtil.sleep(1 * 1000);
					}
				}
				// Runs after doStop or a new start, so each start creates a fresh Timer thread.
				timer.cancel();
				timer.purge();
			}
		}, 100);
	}
	
	/**
	 * If the module is already in command mode, the step advances without a command. Otherwise the
	 * worker sends the command and waits for its callback. A failed answer leaves checkStep
	 * unchanged, so the loop retries. Reached from step 4, success jumps straight to step 1.
	 */
	private void getInCmd() {
		if(device.isIncmd()) {
			checkStep = 1;
		} else {
			device.cmdGetinCmd(new DevCmdCB() {
				@Override
				public void cb(boolean state) {
					if(state){
						System.out.println("GetinCmd OK!");
						checkStep = 1;
					}
					mSignal.release();
				}
			});
			mSignal.acquire();
		}
	}

	/**
	 * True once the module no longer answers, which also clears the device's command mode.
	 */
	private boolean moveCheck() {
		device.cmdMoveCheck(new DevCmdCB() {
			@Override
			public void cb(boolean state) {
				// Written on the callback's thread and read by moveCheck once the acquire returns.
				removed = state;
				mSignal.release();
			}
		});
		mSignal.acquire();
		return removed;
	}

	/**
	 * Advances to step 2 only when the command succeeds and cgsn_string does not contain "error".
	 * Otherwise checkStep is left alone and the caller marks the read as failed.
	 */
	private void readPara() {
		device.cmdReadCgsn(new DevCmdCB(){
			@Override
			public void cb(boolean state) {
				if(state) {
					System.out.println("ReadPara OK!");
					if(device.cgsn_string.indexOf("error") < 0){
						checkStep = 2;
						txtChckPara1.grabFocus();
					}
				}
				mSignal.release();
			}
		});
		mSignal.acquire();
	}
	
}
