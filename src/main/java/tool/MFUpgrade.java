/*
 * A Swing frame that upgrades a module's firmware over a serial port. The user enters a target
 * version, an optional APPID and an image file, which are saved through Prof, and picks the port
 * settings. The start button opens the port through the shared SerialItf, then runs doStart on a
 * timer thread. While started is true, doStart waits for the module to enter command mode and
 * reads its versions. It then either waits for the module to be removed or sends the upgrade
 * command and streams the file with Xmodem. Each device command is asynchronous, and the loop
 * waits on mSignal until that command's callback releases it.
 */
package tool;

import gnu.io.CommPortIdentifier;

import iot.DevCmdCB;
import iot.Device;
import iot.Xmodem;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import serial.SerialItf;

import ui.DlgAlert;

import util.ELog;
import util.EUtil;

public class MFUpgrade extends JFrame {
	private static final long serialVersionUID = 1L;
	
	private JPanel contentPane;
	private JTextField txtVersion;
	private JTextField txtFile;
	
	private boolean started = false;
	/**
	 * Holds the port settings copied in by initUart, plus the version and appVersion values that
	 * doStart compares. It is reset after each upgrade and when the user stops.
	 */
	private Device device = new Device();
	private JProgressBar progressBar;
	private JComboBox<String> combCOM, combBaudrate, combDataBits,	combParity, combStopBits;
	/**
	 * Baud rate used while the module restarts after an upgrade (status 3). When it is 115200,
	 * initUart2 does not reopen the port.
	 */
	private JComboBox<String> combBaudrate2;
	private JLabel lblStatus, lblVersion;
	/**
	 * True while the port is at baud rate 2. initUart1, initUart2 and doXmodem check it to decide
	 * whether the port must be reopened.
	 */
	private boolean setBaudrate2 = false;
	
