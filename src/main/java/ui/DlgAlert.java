package ui;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Modal message box centred on the parent's bounds, closed by its one 确定 button. Type 1 is the
 * only type the tools use.
 */
public class DlgAlert extends JDialog {
	private static final long serialVersionUID = 1L;

	public DlgAlert(Rectangle parent, int type, String title, String text) {
		setTitle(title);
		setModal(true);
		setBounds((int) parent.getCenterX() - 150, (int) parent.getCenterY() - 75, 300, 150);
		
		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(null);
		setContentPane(contentPanel);
		
		JLabel lblText = new JLabel(text);
		lblText.setHorizontalAlignment(SwingConstants.CENTER);
		lblText.setBounds(10, 15, 270, 30);
		contentPanel.add(lblText);
		
		JButton btnOk = new JButton("确定");
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		btnOk.setBounds(100, 60, 93, 27);
		contentPanel.add(btnOk);
	}
}
