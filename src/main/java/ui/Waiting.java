package ui;

import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Small non-modal 请稍候 window shown centred on the parent while a device command runs. Both calls
 * come from the event thread and from timer threads, so they are queued on the event thread in
 * order. Hiding disposes the window, so a window manager that maps it late cannot keep it on screen.
 */
public class Waiting {
	private static JWindow window = null;
	
	public static void showView(final Rectangle parent) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (window == null) {
					window = new JWindow();
					JLabel label = new JLabel("请稍候...");
					label.setHorizontalAlignment(SwingConstants.CENTER);
					window.getContentPane().add(label);
				}
				window.setBounds((int) parent.getCenterX() - 60, (int) parent.getCenterY() - 20, 120, 40);
				window.setVisible(true);
			}
		});
	}
	
	public static void hideView() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (window != null) {
					window.dispose();
				}
			}
		});
	}
}
