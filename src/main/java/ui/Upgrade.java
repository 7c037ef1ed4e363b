/*
 * Lets the user pick a file and reads it whole. It makes sure the module is in command mode, then
 * sends the upgrade command with the configured frame size. On success, a new thread streams the
 * bytes by XMODEM and drives the progress bar. Each failure point writes 升级失败! to the status
 * label, and after the transfer the device is reset whatever the outcome.
 */
package ui;

import iot.DevCmdCB;
import iot.Device;
import iot.Xmodem;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

import util.EUtil;

/**
 * Modal dialog that sends a firmware file to the module: AT+UPGRADE, then the XMODEM transfer with
 * its progress. The module restarts afterwards, so the device's flags are reset.
 */
public class Upgrade extends JDialog {
	private static final long serialVersionUID = 1L;
	private Device device;
	private JTextField txtFile;
	private JProgressBar progressBar;
	private JLabel lblStatus;

	public Upgrade(Rectangle parent, Device dev) {
		device = dev;
		setTitle("设备升级");
		setModal(true);
		setBounds((int) parent.getCenterX() - 220, (int) parent.getCenterY() - 100, 440, 200);
		
		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(null);
		setContentPane(contentPanel);
		
		JLabel lblFile = new JLabel("文件:");
		lblFile.setBounds(14, 20, 50, 18);
		contentPanel.add(lblFile);
		
		txtFile = new JTextField();
		txtFile.setBounds(64, 17, 280, 24);
		contentPanel.add(txtFile);
		
		JButton btnSelect = new JButton("...");
		btnSelect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The chooser opens at files/ under the working folder.
				JFileChooser jfc = new JFileChooser(EUtil.getWorkHome() + "/files/");
				if (jfc.showDialog(txtFile, "选择") == JFileChooser.APPROVE_OPTION) {
					txtFile.setText(jfc.getSelectedFile().getAbsolutePath());
				}
			}
		});
		btnSelect.setBounds(344, 16, 35, 27);
		contentPanel.add(btnSelect);
		
		JButton btnStart = new JButton("开始");
		btnStart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doUpgrade();
			}
		});
		btnStart.setBounds(320, 55, 93, 27);
		contentPanel.add(btnStart);
		
		progressBar = new JProgressBar();
		progressBar.setStringPainted(true);
		progressBar.setBounds(14, 95, 400, 14);
		contentPanel.add(progressBar);
		
		lblStatus = new JLabel("");
		lblStatus.setBounds(14, 120, 400, 24);
		contentPanel.add(lblStatus);
	}
	
	private void doUpgrade() {
		// An empty path stops before any file or device access and shows the modal alert.
		if (txtFile.getText().equals("")) {
			DlgAlert dlg = new DlgAlert(getBounds(), 1, "警告", "请输入文件名！");
			dlg.setVisible(true);
			return;
		}
		final byte[] data;
		try {
			// data is final so the callbacks below can capture it.
			data = Files.readAllBytes(Paths.get(txtFile.getText()));
		} catch (IOException e) {
			lblStatus.setText("文件读取失败!");
			return;
		}
		if (device.isIncmd()) {
			sendUpgrade(data);
		} else {
			device.cmdGetinCmd(new DevCmdCB() {
				@Override
				public void cb(boolean state) {
					if (state) {
						sendUpgrade(data);
					} else {
						lblStatus.setText("升级失败!");
					}
				}
			});
		}
	}
	
	private void sendUpgrade(final byte[] data) {
		device.cmdUpgrade(new DevCmdCB() {
			@Override
			public void cb(boolean state) {
				if (!state) {
					lblStatus.setText("升级失败!");
					return;
				}
				lblStatus.setText("升级中...");
				// The transfer waits on the module's replies, so it runs off the event thread.
				new Thread(new Runnable() {
					public void run() {
						// DeviceTest shows a frame size of 128 gives 0x01 frames and 1024 gives
						// 0x02 frames, with the last frame zero-padded, e.g. 300 bytes at 128 go
						// out as 384.
						boolean ok = Xmodem.sharedInstance().send(data, data.length, progressBar);
						lblStatus.setText(ok ? "升级成功!" : "升级失败!");
						// Runs after success and failure alike, so the device's flags never
						// outlive the transfer.
						device.reset();
					}
				}).start();
			}
		}, tool.Prof.sharedInstance().upgradeFrameSize);
	}
}
