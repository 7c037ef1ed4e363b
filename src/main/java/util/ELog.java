package util;

import javax.swing.JTextArea;

/**
 * SCREENLOG lines go to the registered text area, BOTHLOG lines there and to standard output.
 * With no area registered, both go to standard output.
 */
public class ELog {
	public static final int SCREENLOG = 0;
	public static final int BOTHLOG = 1;
	
	private static JTextArea textArea = null;
	
	public static void registTextArea(JTextArea area) {
		textArea = area;
	}
	
	public static void Log(int type, String str) {
		if (textArea == null || type == BOTHLOG) {
			System.out.println(str);
		}
		if (textArea != null) {
			textArea.append(str + "\n");
		}
	}
}
