/*
 * Builds the Swing window that configures a serial-attached device. The left column chooses and
 * opens a PC serial port. The right panels show and edit the device's UART settings, three socket
 * slots (A, B and C), SIM and network status and a Modbus switch. One Device instance is the
 * shared model: read actions put the device into command mode with cmdGetinCmd, fill the model and
 * then copy it into the widgets. Writes go the other way through chains of DevCmdCB callbacks,
 * where each step starts only after the previous one succeeded and rolls its own model fields back
 * on failure. Auto-detection sweeps port settings on a Timer thread until the device answers.
 */
package ui;

import gnu.io.CommPortIdentifier;

import iot.DevCmdCB;
import iot.DevSocket;
import iot.Device;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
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
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.FontUIResource;

import serial.SerialItf;

import util.ELog;
import util.EUtil;

/**
 * The window is also the controller. Widget values are read when commands are built and
 * overwritten when device data arrives, so each combo's item strings must match the strings Device
 * stores (for example "None"/"TCP"/"UDP" and "LONG"/"SHORT"). A non-editable JComboBox ignores
 * setSelectedItem for a value that is not in its list.
 */
public class MainFrame extends JFrame {

	private static final long serialVersionUID = 1L;
	/**
	 * This panel uses a null layout, so every child below is placed by absolute setBounds
	 * coordinates.
	 */
	private final JPanel contentPanel = new JPanel();
	private JTextField txtSockaAddress;
	private JTextField txtSockaPort;
	private JTextField txtSockbAddress;
	private JTextField txtSockbPort;
	private JTextField txtSockcAddress;
	private JTextField txtSockcPort;
	private JTextField txtCimi;
	private JTextField txtCcid;
	private JTextField txtState;
	private JTextField txtRsi;
	private JTextField txtWanIp;
	/**
	 * Device-side combos. Each Sock*Protocol combo controls whether the matching address field,
	 * port field, mode combo and state panel are usable.
	 */
	private JComboBox<String> combPcUartDevice, combUartBaud, combUartDatabits, combUartParity, combUartStopbits, combSockaProtocol, 
	combSockbProtocol,combSockcProtocol,combSockaMode,combSockbMode,combSockcMode,combModbus;
	/**
	 * PC-side serial settings. The open button reads them into device.pc* fields, and a successful
	 * auto-check writes them back.
	 */
	private JComboBox<String> combPcUartBaud, combPcUartDatabits, combPcUartStopbits, combPcUartParity;
	/**
	 * Apart from btnPcUartOpen and btnAutoCheck, these buttons are switched on and off together by
	 * updateButtons.
	 */
	private JButton btnPcUartOpen, btnReadDevice,btnDevClear,btnRestart,btnReload,btnRefresh,btnSetConfig,btnDetail,btnAutoCheck;
	/**
	 * State panels hold the TCP link label and its refresh button. They are visible only while the
	 * slot's protocol is TCP.
	 */
	private JPanel panelSockaState, panelSockbState, panelSockcState;
	private JLabel lblSockaState, lblSockbState, lblSockcState;
	private JTextArea txtLog;
	private JButton btnEntm;
	private JLabel lblAppVersion;
	
	/**
	 * The single model behind every read, write and dialog in this window. Device commands fill
	 * it, and the set methods change it before sending.
	 */
	private Device device = new Device();
	