	/**
	 * The profile is loaded before the frame is built because the constructor reads Version,
	 * FileName and AppID from it.
	 */
	public static void main(String[] args) {
		Prof.sharedInstance().init();
		new MFUpgrade(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize())).setVisible(true);
	}
	
	/**
	 * Create the frame.
	 */
	public MFUpgrade(Rectangle bounds) {
		setTitle("升级工具 V1.1");

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 528, 406);
		// The fixed size set just above is kept, and the frame is centred on the given rectangle,
		// which main passes as the screen size.
		updateBounds(bounds);
		
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(null);
		
		JPanel panel = new JPanel();
		panel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "设置", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panel.setBounds(14, 13, 488, 100);
		contentPane.add(panel);
		panel.setLayout(null);
		
		JLabel lblVer = new JLabel("版本：");
		lblVer.setBounds(14, 29, 72, 18);
		panel.add(lblVer);
		
		txtVersion = new JTextField();
		txtVersion.setBounds(82, 26, 128, 24);
		panel.add(txtVersion);
		txtVersion.setColumns(10);
		
		JLabel lblFile = new JLabel("文件:");
		lblFile.setBounds(14, 63, 72, 18);
		panel.add(lblFile);
		
		txtFile = new JTextField();
		txtFile.setColumns(10);
		txtFile.setBounds(82, 60, 269, 24);
		panel.add(txtFile);
		
		JButton btnSelect = new JButton("...");
		btnSelect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String fileName = getFileName();
				txtFile.setText(fileName);
			}
		});
		btnSelect.setBounds(350, 59, 35, 27);
		panel.add(btnSelect);
		
		JButton btnSet = new JButton("设置");
		btnSet.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String ver = txtVersion.getText();
				// txtAppID is assigned later in this constructor; this listener runs only after
				// construction.
				String appId = txtAppID.getText();
				String fileName = txtFile.getText();
				// Version and file are required, but APPID may be empty. If either required field
				// is missing, nothing is saved.
				if(ver==null||ver.equals("")||fileName==null||fileName.equals(""))
				{
					DlgAlert dlg = new DlgAlert(getBounds(), 1, "警告","请输入版本和文件名！");
					dlg.setVisible(true);
					
					return;
				}
				
				Prof prof = Prof.sharedInstance();
				prof.Version = ver;
				prof.FileName = fileName;
				prof.AppID = appId;
				prof.save();
			}
		});
		btnSet.setBounds(399, 25, 79, 59);
		panel.add(btnSet);
		
		JPanel panel_3 = new JPanel();
		panel_3.setLayout(null);
		panel_3.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panel_3.setBounds(14, 120, 488, 226);
		contentPane.add(panel_3);
		
		JLabel label_2 = new JLabel("COM:");
		label_2.setBounds(14, 24, 62, 18);
		panel_3.add(label_2);
		
		combCOM = new JComboBox<String>();
		String[] comList = getPcUartList();
		combCOM.setModel(new DefaultComboBoxModel<String>(comList));
		if(comList.length>0)
			combCOM.setSelectedIndex(0);
		combCOM.setBounds(100, 21, 110, 24);
		panel_3.add(combCOM);
		
		final JButton btnStart = new JButton("开始");
		btnStart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(!started)
				{
					String ver = txtVersion.getText();
					String fileName = txtFile.getText();
					// Starting also requires that the file is readable, and this is checked before
					// the port is opened.
					if(ver==null||ver.equals("")||fileName==null||fileName.equals("")||!new File(fileName).canRead())
					{
						DlgAlert dlg = new DlgAlert(getBounds(), 1, "警告", "请输入版本和文件名！");
						dlg.setVisible(true);
						
						return;
					}
					
					// The loop starts only if the port connects. Otherwise the button text and
					// started stay unchanged.
					if(initUart())
					{
						lblStatus.setText("开始测试...");
						lblStatus.setForeground(Color.black);
						
						started = true;
						// doStart runs on the timer thread after 100 ms, so its blocking waits do
						// not hold the Swing event thread.
						startTimer();
						btnStart.setText("结束");
					}
				}
				else
				{
					// Stopping asks any running Xmodem transfer to stop and clears started, so the
					// doStart loop exits after its current step. It then closes the port and
					// resets the device.
					Xmodem xmodem = Xmodem.sharedInstance();
					xmodem.setStop(true);
					started = false;
					uartStop();
					btnStart.setText("开始");
				}
			}
		});
		btnStart.setBounds(412, 52, 62, 66);
		panel_3.add(btnStart);
		
		progressBar = new JProgressBar();
		progressBar.setStringPainted(true);
		progressBar.setBounds(14, 131, 460, 14);
		panel_3.add(progressBar);
		
		JButton btnRefresh = new JButton("刷新");
		btnRefresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String[] comList = getPcUartList();
				combCOM.setModel(new DefaultComboBoxModel<String>(comList));
				if(comList.length>0)
					combCOM.setSelectedIndex(0);
			}
		});
		btnRefresh.setBounds(224, 20, 62, 27);
		panel_3.add(btnRefresh);
		
		JLabel label = new JLabel("波特率:");
		label.setBounds(14, 58, 72, 18);
		panel_3.add(label);
		
		combBaudrate = new JComboBox<String>();
		combBaudrate.setModel(new DefaultComboBoxModel<String>(new String[] {"2400", "4800", "9600", "14400", "19200", "38400", "57600", "115200", "230400", "380400", "460800"}));
		// Index 7 is "115200".
		combBaudrate.setSelectedIndex(7);
		combBaudrate.setBounds(100, 55, 110, 24);
		panel_3.add(combBaudrate);
		
		JLabel label_1 = new JLabel("数据位:");
		label_1.setBounds(14, 92, 72, 18);
		panel_3.add(label_1);
		
		combDataBits = new JComboBox<String>();
		combDataBits.setModel(new DefaultComboBoxModel<String>(new String[] {"5", "6", "7", "8"}));
		// Index 3 is 8 data bits.
		combDataBits.setSelectedIndex(3);
		combDataBits.setBounds(100, 89, 110, 24);
		panel_3.add(combDataBits);
		
		JLabel label_3 = new JLabel("校验位:");
		label_3.setBounds(224, 56, 62, 18);
		panel_3.add(label_3);
		
		combParity = new JComboBox<String>();
		combParity.setModel(new DefaultComboBoxModel<String>(new String[] {"None", "EVEN", "ODD"}));
		combParity.setSelectedIndex(0);
		combParity.setBounds(290, 53, 110, 24);
		panel_3.add(combParity);
		
		JLabel label_4 = new JLabel("停止位:");
		label_4.setBounds(224, 92, 62, 18);
		panel_3.add(label_4);
		
		combStopBits = new JComboBox<String>();
		combStopBits.setModel(new DefaultComboBoxModel<String>(new String[] {"1", "2"}));
		combStopBits.setSelectedIndex(0);
		combStopBits.setBounds(290, 89, 110, 24);
		panel_3.add(combStopBits);
		
		lblStatus = new JLabel("");
		lblStatus.setFont(new Font("微软雅黑", Font.PLAIN, 24));
		lblStatus.setHorizontalAlignment(SwingConstants.CENTER);
		lblStatus.setBounds(102, 158, 372, 55);
		panel_3.add(lblStatus);
		
		JLabel label_5 = new JLabel("模块版本:");
		label_5.setBounds(14, 167, 85, 18);
		panel_3.add(label_5);
		
		lblVersion = new JLabel("");
		lblVersion.setBounds(14, 195, 85, 18);
		panel_3.add(lblVersion);
		
		JLabel label_6 = new JLabel("波特率_2:");
		label_6.setBounds(288, 24, 72, 18);
		panel_3.add(label_6);
		
		combBaudrate2 = new JComboBox<String>();
		combBaudrate2.setModel(new DefaultComboBoxModel<String>(new String[] {"2400", "4800", "9600", "14400", "19200", "38400", "57600", "115200", "230400", "380400", "460800"}));
		combBaudrate2.setSelectedIndex(7);
		combBaudrate2.setBounds(364, 21, 110, 24);
		panel_3.add(combBaudrate2);
		
		// Saved profile values fill the form. APPID is filled once its field is created below.
		Prof prof = Prof.sharedInstance();
		txtVersion.setText(prof.Version);
		txtFile.setText(prof.FileName);
		
		txtAppID = new JTextField();
		txtAppID.setBounds(299, 26, 86, 24);
		panel.add(txtAppID);
		txtAppID.setColumns(10);
		txtAppID.setText(prof.AppID);
		
		JLabel lblAppid = new JLabel("APPID:");
		lblAppid.setBounds(228, 29, 57, 18);
		panel.add(lblAppid);
	}
	
	private void uartStop()
	{
		SerialItf serialItf = SerialItf.sharedInstance();
		serialItf.disconnect();
		device.reset();
	}
	
	/**
	 * Copies the chosen settings into device and opens the port, returning whether connect
	 * succeeded. initUart1, initUart2 and doXmodem later reuse pcCOM and pcBaudrate from here.
	 */
	private boolean initUart()
	{
		SerialItf serialItf = SerialItf.sharedInstance();
		device.pcCOM = (String) combCOM.getSelectedItem();
		device.pcBaudrate = Integer.parseInt((String) combBaudrate.getSelectedItem());
		device.pcDatabits = Integer.parseInt((String)combDataBits.getSelectedItem());
		device.pcStopbits = Integer.parseInt((String)combStopBits.getSelectedItem());
		device.pcParity = (String)combParity.getSelectedItem();
		serialItf.set(device.pcCOM, device.pcBaudrate, device.pcDatabits, device.pcStopbits, device.pcParity);
		return serialItf.connect();
	}
	
	/**
	 * Moves the port to baud rate 2 at 8N1 with no parity. When baud rate 2 is 115200, the port is
	 * left as is and only the flag is set, since doXmodem has already put it at 115200. If
	 * reconnecting fails, the flag stays false, so the next status-3 pass in doStart tries again.
	 */
	private boolean initUart2()
	{
		int baud2 = Integer.parseInt((String) combBaudrate2.getSelectedItem());
		if(115200!=baud2)
		{
			SerialItf serialItf = SerialItf.sharedInstance();
			serialItf.disconnect();
			
			serialItf.set(this.device.pcCOM, baud2, 8, 1, "None");
			if(serialItf.connect())
			{
				setBaudrate2 = true;
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			setBaudrate2 = true;
			return true;
		}
	}
	
	/**
	 * Moves the port back to the primary baud rate, always at 8N1 with no parity rather than the
	 * chosen data, stop and parity settings. When the primary rate equals baud rate 2, the port is
	 * not reopened. If reconnecting fails, the flag stays true and the next status-0 pass retries.
	 */
	private boolean initUart1()
	{
		int baud2 = Integer.parseInt((String) combBaudrate2.getSelectedItem());
		if(this.device.pcBaudrate!=baud2)
		{
			SerialItf serialItf = SerialItf.sharedInstance();
			serialItf.disconnect();
			serialItf.set(this.device.pcCOM, this.device.pcBaudrate, 8, 1, "None");
			if(serialItf.connect())
			{
				setBaudrate2 = false;
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			setBaudrate2 = false;
			return true;
		}
	}

	/**
	 * Opens a file chooser in the work home's files folder and returns the chosen absolute path.
	 */
	private String getFileName() {
		JFileChooser jfc = new JFileChooser();

		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY); // 设置选择显示的文件类型

		String workHome = EUtil.getWorkHome();
		File dir = new File(workHome+"/files/");
		jfc.setCurrentDirectory(dir);
		int ret = jfc.showDialog(new JLabel(), "选择"); // 显示打开的文件对话框

		File file = jfc.getSelectedFile(); // 使用文件类获取选择器选择的文件
		if (ret == JFileChooser.APPROVE_OPTION && file != null) {
			return file.getAbsolutePath();
		}
		// Cancelled: the path already entered stays.
		return txtFile.getText();
	}
	
	/**
	 * Returns the serial port names in enumeration order. With no ports it returns an empty array
	 * rather than null, so the length checks in the callers work.
	 */
	private String[] getPcUartList() {
		String[] uartList = null;
		
		ArrayList<CommPortIdentifier> comList = getAvailableSerialPorts();
		int len = comList.size();
		if (len != 0) {
			uartList = new String[len];
			for (int i = 0; i < len; i++) {
				CommPortIdentifier com = comList.get(i);
				uartList[i] = com.getName();
			}
		}
		else
		{
			uartList = new String[0];
		}

		return uartList;
	}

	/**
	 * Keeps only identifiers of type PORT_SERIAL from the RXTX port enumeration and skips all
	 * other port types.
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList<CommPortIdentifier> getAvailableSerialPorts() {
		ArrayList<CommPortIdentifier> ports = new ArrayList<CommPortIdentifier>();

		Enumeration thePorts = CommPortIdentifier.getPortIdentifiers();
		while (thePorts.hasMoreElements()) {
			CommPortIdentifier com = (CommPortIdentifier) thePorts.nextElement();
			switch (com.getPortType()) {
			case CommPortIdentifier.PORT_SERIAL:
				try {
					ports.add(com);
				} catch (Exception e) {
					System.out.println("Failed to open port " + com.getName() + e);
				}
			}
		}
		return ports;
	}
	
	/**
	 * One timer thread, reused for each start.
	 */
	private Timer delayTimer = new Timer();

	private void startTimer() {
		delayTimer.schedule(new TimerTask() {
			public void run() {
				doStart();
			}
		}, 100);
	}
	
	/**
	 * Each command helper issues an asynchronous command whose callback calls release, and then
	 * calls acquire itself. doStart calls acquire before its loop and release after it.
	 */
	private SpringLock mSignal = SpringLock.getLock(-1);
	// 0-wait for module, 1-connected, 2-upgrading, 3-restarting, 4-version ok
	private int actionStatus = 0;
	private JTextField txtAppID;
	/**
	 * Version and APPID are read once, so edits made during a run are not used. The states move as
	 * follows. In 0, getInCmd sets 1 once the module answers. In 1, versions are read; a match
	 * moves to 4, otherwise the upgrade runs and moves to 3. In 3, getInCmd polls at baud rate 2
	 * until the restarted module answers, which gives 1 again and then 4 if the new versions
	 * match. In 4, checkRemove sets 0 once the module is gone, ready for the next one.
	 */
	private void doStart()
	{
		String version = txtVersion.getText();
		String appVer = txtAppID.getText();
		
		mSignal.acquire();
		
		actionStatus = 0;
		this.setBaudrate2 = false;
		while(started)
		{
			if(actionStatus==0||actionStatus==3)
			{
				// The port is set to the matching rate before polling. While waiting for a new
				// module it uses the primary rate; while waiting for a restart it uses baud rate
				// 2.
				if(actionStatus==0)
				{
					if(this.setBaudrate2)
						initUart1();
					
					lblStatus.setText("请连接模块");
					lblStatus.setForeground(Color.red);
					lblVersion.setText("");
				}
				else
				{
					if(!this.setBaudrate2)
						initUart2();
					
					lblStatus.setText("模块重启中");
					lblStatus.setForeground(Color.orange);
				}
				
				// getInCmd changes actionStatus only on success. Otherwise the loop comes back
				// here and polls again.
				getInCmd();
			}
			
			if(actionStatus==1)
			{
				lblStatus.setText("连接设备成功");
				lblStatus.setForeground(Color.orange);
				
				readVersion();
				readAppVer();
				// The upgrade is skipped only when both the firmware version and the APPID match
				// the values typed in the form; an APPID left empty is not checked.
				if(device.version.equals(version)&&(appVer.equals("")||device.appVersion.equals(appVer)))
				{
					this.lblVersion.setText(this.device.version);
					
					System.out.println("Check Version OK!");

					actionStatus = 4;
				}
				else
				{
					// Status 2 is set before sending. sendUpgrade waits for the command's
					// callback, and then _doUpgrade blocks until the Xmodem transfer ends.
					actionStatus = 2;
					
					lblStatus.setText("升级中...");
					lblStatus.setForeground(Color.orange);
					
					sendUpgrade();
					
					System.out.println("Upgrade finished!");
					
					_doUpgrade();
					
					// Status 3 makes the next pass switch to baud rate 2 and wait for the
					// restarted module to answer.
					device.reset();
					actionStatus = 3;
				}
				
				// Shown after both branches. After an upgrade, the next status-3 pass replaces
				// this text with the restart message.
				lblStatus.setText("完成,可取走设备!");
				lblStatus.setForeground(Color.green);
			}
			
			// While the module stays attached, each pass sends one more probe.
			if(actionStatus==4)
			{
				checkRemove();
			}
		}
		
		mSignal.release();
		System.out.println("End doStart");
	}
	
	/**
	 * A failed probe is taken as removal and returns the loop to status 0. On success the status
	 * stays 4, so doStart probes again on its next pass.
	 */
	private void checkRemove()
	{		
		device.cmdEmpty(new DevCmdCB() {
			@Override
			public void cb(boolean state) {
				if(!state)
				{
					System.out.println("Removed!");
					actionStatus = 0;
				}
				mSignal.release();
			}
		});
		mSignal.acquire();
	}
	
	/**
	 * The frame size comes from the profile. A failed command is only logged, and doStart goes on
	 * to the file transfer anyway.
	 */
	private void sendUpgrade()
	{
		Prof prof = Prof.sharedInstance();
		
		device.cmdUpgrade(new DevCmdCB() {
			@Override
			public void cb(boolean state) {
				if(state)
				{
					System.out.println("cmdUpgrade End!");
				}
				else
				{
					ELog.Log(ELog.SCREENLOG, "cmdUpgrade failed!");
				}
				
				mSignal.release();
			}
		}, prof.upgradeFrameSize);
		
		mSignal.acquire();
	}
	
	/**
	 * doStart compares device.version after this returns. A failure only skips the log line.
	 */
	private void readVersion()
	{
		device.cmdVersion(new DevCmdCB() {
			@Override
			public void cb(boolean state) {
				if(state)
				{
					System.out.println("readVersion OK!");
				}
					
				mSignal.release();
			}
		});
		mSignal.acquire();
	}
	
	private void readAppVer()
	{
		device.cmdAppVersion(new DevCmdCB() {
			@Override
			public void cb(boolean state) {
				if(state)
				{
					System.out.println("readAppVer OK!");
				}
					
				mSignal.release();
			}
		});
		mSignal.acquire();
	}
		
	/**
	 * The command is sent only when device is not already in command mode. Otherwise this returns
	 * at once without touching actionStatus.
	 */
	private void getInCmd()
	{
		if(!device.isIncmd())
		{
			device.cmdGetinCmd(new DevCmdCB() {
				@Override
				public void cb(boolean state) {
					if(state)
					{
						System.out.println("GetinCmd OK!");
						
						actionStatus = 1;
					}
					mSignal.release();
				}
			});
			mSignal.acquire();
		}
	}
	
	/**
	 * Runs on the upgradeTimer thread while _doUpgrade waits on the Xmodem stop flag.
	 */
	private void doXmodem() {
		SerialItf serialItf = SerialItf.sharedInstance();
		// The transfer always runs at 115200 8N1. The port is reopened only when the configured
		// baud rate differs or the port was moved to baud rate 2, which then has to be set again
		// after the restart. A failed reconnect is only logged, and the send is still attempted.
		if (device.pcBaudrate != 115200 || setBaudrate2) {
			serialItf.disconnect();
			setBaudrate2 = false;
			serialItf.set(device.pcCOM, 115200, 8, 1, "None");
			if (serialItf.connect()) {
				ELog.Log(ELog.SCREENLOG, "UART Reconnect to 115200!");
			} else {
				ELog.Log(ELog.SCREENLOG, "UART Reconnect Failed!");
			}
		}
		
		// The whole file is sent in one call, and Xmodem updates progressBar as it goes.
		byte[] data = readFile(txtFile.getText());
		Xmodem xmodem = Xmodem.sharedInstance();
		System.out.println("Send data len="+data.length);
		if(xmodem.send(data, data.length, progressBar))
			System.out.print("Finished!!!!");
		else
			System.out.print("Upgrade failed!!!!");
	}
	
	private byte[] readFile(String fileName)
	{	
		DataInputStream in = null;
	    // Holds the whole file. Only the bytes actually read are copied out. If opening or reading
	    // fails, the result is whatever was read, possibly an empty array.
	    byte[] buffer = new byte[(int) new File(fileName).length()];
	    int len = 0;
	    
		try {
			in = new DataInputStream (new FileInputStream (fileName));
			// Reads one byte at a time until available reports nothing left.
			while(in.available()>0)
			{
				byte value = in.readByte();
				buffer[len] = value;
				len++;
			}
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		byte[] ret = new byte[len];
		System.arraycopy(buffer, 0, ret, 0, len);
	    
	    return ret;
	}
	
	private Timer upgradeTimer = new Timer();
	/**
	 * doXmodem runs on a separate timer thread after 100 ms. This method then waits in two phases,
	 * polling every 100 ms: first until Xmodem reports it is no longer stopped (the transfer has
	 * begun), then until it is stopped again.
	 */
	private void _doUpgrade()
	{
		upgradeTimer.schedule(new TimerTask() {
			public void run() {
				doXmodem();
			}
		}, 100);
		
		Xmodem xmodem = Xmodem.sharedInstance();
		while(xmodem.isStopped())
		{
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		while(!xmodem.isStopped())
		{
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Centres the current frame size on the given rectangle and clamps it to the top-left. For
	 * example, a 1920x1080 screen and a 528x406 frame give left 960-264=696 and top 540-203=337.
	 */
	private void updateBounds(Rectangle bounds)
	{
		Rectangle boundsNow = getBounds();
		int centx = (int)bounds.getCenterX();
		int centy = (int)bounds.getCenterY();
		int width = (int)boundsNow.getWidth();
		int height = (int)boundsNow.getHeight();
		
		int left = centx-width/2>0?centx-width/2:0;
		int top = centy-height/2>0?centy-height/2:0;
		
		setBounds(left, top, width, height);
	}
}
