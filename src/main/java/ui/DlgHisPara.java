/*
 * Reads the module's script parameters into a three-column table, names each key from the
 * best-matching profile file, and on 写入 sends every row back, then an end marker. It saves the
 * profile when a name changed. The constructor enters command mode first when needed, so readPara
 * runs only once the device takes commands. readPara sets prof and profFile, and doWrite uses them
 * again, so a rename goes to the same file the names came from.
 */
package ui;

import iot.DevCmdCB;
import iot.Device;
import iot.KeyName;
import iot.KeyValue;
import iot.Prof;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import util.ELog;
import util.EUtil;

/**
 * Modal dialog for the module's script parameters (AT+FLSPARA). The names come from the profile in
 * res/prof/ that best matches the keys read; edited names are saved back to that profile.
 */
public class DlgHisPara extends JDialog {
	private static final long serialVersionUID = 1L;
	private Device device;
	private Prof prof = new Prof();
	/**
	 * Kept when res/prof holds no .properties file; readPara replaces it otherwise.
	 */
	private String profFile = "res/prof/default.properties";
	private JTable table;
	private DefaultTableModel model;

	public DlgHisPara(Rectangle parent, Device dev) {
		device = dev;
		setTitle("脚本参数管理");
		setModal(true);
		setBounds((int) parent.getCenterX() - 260, (int) parent.getCenterY() - 200, 520, 400);
		
		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(null);
		setContentPane(contentPanel);
		
		model = new DefaultTableModel(new String[] { "参数", "名称", "值" }, 0) {
			private static final long serialVersionUID = 1L;
			
			@Override
			public boolean isCellEditable(int row, int column) {
				// Column 0 holds the key that doWrite looks rows up by, so only the name and value
				// can be edited.
				return column > 0;
			}
		};
		table = new JTable(model);
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setBounds(14, 14, 480, 290);
		contentPanel.add(scrollPane);
		
		JButton btnWrite = new JButton("写入");
		btnWrite.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doWrite();
			}
		});
		btnWrite.setBounds(380, 318, 113, 27);
		contentPanel.add(btnWrite);
		
		if (device.isIncmd()) {
			readPara();
		} else {
			device.cmdGetinCmd(new DevCmdCB() {
				@Override
				public void cb(boolean state) {
					if (state) {
						readPara();
					} else {
						ELog.Log(ELog.SCREENLOG, "GetinCmd failed!");
					}
				}
			});
		}
	}
	
	private void readPara() {
		device.cmdGetHisPara(new DevCmdCB() {
			@Override
			public void cb(boolean state) {
				if (!state) {
					ELog.Log(ELog.SCREENLOG, "cmdGetHisPara failed!");
					return;
				}
				// The profile that knows the most of the keys read names them.
				int best = -1;
				File[] files = new File("res/prof").listFiles();
				// best starts at -1, so even a profile matching no key is taken; with strict > a
				// tie keeps the earlier listed file, e.g. scores 2, 3, 3 pick the first file
				// scoring 3.
				for (int i = 0; files != null && i < files.length; i++) {
					if (files[i].getName().endsWith(".properties")) {
						Prof p = new Prof(files[i].getPath());
						int match = p.match(device.kvList);
						if (match > best) {
							best = match;
							prof = p;
							profFile = files[i].getPath();
						}
					}
				}
				for (int i = 0; i < device.kvList.size(); i++) {
					KeyValue kv = device.kvList.get(i);
					KeyName kn = prof.getName(kv.key);
					if (kn != null) {
						kv.keyName = kn.name;
					}
					String value;
					if (kv.type == KeyValue.TYPE_NUMBER) {
						value = kv.valueInt + "";
					} else if (kv.type == KeyValue.TYPE_BOOLEAN) {
						// Booleans show as 1 or 0, the form doWrite reads back.
						value = kv.valueBool ? "1" : "0";
					} else {
						value = kv.valueStr;
					}
					model.addRow(new Object[] { kv.key, kv.keyName, value });
				}
			}
		});
	}
	
	private void doWrite() {
		if (table.isEditing()) {
			// Commits a cell still being typed in, so the model holds its text before the rows are
			// read.
			table.getCellEditor().stopCellEditing();
		}
		boolean renamed = false;
		for (int i = 0; i < model.getRowCount(); i++) {
			KeyValue kv = device.findKeyValue((String) model.getValueAt(i, 0));
			String name = (String) model.getValueAt(i, 1);
			String value = (String) model.getValueAt(i, 2);
			if (kv.type == KeyValue.TYPE_NUMBER) {
				kv.valueInt = EUtil.strToInt(value);
			} else if (kv.type == KeyValue.TYPE_BOOLEAN) {
				// Any text but 0 counts as true, e.g. 1 or yes; number text that fails to parse
				// becomes 0 through strToInt.
				kv.valueBool = !value.equals("0");
			} else {
				kv.valueStr = value;
			}
			if (!name.equals(kv.keyName)) {
				kv.keyName = name;
				KeyName kn = prof.getName(kv.key);
				if (kn == null) {
					// A key the profile did not know gets a new entry carrying its hex display
					// flag.
					prof.keyNameList.add(new KeyName(kv.key, name, kv.hexShow));
				} else {
					kn.name = name;
				}
				renamed = true;
			}
			// Each command reads its reply before it returns, so the writes go one after another.
			device.cmdSetHisPara(kv.key, null);
		}
		// A null key closes the batch; DeviceTest shows it goes out as AT+FLSPARA=END after the
		// per-key lines.
		device.cmdSetHisPara(null, new DevCmdCB() {
			@Override
			public void cb(boolean state) {
				ELog.Log(ELog.SCREENLOG, "cmdSetHisPara End!");
			}
		});
		if (renamed) {
			prof.save(profFile);
		}
	}
}