	public static void main(String[] args) {
		// Centers the window on a rectangle the size of the whole screen, anchored at 0,0.
		new MainFrame(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize())).setVisible(true);
	}
	/**
	 * Create the frame.
	 */
	public MainFrame(final Rectangle parent) {
		// The icon path is EUtil.getWorkHome() followed by /res/iot_title.png.
		setIconImage(Toolkit.getDefaultToolkit().getImage(EUtil.getWorkHome() + "/res/iot_title.png"));
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setTitle("IOT串口工具 V2.2b");
		// The 1013x751 size set here is kept. updateBounds only moves the frame so it is centered
		// on parent.
		setBounds(100, 100, 1013, 751);
		
		updateBounds(parent);
		
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Absolute positioning for the whole content area.
		contentPanel.setLayout(null);
		// Rewrites the UIManager font defaults. Components read these when their UI is installed,
		// so every widget created after this line gets the new font.
		InitGlobalFont(new Font("微软雅黑", Font.PLAIN, 12));
		
		JPanel panel = new JPanel();
		// Left panel holding the PC-side port settings, with absolute layout.
		panel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "\u8BA1\u7B97\u673A\u4E32\u53E3\u53C2\u6570", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel.setBounds(14, 13, 255, 350);
		contentPanel.add(panel);
		panel.setLayout(null);
		
		JLabel label = new JLabel("串口号：");
		label.setBounds(14, 35, 72, 18);
		panel.add(label);
		
		combPcUartDevice = new JComboBox<String>();
		combPcUartDevice.setBounds(93, 32, 82, 24);
		panel.add(combPcUartDevice);
		
		JLabel label_1 = new JLabel("波特率：");
		label_1.setBounds(14, 69, 72, 18);
		panel.add(label_1);
		
		combPcUartBaud = new JComboBox<String>();
		combPcUartBaud.setModel(new DefaultComboBoxModel<String>(new String[] { "1200", "1800", "2400", "4800", "9600", "14400", "19200", "38400", "57600", "115200","230400","380400","460800" }));
		// Index 9 in this 13-entry list preselects 115200.
		combPcUartBaud.setSelectedIndex(9);
		combPcUartBaud.setBounds(93, 66, 148, 24);
		panel.add(combPcUartBaud);
		
		JLabel label_2 = new JLabel("数据位：");
		label_2.setBounds(14, 103, 72, 18);
		panel.add(label_2);
		
		combPcUartDatabits = new JComboBox<String>();
		combPcUartDatabits.setModel(new DefaultComboBoxModel<String>(new String[] { "5", "6", "7", "8" }));
		// Index 3 preselects 8 data bits.
		combPcUartDatabits.setSelectedIndex(3);
		combPcUartDatabits.setBounds(93, 100, 148, 24);
		panel.add(combPcUartDatabits);
		
		JLabel label_3 = new JLabel("校验位：");
		label_3.setBounds(14, 137, 72, 18);
		panel.add(label_3);
		
		combPcUartParity = new JComboBox<String>();
		combPcUartParity.setModel(new DefaultComboBoxModel<String>(new String[] { "None", "EVEN", "ODD" }));
		combPcUartParity.setSelectedIndex(0);
		combPcUartParity.setBounds(93, 134, 148, 24);
		panel.add(combPcUartParity);
		
		JLabel label_4 = new JLabel("停止位：");
		label_4.setBounds(14, 171, 72, 18);
		panel.add(label_4);
		
		combPcUartStopbits = new JComboBox<String>();
		combPcUartStopbits.setModel(new DefaultComboBoxModel<String>(new String[] { "1", "2" }));
		combPcUartStopbits.setSelectedIndex(0);
		combPcUartStopbits.setBounds(93, 168, 148, 24);
		panel.add(combPcUartStopbits);
		
		btnPcUartOpen = new JButton("打开串口");
		// The button text doubles as the connection state. Each click first copies the selected
		// settings into device.pc* and SerialItf, then connects when the text is the open label
		// and disconnects otherwise. updateButtons flips the text afterwards.
		btnPcUartOpen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SerialItf serialItf = SerialItf.sharedInstance();
				device.pcCOM = (String)combPcUartDevice.getSelectedItem();
				// All four numeric combos hold fixed numeric strings, so parseInt here gets only
				// digits.
				device.pcBaudrate = Integer.parseInt((String)combPcUartBaud.getSelectedItem());
				device.pcDatabits = Integer.parseInt((String)combPcUartDatabits.getSelectedItem());
				device.pcStopbits = Integer.parseInt((String)combPcUartStopbits.getSelectedItem());
				device.pcParity = (String)combPcUartParity.getSelectedItem();
				
				// set is called before the branch, so it also runs on the disconnect path.
				serialItf.set(device.pcCOM, device.pcBaudrate, device.pcDatabits, device.pcStopbits, device.pcParity);
				if(btnPcUartOpen.getText().equals("打开串口")){
					// On success all device-side buttons unlock through updateButtons. On failure
					// the alert reports the port as busy, and the buttons stay as they were.
					if(serialItf.connect()){
						ELog.Log(ELog.SCREENLOG, "UART Connected!");
						updateButtons(true);
					}else{
						ELog.Log(ELog.SCREENLOG, "UART Connect Failed!");
						DlgAlert dlg = new DlgAlert(getBounds(),1,"告警","串口被占用!");
						dlg.setVisible(true);
					}
				}else{
					serialItf.disconnect();
					ELog.Log(ELog.SCREENLOG, "UART disConnected!");
					updateButtons(false);
				}
			}
		});
		btnPcUartOpen.setBounds(132, 202, 93, 27);
		panel.add(btnPcUartOpen);
		
		btnReadDevice = new JButton("读设备参数");
		btnReadDevice.setEnabled(false);
		// Shows the waiting view, then on a Timer thread after 100 ms asks for command mode. Only
		// if that succeeds does it call readConfig. The waiting view is hidden on both paths.
		btnReadDevice.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Waiting.showView(getBounds());
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					public void run() {
						// This run is the timer's last, so its thread ends after it.
						timer.cancel();
						device.cmdGetinCmd(new DevCmdCB() {
							
							@Override
							public void cb(boolean state) {
								if(state){
									System.out.println("GetinCmd OK!");
									device.readConfig(new DevCmdCB() {
										
										@Override
										public void cb(boolean state) {
											// The readConfig result flag is not checked, so
											// updateDevice repaints from whatever the model holds.
											Waiting.hideView();
											System.out.println("ReadUart End!");
											updateDevice();
										}
									});
								}else{
									ELog.Log(ELog.SCREENLOG, "GetinCmd failed!");
									Waiting.hideView();
								}
							}
						});
					}
				}, 100);
			}
		});
		btnReadDevice.setBounds(30, 242, 98, 27);
		panel.add(btnReadDevice);
		
		JButton btnPcUartUpdate = new JButton("刷新");
		// Rescans the ports. Unlike init, this replaces the model even when the list is empty,
		// which leaves the combo with no entries.
		btnPcUartUpdate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String[] comList = getPcUartList();
				combPcUartDevice.setModel( new DefaultComboBoxModel<String>(comList));
				if(comList.length > 0){
					combPcUartDevice.setSelectedIndex(0);
				}
			}			
		});
		btnPcUartUpdate.setBounds(178, 31, 63, 27);
		panel.add(btnPcUartUpdate);
		
		btnDevClear = new JButton("清除数据");
		// Resets the model with device.clear, then repaints every device field from it.
		btnDevClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				device.clear();
				updateDevice();
			}
		});
		btnDevClear.setEnabled(false);
		btnDevClear.setBounds(132, 242, 93, 27);
		panel.add(btnDevClear);
		
		btnEntm = new JButton("退出命令模式");
		// Enabled by updateDevice and by a successful auto-check. It is disabled again as soon as
		// cmdEntm calls back, whatever state it reports.
		btnEntm.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				device.cmdEntm(new DevCmdCB() {
					
					@Override
					public void cb(boolean state) {
						btnEntm.setEnabled(false);
					}
				});
			}
		});
		btnEntm.setEnabled(false);
		btnEntm.setBounds(30, 282, 195, 27);
		panel.add(btnEntm);
		
		// Stays empty until updateDevice sees a non-empty device.appVersion.
		lblAppVersion = new JLabel("");
		lblAppVersion.setHorizontalAlignment(SwingConstants.RIGHT);
		lblAppVersion.setBounds(14, 322, 227, 18);
		panel.add(lblAppVersion);
		
		btnAutoCheck = new JButton("自动检测");
		// Uses the same text-as-state pattern. The first click starts the sweep and relabels the
		// button. A second click only raises autoCheckStop, and the sweep thread restores the
		// label when it returns.
		btnAutoCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				device.pcCOM = (String)combPcUartDevice.getSelectedItem();
				if(btnAutoCheck.getText().equals("自动检测")){
					startAutoCheck();
					btnAutoCheck.setText("停止检测");
				}else{
					autoCheckStop = true;
				}
			}
		});
		btnAutoCheck.setBounds(30, 202, 98, 27);
		panel.add(btnAutoCheck);
		JPanel panelDevice = new JPanel();
		panelDevice.setLayout(null);
		panelDevice.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "设备参数", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		// Right-hand panel grouping the device's UART, socket and SIM sub-panels.
		panelDevice.setBounds(283, 13, 698, 470);
		contentPanel.add(panelDevice);
		
		JPanel panelDevUart = new JPanel();
		panelDevUart.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "串口参数", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panelDevUart.setBounds(14, 26, 255, 193);
		panelDevice.add(panelDevUart);
		panelDevUart.setLayout(null);
		
		JLabel label_5 = new JLabel("波特率：");
		label_5.setBounds(14, 26, 72, 18);
		panelDevUart.add(label_5);
		
		combUartBaud = new JComboBox<String>();
		combUartBaud.setModel(new DefaultComboBoxModel<String>(new String[] { "2400", "4800", "9600", "14400", "19200", "38400", "57600", "115200","230400","380400","460800" }));
		// This device list has 11 entries starting at 2400, so index 7 is 115200.
		combUartBaud.setSelectedIndex(7);
		combUartBaud.setBounds(93, 23, 139, 24);
		panelDevUart.add(combUartBaud);
		
		JLabel label_6 = new JLabel("数据位：");
		label_6.setBounds(14, 60, 72, 18);
		panelDevUart.add(label_6);
		
		combUartDatabits = new JComboBox<String>();
		combUartDatabits.setModel(new DefaultComboBoxModel<String>(new String[] { "5", "6", "7", "8" }));
		combUartDatabits.setSelectedIndex(3);
		combUartDatabits.setBounds(93, 57, 139, 24);
		panelDevUart.add(combUartDatabits);
		
		JLabel label_7 = new JLabel("校验位：");
		label_7.setBounds(14, 94, 72, 18);
		panelDevUart.add(label_7);
		
		combUartParity = new JComboBox<String>();
		combUartParity.setModel(new DefaultComboBoxModel<String>(new String[] { "None", "EVEN", "ODD" }));
		combUartParity.setSelectedIndex(0);
		combUartParity.setBounds(93, 91, 139, 24);
		panelDevUart.add(combUartParity);
		
		JLabel label_8 = new JLabel("停止位：");
		label_8.setBounds(14, 128, 72, 18);
		panelDevUart.add(label_8);
		
		combUartStopbits = new JComboBox<String>();
		combUartStopbits.setModel(new DefaultComboBoxModel<String>(new String[] { "1", "2" }));
		combUartStopbits.setSelectedIndex(0);
		combUartStopbits.setBounds(93, 125, 139, 24);
		panelDevUart.add(combUartStopbits);
		
		JLabel lblModbus = new JLabel("Modbus:");
		lblModbus.setBounds(14, 162, 72, 18);
		panelDevUart.add(lblModbus);
		
		combModbus = new JComboBox<String>();
		// Index 0 means enabled. doModbusSet and updateDevice both depend on this order.
		combModbus.setModel(new DefaultComboBoxModel<String>(new String[] { "Enable", "Disable" }));
		combModbus.setSelectedIndex(0);
		combModbus.setBounds(93, 159, 139, 24);
		panelDevUart.add(combModbus);
		
		JPanel panel_4 = new JPanel();
		panel_4.setLayout(null);
		panel_4.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "SocketA 参数", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panel_4.setBounds(283, 26, 406, 136);
		panelDevice.add(panel_4);
		
		JLabel label_9 = new JLabel("工作模式:");
		label_9.setBounds(14, 26, 72, 18);
		panel_4.add(label_9);
		
		combSockaProtocol = new JComboBox<String>();
		combSockaProtocol.setModel(new DefaultComboBoxModel<String>(new String[] { "None", "TCP", "UDP" }));
		combSockaProtocol.setSelectedIndex(0);
		combSockaProtocol.setBounds(93, 23, 100, 24);
		// A selection change fires DESELECTED for the old item and SELECTED for the new one.
		// Filtering on SELECTED runs the handler once per change, including changes made by
		// setSelectedItem in updateDevice.
		combSockaProtocol.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				if(e.getStateChange()==ItemEvent.SELECTED){
					comboSockProtocolChanged("A");
				}
			}
		});
		panel_4.add(combSockaProtocol);
		
		JLabel lblIp = new JLabel("IP/域名:");
		lblIp.setBounds(14, 60, 72, 18);
		panel_4.add(lblIp);
		
		JLabel label_13 = new JLabel("端口:");
		label_13.setBounds(207, 26, 53, 18);
		panel_4.add(label_13);
		
		txtSockaAddress = new JTextField();
		txtSockaAddress.setHorizontalAlignment(SwingConstants.RIGHT);
		// Address and port start disabled and read-only because the protocol starts at None.
		txtSockaAddress.setEnabled(false);
		txtSockaAddress.setEditable(false);
		txtSockaAddress.setBounds(93, 57, 298, 24);
		panel_4.add(txtSockaAddress);
		txtSockaAddress.setColumns(10);
		
		txtSockaPort = new JTextField();
		txtSockaPort.setEnabled(false);
		txtSockaPort.setEditable(false);
		txtSockaPort.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSockaPort.setColumns(10);
		txtSockaPort.setBounds(274, 23, 117, 24);
		panel_4.add(txtSockaPort);
		
		JLabel label_19 = new JLabel("模式:");
		label_19.setBounds(14, 97, 45, 18);
		panel_4.add(label_19);
		
		combSockaMode = new JComboBox<String>();
		// The mode combo is enabled only when the protocol is TCP.
		combSockaMode.setEnabled(false);
		combSockaMode.setModel(new DefaultComboBoxModel<String>(new String[] { "LONG", "SHORT" }));
		combSockaMode.setSelectedIndex(0);
		combSockaMode.setBounds(93, 94, 100, 24);
		panel_4.add(combSockaMode);
		
		panelSockaState = new JPanel();
		panelSockaState.setLayout(null);
		panelSockaState.setBounds(207, 94, 184, 32);
		panel_4.add(panelSockaState);
		// Hidden until the protocol becomes TCP.
		panelSockaState.setVisible(false);
		
		JLabel label_24 = new JLabel("状态:");
		label_24.setBounds(0, 4, 38, 18);
		panelSockaState.add(label_24);
		
		JButton btnSockaRefresh = new JButton("刷新");
		// Queries only socket A's TCP link and updates only its label.
		btnSockaRefresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sockRefreshClicked("A");
			}
		});
		btnSockaRefresh.setBounds(121, 0, 63, 27);
		panelSockaState.add(btnSockaRefresh);
		
		lblSockaState = new JLabel("未连接");
		lblSockaState.setBounds(52, 4, 53, 18);
		panelSockaState.add(lblSockaState);
		
		JPanel panel_5 = new JPanel();
		panel_5.setLayout(null);
		panel_5.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "SocketB 参数", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panel_5.setBounds(283, 175, 406, 136);
		panelDevice.add(panel_5);
		
		JLabel label_10 = new JLabel("工作模式:");
		label_10.setBounds(14, 26, 72, 18);
		panel_5.add(label_10);
		
		combSockbProtocol = new JComboBox<String>();
		combSockbProtocol.setModel(new DefaultComboBoxModel<String>(new String[] { "None", "TCP", "UDP" }));
		combSockbProtocol.setSelectedIndex(0);
		combSockbProtocol.setBounds(93, 23, 100, 24);
		// Same wiring as socket A, keyed "B".
		combSockbProtocol.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				if(e.getStateChange()==ItemEvent.SELECTED){
					comboSockProtocolChanged("B");
				}
			}
		});
		panel_5.add(combSockbProtocol);
		
		JLabel label_14 = new JLabel("IP/域名:");
		label_14.setBounds(14, 60, 72, 18);
		panel_5.add(label_14);
		
		JLabel label_15 = new JLabel("端口:");
		label_15.setBounds(207, 26, 45, 18);
		panel_5.add(label_15);
		
		txtSockbAddress = new JTextField();
		txtSockbAddress.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSockbAddress.setEditable(false);
		txtSockbAddress.setEnabled(false);
		txtSockbAddress.setColumns(10);
		txtSockbAddress.setBounds(93, 57, 298, 24);
		panel_5.add(txtSockbAddress);
		
		txtSockbPort = new JTextField();
		txtSockbPort.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSockbPort.setEditable(false);
		txtSockbPort.setEnabled(false);
		txtSockbPort.setColumns(10);
		txtSockbPort.setBounds(274, 23, 117, 24);
		panel_5.add(txtSockbPort);
		
		JLabel label_20 = new JLabel("模式:");
		label_20.setBounds(14, 97, 45, 18);
		panel_5.add(label_20);
		
		combSockbMode = new JComboBox<String>();
		combSockbMode.setEnabled(false);
		combSockbMode.setModel(new DefaultComboBoxModel<String>(new String[] { "LONG", "SHORT" }));
		combSockbMode.setSelectedIndex(0);
		combSockbMode.setBounds(93, 94, 100, 24);
		panel_5.add(combSockbMode);
		
		panelSockbState = new JPanel();
		panelSockbState.setLayout(null);
		panelSockbState.setBounds(207, 94, 184, 32);
		panel_5.add(panelSockbState);
		panelSockbState.setVisible(false);
		
		JLabel label_23 = new JLabel("状态:");
		label_23.setBounds(0, 4, 38, 18);
		panelSockbState.add(label_23);
		
		JButton btnSockbRefresh = new JButton("刷新");
		// Refreshes only socket B's link label.
		btnSockbRefresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sockRefreshClicked("B");
			}
		});
		btnSockbRefresh.setBounds(121, 0, 63, 27);
		panelSockbState.add(btnSockbRefresh);
		
		lblSockbState = new JLabel("未连接");
		lblSockbState.setBounds(52, 4, 53, 18);
		panelSockbState.add(lblSockbState);
		
		JPanel panel_6 = new JPanel();
		panel_6.setLayout(null);
		panel_6.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "SocketC 参数", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panel_6.setBounds(283, 324, 406, 136);
		panelDevice.add(panel_6);
		
		JLabel label_16 = new JLabel("工作模式:");
		label_16.setBounds(14, 26, 72, 18);
		panel_6.add(label_16);
		
		combSockcProtocol = new JComboBox<String>();
		combSockcProtocol.setModel(new DefaultComboBoxModel<String>(new String[] { "None", "TCP", "UDP" }));
		combSockcProtocol.setSelectedIndex(0);
		combSockcProtocol.setBounds(93, 23, 100, 24);
		// Same wiring as socket A, keyed "C".
		combSockcProtocol.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if(e.getStateChange()==ItemEvent.SELECTED){
					comboSockProtocolChanged("C");
				}
			}
		});
		panel_6.add(combSockcProtocol);
		
		
		JLabel label_17 = new JLabel("IP/域名:");
		label_17.setBounds(14, 60, 72, 18);
		panel_6.add(label_17);
		
		JLabel label_18 = new JLabel("端口:");
		label_18.setBounds(207, 26, 55, 18);
		panel_6.add(label_18);
		
		txtSockcAddress = new JTextField();
		txtSockcAddress.setEnabled(false);
		txtSockcAddress.setEditable(false);
		txtSockcAddress.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSockcAddress.setColumns(10);
		txtSockcAddress.setBounds(93, 57, 298, 24);
		panel_6.add(txtSockcAddress);
		
		txtSockcPort = new JTextField();
		txtSockcPort.setEnabled(false);
		txtSockcPort.setEditable(false);
		txtSockcPort.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSockcPort.setColumns(10);
		txtSockcPort.setBounds(276, 23, 115, 24);
		panel_6.add(txtSockcPort);
		
		JLabel label_21 = new JLabel("模式:");
		label_21.setBounds(14, 97, 45, 18);
		panel_6.add(label_21);
		
		combSockcMode = new JComboBox<String>();
		combSockcMode.setEnabled(false);
		combSockcMode.setModel(new DefaultComboBoxModel<String>(new String[] { "LONG", "SHORT" }));
		combSockcMode.setSelectedIndex(0);
		combSockcMode.setBounds(93, 94, 100, 24);
		panel_6.add(combSockcMode);
		
		panelSockcState = new JPanel();
		panelSockcState.setBounds(207, 91, 184, 32);
		panel_6.add(panelSockcState);
		panelSockcState.setLayout(null);
		panelSockcState.setVisible(false);
		
		JLabel label_26 = new JLabel("状态:");
		label_26.setBounds(0, 4, 38, 18);
		panelSockcState.add(label_26);
		
		lblSockcState = new JLabel("未连接");
		lblSockcState.setBounds(52, 4, 53, 18);
		panelSockcState.add(lblSockcState);
		
		JButton btnSockcRefresh = new JButton("刷新");
		// Refreshes only socket C's link label.
		btnSockcRefresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sockRefreshClicked("C");
			}
		});
		btnSockcRefresh.setBounds(119, 0, 63, 27);
		panelSockcState.add(btnSockcRefresh);
		
		JPanel panel_3 = new JPanel();
		panel_3.setBounds(14, 232, 264, 228);
		panelDevice.add(panel_3);
		panel_3.setLayout(null);
		// Text fields for SIM and network values, written by updateDeviceNetWork.
		panel_3.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "SIM卡参数", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		
		JLabel lblCimi = new JLabel("CIMI:");
		lblCimi.setBounds(14, 26, 72, 18);
		panel_3.add(lblCimi);
		
		JLabel lblCcid = new JLabel("CCID:");
		lblCcid.setBounds(14, 60, 72, 18);
		panel_3.add(lblCcid);
		
		JLabel label_11 = new JLabel("链接状态:");
		label_11.setBounds(14, 94, 72, 18);
		panel_3.add(label_11);
		
		JLabel lblRsi = new JLabel("信号强度:");
		lblRsi.setBounds(14, 128, 72, 18);
		panel_3.add(lblRsi);
		
		txtCimi = new JTextField();
		txtCimi.setBounds(99, 23, 151, 24);
		panel_3.add(txtCimi);
		txtCimi.setColumns(10);
		
		txtCcid = new JTextField();
		txtCcid.setColumns(10);
		txtCcid.setBounds(99, 57, 151, 24);
		panel_3.add(txtCcid);
		
		txtState = new JTextField();
		txtState.setColumns(10);
		txtState.setBounds(99, 91, 151, 24);
		panel_3.add(txtState);
		
		txtRsi = new JTextField();
		txtRsi.setColumns(10);
		txtRsi.setBounds(99, 125, 151, 24);
		panel_3.add(txtRsi);
		
		JLabel label_12 = new JLabel("网络IP:");
		label_12.setBounds(14, 162, 72, 18);
		panel_3.add(label_12);
		
		txtWanIp = new JTextField();
		txtWanIp.setColumns(10);
		txtWanIp.setBounds(99, 159, 151, 24);
		panel_3.add(txtWanIp);
		
		btnRefresh = new JButton("刷新");
		// If the device is already in command mode, this goes straight to updateNetWorkState.
		// Otherwise it enters command mode first. The waiting view is hidden on every success and
		// failure branch.
		btnRefresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Waiting.showView(getBounds());
				if(device.isIncmd()){
					device.updateNetWorkState(new DevCmdCB() {
						
						@Override
						public void cb(boolean state) {
							Waiting.hideView();
							if(state){
								System.out.println("updateNetWorkState End!");
								updateDeviceNetWork();
							}else{
								ELog.Log(ELog.SCREENLOG, "updateNetWorkState failed!");
							}
						}
					});
				}else{
					device.cmdGetinCmd(new DevCmdCB() {
						
						@Override
						public void cb(boolean state) {
							if(state){
								System.out.println("GetinCmd OK!");
								device.updateNetWorkState(new DevCmdCB() {
									
									@Override
									public void cb(boolean state) {
										Waiting.hideView();
										if(state){
											System.out.println("ReadUart End!");
											updateDeviceNetWork();
										}else{
											ELog.Log(ELog.SCREENLOG, "updateNetWorkState failed!");
										}
									}
								});
							}else{
								ELog.Log(ELog.SCREENLOG, "GetinCmd failed!");
								Waiting.hideView();
							}
						}
					});
				}
			}
		});
		btnRefresh.setEnabled(false);
		btnRefresh.setBounds(35, 193, 195, 27);
		panel_3.add(btnRefresh);
		
		JPanel panel_7 = new JPanel();
		panel_7.setLayout(null);
		panel_7.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		// Panel for device-wide actions.
		panel_7.setBounds(14, 365, 255, 118);
		contentPanel.add(panel_7);
		
		btnRestart = new JButton("设备重启");
		btnRestart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// No waiting view is shown here, and the callback logs completion without checking
				// state.
				device.cmdRestart(new DevCmdCB() {
					
					@Override
					public void cb(boolean state) {
						ELog.Log(ELog.SCREENLOG, "Restart End!");
					}
				});
			}
		});
		btnRestart.setEnabled(false);
		btnRestart.setBounds(33, 9, 98, 27);
		panel_7.add(btnRestart);
		
		btnReload = new JButton("恢复出厂设置");
		btnReload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Restore-defaults command. The waiting view covers the call, and the result is
				// only logged.
				Waiting.showView(getBounds());
				device.cmdReload(new DevCmdCB() {
					
					@Override
					public void cb(boolean state) {
						Waiting.hideView();
						if(state){
							ELog.Log(ELog.SCREENLOG, "cmdReload OK!");					
						}else{
							ELog.Log(ELog.SCREENLOG, "cmdReload Failed!");		
						}
					}
				});
			}
		});
		btnReload.setEnabled(false);
		btnReload.setBounds(33, 45, 195, 27);
		panel_7.add(btnReload);
		
		btnSetConfig = new JButton("确认设置");
		btnSetConfig.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Validation and the command chain live in doDeviceSet.
				doDeviceSet();
			}
		});
		btnSetConfig.setEnabled(false);
		btnSetConfig.setBounds(33, 81, 195, 27);
		panel_7.add(btnSetConfig);
		
		btnDetail = new JButton("高级设置");
		btnDetail.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The dialog receives the frame bounds, for placement, and the shared device
				// instance.
				DlgDetail dlg = new DlgDetail(getBounds(), device);
				dlg.setVisible(true);
			}
		});
		btnDetail.setEnabled(false);
		btnDetail.setBounds(135, 9, 93, 27);
		panel_7.add(btnDetail);
		
		JPanel panel_8 = new JPanel();
		panel_8.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "操作记录", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panel_8.setBounds(14, 496, 967, 195);
		contentPanel.add(panel_8);
		panel_8.setLayout(null);
		
		JButton btnClear = new JButton("清除");
		btnClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Clears the displayed log only. The model is not touched.
				txtLog.setText("");
			}
		});
		btnClear.setBounds(831, 155, 122, 27);
		panel_8.add(btnClear);
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(14, 27, 939, 127);
		panel_8.add(scrollPane);
		
		txtLog = new JTextArea();
		scrollPane.setViewportView(txtLog);
		txtLog.setEditable(false);
		
		// Hands the log area to ELog before init runs.
		ELog.registTextArea(txtLog);
		
		// Runs last, after combPcUartDevice exists.
		init();
	}

	/**
	 * Fills the port combo only when at least one serial port is found. Otherwise the combo keeps
	 * its empty default model.
	 */
	private void init() {
		String[] comList = getPcUartList();
		if(comList.length > 0 ){
			combPcUartDevice.setModel( new DefaultComboBoxModel<String>(comList));
			combPcUartDevice.setSelectedIndex(0);
		}
	}
	
	/**
	 * Replaces every UIManager default whose value is a FontUIResource with one shared resource
	 * for the given font. Non-font entries are left alone. Wrapping the font in FontUIResource
	 * keeps it marked as a look-and-feel default rather than an application-set font.
	 */
	private void InitGlobalFont(Font font) {
		FontUIResource fontRes = new FontUIResource(font);
		for (Enumeration<Object> keys = UIManager.getDefaults().keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			Object value = UIManager.get(key);
			if (value instanceof FontUIResource) {
				UIManager.put(key, fontRes);
			}
		}
	}

	/**
	 * Centers the current frame size on bounds and clamps the corner at 0. Example: a 1920x1080
	 * screen has its center at 960,540, and the frame is 1013x751. Integer halves give 506 and
	 * 375, so left is 454 and top is 165. On a screen narrower than the frame, left becomes 0.
	 */
	private void updateBounds(Rectangle bounds)
	{
		Rectangle boundsNow = getBounds();
		int centx = (int) bounds.getCenterX();
		int centy = (int) bounds.getCenterY();
		int width = (int) boundsNow.getWidth();
		int height = (int) boundsNow.getHeight();
		int left = (centx-width/2) > 0 ? (centx-width/2) :0;
		int top = (centy-height/2) > 0 ? (centy-height/2) :0;
		
		setBounds(left, top, width, height);
	}
	
	/**
	 * Returns port names in the enumeration order of getAvailableSerialPorts. When no serial port
	 * exists it returns a zero-length array, never null, so callers only check length.
	 */
	private String[] getPcUartList() {
		String[] uartList = null;
		ArrayList<CommPortIdentifier> comList = getAvailableSerialPorts();
		int len = comList.size();
		if(len != 0){
			uartList = new String[len];
			
			for (int i = 0; i < len; i++) {
				CommPortIdentifier com = comList.get(i);
				uartList[i] = com.getName();
			}
			
			return uartList;
		}
	
		uartList = new String[0];
		return uartList;
	}	

	public ArrayList<CommPortIdentifier> getAvailableSerialPorts() {
		ArrayList<CommPortIdentifier> availablePorts = new ArrayList<CommPortIdentifier>();
		// Walks every port CommPortIdentifier reports and keeps only those of type PORT_SERIAL,
		// skipping other port types. The ports are not opened here.
		Enumeration thePorts = CommPortIdentifier.getPortIdentifiers();
        while (thePorts.hasMoreElements()) {
            CommPortIdentifier com = (CommPortIdentifier) thePorts.nextElement();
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
	 * Copies the whole model into the device-side widgets, then repaints network fields, all three
	 * sockets, the version label and Modbus. The protocol enabling is repeated explicitly below
	 * because setSelectedItem fires no item event when the value is already selected.
	 */
	private void updateDevice() {
		// Rebuilding the model restores the full list of device baud rates before selecting from
		// it.
		combUartBaud.setModel(new DefaultComboBoxModel<String>(new String[] { "2400", "4800", "9600", "14400", "19200", "38400", "57600", "115200","230400","380400","460800" }));
		// Concatenation turns the int into a list string, for example 9600 becomes "9600". A rate
		// missing from the list leaves the previous selection in place.
		combUartBaud.setSelectedItem(device.uart_baudrate+"");
		combUartDatabits.setSelectedItem(device.uart_databits+"");
		combUartStopbits.setSelectedItem(device.uart_stopbits+"");
		combUartParity.setSelectedItem(device.uart_parity);
		
		updateDeviceNetWork();
		
		//SocketA
		combSockaProtocol.setSelectedItem(device.socketA.protocol);
		// Address and port are editable for any protocol except None.
		if(!device.socketA.protocol.equals("None")){
			txtSockaAddress.setEnabled(true);
			txtSockaAddress.setEditable(true);
			txtSockaPort.setEnabled(true);
			txtSockaPort.setEditable(true);
		}else{
			txtSockaAddress.setEnabled(false);
			txtSockaAddress.setEditable(false);
			txtSockaPort.setEnabled(false);
			txtSockaPort.setEditable(false);
		}
		// Only TCP shows the link-state panel and allows the LONG/SHORT mode choice.
		if(device.socketA.protocol.equals("TCP")){
			panelSockaState.setVisible(true);
			if(!device.socketA.tcpLink){
				lblSockaState.setText("未连接");
			}else{
				lblSockaState.setText("已连接");
			}
			combSockaMode.setEnabled(true);
		}else{
			panelSockaState.setVisible(false);
			combSockaMode.setEnabled(false);
		}
		txtSockaAddress.setText(device.socketA.ip);
		txtSockaPort.setText(device.socketA.port+"");
		// Mode is selected even when the combo is disabled, so the stored value is still shown.
		combSockaMode.setSelectedItem(device.socketA.mode);
		
		//SocketB
		combSockbProtocol.setSelectedItem(device.socketB.protocol);
		// Socket B follows the same rules as socket A.
		if(!device.socketB.protocol.equals("None")){
			txtSockbAddress.setEnabled(true);
			txtSockbPort.setEnabled(true);
			txtSockbAddress.setEditable(true);
			txtSockbPort.setEditable(true);
		}else{
			txtSockbAddress.setEnabled(false);
			txtSockbPort.setEnabled(false);
			txtSockbAddress.setEditable(false);
			txtSockbPort.setEditable(false);
		}
		if(device.socketB.protocol.equals("TCP")){
			panelSockbState.setVisible(true);
			if(!device.socketB.tcpLink){
				lblSockbState.setText("未连接");
			}else{
				lblSockbState.setText("已连接");
			}
			combSockbMode.setEnabled(true);
		}else{
			panelSockbState.setVisible(false);
			combSockbMode.setEnabled(false);
		}
		txtSockbAddress.setText(device.socketB.ip);
		txtSockbPort.setText(device.socketB.port+"");
		combSockbMode.setSelectedItem(device.socketB.mode);
		
		//SocketC
		combSockcProtocol.setSelectedItem(device.socketC.protocol);
		// Socket C follows the same rules as socket A.
		if(!device.socketC.protocol.equals("None")){
			txtSockcAddress.setEnabled(true);
			txtSockcPort.setEnabled(true);
			txtSockcAddress.setEditable(true);
			txtSockcPort.setEditable(true);
		}else{
			txtSockcAddress.setEnabled(false);
			txtSockcPort.setEnabled(false);
			txtSockcAddress.setEditable(false);
			txtSockcPort.setEditable(false);
		}
		if(device.socketC.protocol.equals("TCP")){
			panelSockcState.setVisible(true);
			if(!device.socketC.tcpLink){
				lblSockcState.setText("未连接");
			}else{
				lblSockcState.setText("已连接");
			}
			combSockcMode.setEnabled(true);
		}else{
			panelSockcState.setVisible(false);
			combSockcMode.setEnabled(false);
		}
		txtSockcAddress.setText(device.socketC.ip);
		txtSockcPort.setText(device.socketC.port+"");
		combSockcMode.setSelectedItem(device.socketC.mode);
		
		// The label is replaced only for a non-null, non-empty version, so otherwise it keeps its
		// previous text.
		if((device.appVersion != null) && !device.appVersion.equals("")){
			lblAppVersion.setText("APPVer:"+device.appVersion);
		}
		// Reaching this point means a read completed, so leaving command mode is offered.
		btnEntm.setEnabled(true);
		
		// true maps to index 0, "Enable", and false to index 1.
		combModbus.setSelectedIndex(device.modbusEn ? 0 : 1);
	}

	/**
	 * While connected, the open button reads as close and auto-check is locked out. The seven
	 * device-action buttons follow the connected flag. btnEntm is not changed here.
	 */
	public void updateButtons(boolean connected) {
		if (connected){
			btnPcUartOpen.setText("关闭串口");
			btnAutoCheck.setEnabled(false);
		}else{
			btnPcUartOpen.setText("打开串口");
			btnAutoCheck.setEnabled(true);
		}
		btnReadDevice.setEnabled(connected);
		btnDevClear.setEnabled(connected);
		btnRefresh.setEnabled(connected);
		btnReload.setEnabled(connected);
		btnRestart.setEnabled(connected);
		btnSetConfig.setEnabled(connected);
		btnDetail.setEnabled(connected);			
	}

	/**
	 * Copies SIM and network fields into their text boxes. network_rsi is concatenated into a
	 * string.
	 */
	private void updateDeviceNetWork() {
		txtCimi.setText(device.cimi_string);
		txtCcid.setText(device.ccid_number);
		txtState.setText(device.network_state);
		txtRsi.setText(device.network_rsi+"");
		txtWanIp.setText(device.wanIp);
	}

	/**
	 * Updates only the link label text for one slot. It does not change visibility, and any id
	 * other than A, B or C does nothing.
	 */
	private void updateDeviceSockState(String sockId) {
		if(sockId.equals("A")){
			if(!device.socketA.tcpLink){
				lblSockaState.setText("未连接");
			}else{
				lblSockaState.setText("已连接");
			}
		}else if(sockId.equals("B")){
			if(!device.socketB.tcpLink){
				lblSockbState.setText("未连接");
			}else{
				lblSockbState.setText("已连接");
			}
		}else if(sockId.equals("C")){
			if(!device.socketC.tcpLink){
				lblSockcState.setText("未连接");
			}else{
				lblSockcState.setText("已连接");
			}
		}
	}

	/**
	 * Applies the same enabling rules as updateDevice but reads the protocol from the combo rather
	 * than the model. It leaves the link label text unchanged. An id other than A, B or C changes
	 * nothing.
	 */
	private void comboSockProtocolChanged(String sockId) {
		
	
		if(sockId.equals("A")){
			String proto = (String) combSockaProtocol.getSelectedItem();
			if(!proto.equals("None")){
				txtSockaAddress.setEnabled(true);
				txtSockaAddress.setEditable(true);
				txtSockaPort.setEnabled(true);
				txtSockaPort.setEditable(true);
			}else{
				txtSockaAddress.setEnabled(false);
				txtSockaAddress.setEditable(false);
				txtSockaPort.setEnabled(false);
				txtSockaPort.setEditable(false);
			}
			if(proto.equals("TCP")){
				panelSockaState.setVisible(true);
				combSockaMode.setEnabled(true);
			}else{
				panelSockaState.setVisible(false);
				combSockaMode.setEnabled(false);
			}
		}else if(sockId.equals("B")){
			String proto = (String) combSockbProtocol.getSelectedItem();
			if(!proto.equals("None")){
				txtSockbAddress.setEnabled(true);
				txtSockbAddress.setEditable(true);
				txtSockbPort.setEnabled(true);
				txtSockbPort.setEditable(true);
			}else{
				txtSockbAddress.setEnabled(false);
				txtSockbAddress.setEditable(false);
				txtSockbPort.setEnabled(false);
				txtSockbPort.setEditable(false);
			}
			if(proto.equals("TCP")){
				panelSockbState.setVisible(true);
				combSockbMode.setEnabled(true);
			}else{
				panelSockbState.setVisible(false);
				combSockbMode.setEnabled(false);
			}
		}else if(sockId.equals("C")){
			String proto = (String) combSockcProtocol.getSelectedItem();
			if(!proto.equals("None")){
				txtSockcAddress.setEnabled(true);
				txtSockcAddress.setEditable(true);
				txtSockcPort.setEnabled(true);
				txtSockcPort.setEditable(true);
			}else{
				txtSockcAddress.setEnabled(false);
				txtSockcAddress.setEditable(false);
				txtSockcPort.setEnabled(false);
				txtSockcPort.setEditable(false);
			}
			if(proto.equals("TCP")){
				panelSockcState.setVisible(true);
				combSockcMode.setEnabled(true);
			}else{
				panelSockcState.setVisible(false);
				combSockcMode.setEnabled(false);
			}
		}
	}

	/**
	 * sockId is final because the callbacks capture it. It is passed to cmdReadTcpLink and then
	 * limits the label update to that one slot.
	 */
	private void sockRefreshClicked(final String sockId) {
		Waiting.showView(getBounds());
		// If the device is not yet in command mode, it is entered first. The waiting view is
		// hidden on every outcome.
		if(device.isIncmd()){
			device.cmdReadTcpLink(new DevCmdCB() {			
				@Override
				public void cb(boolean state) {
					Waiting.hideView();
					if(state){
						System.out.println("cmdReadSocket End!");
						updateDeviceSockState(sockId);
					}else{
						ELog.Log(ELog.SCREENLOG, "cmdReadSocket failed!");
					}
				}
			},sockId);
		}else{
			device.cmdGetinCmd(new DevCmdCB() {
				
				@Override
				public void cb(boolean state) {
					if(state){
						System.out.println("GetinCmd OK!");
						device.cmdReadTcpLink(new DevCmdCB() {			
							@Override
							public void cb(boolean state) {
								Waiting.hideView();
								if(state){
									System.out.println("cmdReadSocket End!");
									updateDeviceSockState(sockId);
								}else{
									ELog.Log(ELog.SCREENLOG, "cmdReadSocket failed!");
								}
							}
						},sockId);
					}else{				
						ELog.Log(ELog.SCREENLOG, "GetinCmd failed!");
						Waiting.hideView();
					}
				}
			});
		}		
	}

	/**
	 * When command mode must be entered first, the waiting view is hidden in the callback, and
	 * _doDeviceSet then shows it again for the write chain.
	 */
	private void doDeviceSet() {
		
		if(device.isIncmd()){
			_doDeviceSet();
		}else{
			Waiting.showView(getBounds());
			device.cmdGetinCmd(new DevCmdCB() {
				
				@Override
				public void cb(boolean state) {
					Waiting.hideView();
					if(state){
						_doDeviceSet();
					}else{
						ELog.Log(ELog.SCREENLOG, "cmdGetinCmd failed");
					}
				}
			});
		}
	}
	
	/**
	 * Writes run strictly in the order UART, socket A, socket B, socket C, then Modbus. The first
	 * failure logs which step failed, hides the waiting view and skips the rest. Steps that
	 * already succeeded stay applied on the device and in the model.
	 */
	private void _doDeviceSet(){
		Waiting.showView(getBounds());
		
		doUartSet(new DevCmdCB() {
			
			@Override
			public void cb(boolean state) {
				
				if(state){
					doSocketSet(new DevCmdCB() {
						
						@Override
						public void cb(boolean state) {
							
							if(state){
								doSocketSet(new DevCmdCB() {
									
									@Override
									public void cb(boolean state) {
										
										if(state){
											doSocketSet(new DevCmdCB() {
												
												@Override
												public void cb(boolean state) {
										
													if(state){
														doModbusSet(new DevCmdCB() {
															
															@Override
															public void cb(boolean state) {
																Waiting.hideView();
																
																if(state){
																	ELog.Log(ELog.SCREENLOG, "doDeviceSet End");
																}else{
																	ELog.Log(ELog.SCREENLOG, "doModbusSet Failed");
																}
															}
														});
													}else{
														ELog.Log(ELog.SCREENLOG, "doSocketSet C Failed");
														Waiting.hideView();
													}
												}
											}, "C");
										}else{
											ELog.Log(ELog.SCREENLOG, "doSocketSet B Failed");
											Waiting.hideView();
											
										}
									}
								}, "B");

								
							}else{
								ELog.Log(ELog.SCREENLOG, "doSocketSet A Failed");
								Waiting.hideView();
								
							}
						}
					}, "A");

				}else{
					ELog.Log(ELog.SCREENLOG, "doUartSet Failed");
					Waiting.hideView();
					
				}
			}
		});
	}

	/**
	 * Compares the UI selection with the model. If they are unchanged, it reports success at once
	 * without sending anything. Otherwise it writes the new values into device before calling
	 * cmdSetUart and restores the saved values if the command fails. cb may be null.
	 * device.uart_parity is dereferenced, so it must be non-null here.
	 */
	private void doUartSet(DevCmdCB cb)
	{
		// These combos hold only numeric strings, so parseInt gets digits only.
		int baudrate = Integer.parseInt((String)combUartBaud.getSelectedItem());
		int databits = Integer.parseInt((String)combUartDatabits.getSelectedItem());
		int stopbits = Integer.parseInt((String)combUartStopbits.getSelectedItem());
		String parity = (String)combUartParity.getSelectedItem();
		
		if(device.uart_baudrate == baudrate && device.uart_databits == databits && device.uart_stopbits == stopbits && device.uart_parity.equals(parity)){
			if(cb != null){
				cb.cb(true);
			}
			
		}else{
			// The old values are captured as finals so the callback can roll back on failure.
			final int tmpBaud = device.uart_baudrate;
			final int tmpData = device.uart_databits;
			final int tmpStop = device.uart_stopbits;
			final String tmpParity = device.uart_parity;
			device.uart_baudrate = baudrate;
			device.uart_databits = databits;
			device.uart_stopbits = stopbits;
			device.uart_parity = parity;
			
			device.cmdSetUart(new DevCmdCB() {
				
				@Override
				public void cb(boolean state) {
					if(!state){
						device.uart_baudrate = tmpBaud;
						device.uart_databits = tmpData;
						device.uart_stopbits = tmpStop;
						device.uart_parity = tmpParity;
					}
					
					if(cb != null){
						cb.cb(state);
					}
				}
			});
		}
	}

	/**
	 * Written by the button handler on the event thread and read by the Timer thread running
	 * autoCheck. volatile makes the write visible across those threads.
	 */
	private volatile boolean autoCheckStop=false;
	/**
	 * Runs autoCheck on a Timer thread after 100 ms so the click handler returns right away, then
	 * turns its code into an alert. For 0, the found settings are pushed back into the PC combos
	 * and the device buttons are unlocked. For -1, -2 and -3 the alert differs, and the button
	 * label is reset each time. Any other code leaves the label unchanged.
	 */
	private void startAutoCheck()
	{
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {			
				// This run is the timer's last, so its thread ends after it.
				timer.cancel();
				int state = autoCheck();
				if(state == 0){
					DlgAlert alert = new DlgAlert(getBounds(), 1,"提示", "检测设备成功!");
					alert.setVisible(true);
					
					combPcUartBaud.setSelectedItem(device.pcBaudrate+"");
					combPcUartDatabits.setSelectedItem(device.pcDatabits+"");
					combPcUartStopbits.setSelectedItem(device.pcStopbits+"");
					combPcUartParity.setSelectedItem(device.pcParity);
					
					updateButtons(true);
					btnEntm.setEnabled(true);
					btnAutoCheck.setText("自动检测");
				}else if(state == -2){
					DlgAlert alert = new DlgAlert(getBounds(), 1,"告警", "检测不到设备!");
					alert.setVisible(true);
					btnAutoCheck.setText("自动检测");
				}else if(state == -1){
					DlgAlert alert = new DlgAlert(getBounds(), 1,"告警", "串口被占用!");
					alert.setVisible(true);
					btnAutoCheck.setText("自动检测");
				}else if(state == -3){
					DlgAlert alert = new DlgAlert(getBounds(), 1,"告警", "检测停止!");
					alert.setVisible(true);
					btnAutoCheck.setText("自动检测");
				}
				
				
			}
		}, 100);
	}

	/**
	 * Tries data bits 8 and stop bits 1 with parity as the outer loop, giving 3 parities x 9 rates
	 * = 27 attempts. The first try is None at 115200, then None at 9600, and so on. It returns 0
	 * with the port left open when checkDevice succeeds, and -1 at the first failed connect
	 * without trying further. It returns -3 when a stop was requested, and -2 after all 27
	 * attempts fail.
	 */
	private int autoCheck()
	{
		// Nine rates, in probe order. 14400, 230400, 380400 and 460800 from the PC combo are not
		// included.
		int[] baud = new int[]{115200,9600,19200,57600,4800,38400,2400,1800,1200};
		String[] par = new String[]{"None","EVEN","ODD"};
		SerialItf serialItf = SerialItf.sharedInstance();
		device.pcCOM = (String)combPcUartDevice.getSelectedItem();
		device.pcDatabits = 8;
		device.pcStopbits = 1;
		// Resets the flag so a stop request left from a previous run does not end this run at
		// once.
		autoCheckStop = false;
		for(int i=0;i<par.length;i++){
			for(int j=0;j<baud.length;j++){
				device.pcBaudrate = baud[j];
				device.pcParity = par[i];
				System.out.println("AuthCheck:"+device.pcCOM+","+device.pcBaudrate+","+device.pcParity);
				serialItf.set(device.pcCOM, device.pcBaudrate, device.pcDatabits, device.pcStopbits, device.pcParity);
				// Each attempt waits at least 100 ms, so a full sweep takes at least 2.7 seconds
				// before any checkDevice time.
				EUtil.sleep(100);
				if(serialItf.connect()){
					if(device.checkDevice()){
						return 0;
					}else{
						// Closes the port so the next connect reopens it with the new settings.
						serialItf.disconnect();
					}
				}else{
					return -1;
				}
				
				// The stop flag is checked only after a probe fails, so a stop click takes effect
				// once the current attempt finishes.
				if(autoCheckStop){
					return -3;
				}
			}
		}
		
		
		return -2;
	}

	/**
	 * Index 0 of combModbus means enabled. A command is sent only when this differs from
	 * device.modbusEn. The model is set first and restored if cmdSetModbusProto fails, while an
	 * unchanged value reports success to cb at once.
	 */
	private void doModbusSet(DevCmdCB cb)
	{
		boolean en = (combModbus.getSelectedIndex() == 0);
		
		if(en != device.modbusEn){
			final boolean tmpEn = device.modbusEn;
			device.modbusEn = en;
			
			device.cmdSetModbusProto(new DevCmdCB() {
				
				@Override
				public void cb(boolean state) {
					if(!state){
						device.modbusEn = tmpEn;
					}
					
					if(cb != null){
						cb.cb(state);
					}
					
				}
			});
		}else{
			if(cb != null){
				cb.cb(true);
			}
		}
	}
	
	/**
	 * Picks the widgets and model slot for sockId, then sends cmdSetSocket only when the UI
	 * differs from the model. The model is changed first and restored on failure. An id other than
	 * A, B or C returns without invoking cb.
	 */
	private void doSocketSet(DevCmdCB cb,String sockId)
	{
		
		DevSocket socket;
		String protocol;
		int port;
		String ip;
		String mode;
		if(sockId.equals("A")){
			socket = device.socketA;
			protocol = (String)combSockaProtocol.getSelectedItem();
			String str = txtSockaPort.getText();
			// Empty or null port text becomes port 0. Other text goes through EUtil.strToInt.
			if(str == null || str.equals("")) port = 0;
			else port = EUtil.strToInt(str);		
			ip = txtSockaAddress.getText();
			mode = (String)combSockaMode.getSelectedItem();
		}else if(sockId.equals("B")){
			socket = device.socketB;
			protocol = (String)combSockbProtocol.getSelectedItem();
			String str = txtSockbPort.getText();
			if(str == null || str.equals("")) port = 0;
			else port = EUtil.strToInt(str);		
			ip = txtSockbAddress.getText();
			mode = (String)combSockbMode.getSelectedItem();
		}else if(sockId.equals("C")){
			socket = device.socketC;
			protocol = (String)combSockcProtocol.getSelectedItem();
			String str = txtSockcPort.getText();
			if(str == null || str.equals("")) port = 0;
			else port = EUtil.strToInt(str);		
			ip = txtSockcAddress.getText();
			mode = (String)combSockcMode.getSelectedItem();
		}else{
			return;
		}
		// Old values are captured so a failed cmdSetSocket can restore all four fields.
		final String tmpProto = socket.protocol;
		final int tmpPort = socket.port;
		final String tmpIp = socket.ip;
		final String tmpMode = socket.mode;
		
		// The slot counts as unchanged when the protocol is the same and either it is None, so
		// address, port and mode are ignored, or port and ip match and the mode matches. The mode
		// check is skipped for UDP. Example: stored TCP with port 8080 and LONG, against UI TCP
		// with 8080, the same ip and SHORT, differs and sends a command. The same change under UDP
		// does not.
		if(tmpProto.equals(protocol) 
				&& (
					(protocol.equals("None")) 
					||(
						(tmpPort==port) 
						&&
						tmpIp.equals(ip)
						&&
						(protocol.equals("UDP") || tmpMode.equals(mode))
					)
				)
			){
			
			if(cb != null) cb.cb(true);
		}else{
			// The model is written before the command, so cmdSetSocket is called with the slot
			// already holding the new values.
			socket.protocol = protocol;
			socket.port = port;
			socket.ip = ip;
			socket.mode = mode;
			device.cmdSetSocket(new DevCmdCB() {
				
				@Override
				public void cb(boolean state) {
					if(!state){
						socket.protocol = tmpProto;
						socket.port = tmpPort;
						socket.ip = tmpIp;
						socket.mode = tmpMode;
					}
					
					if(cb != null) cb.cb(state);
				}
			},sockId);
		}
	}
}
