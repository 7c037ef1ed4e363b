/*
 * Drives a label printer through the native TSCLIB library, which JNA loads. doPrint opens the
 * port and sets up the label. It then fills the printer buffer with a barcode, the code as text, a
 * QR code, a stored PCX image and a caption, prints one label and closes the port. The nested
 * interface mirrors the library's stdcall functions, and most of their numeric arguments are
 * passed as strings.
 */
package tool;

import com.sun.jna.Native;
import com.sun.jna.win32.StdCallLibrary;

public class TcsPrint {
    public interface TscLibDll extends StdCallLibrary {
        // JNA proxy for the native TSCLIB library
        TscLibDll INSTANCE = (TscLibDll) Native.loadLibrary("TSCLIB",
            TscLibDll.class);
         int about();
        /**
         * 打开端口
         */
         int openport(String driverName);
        /**
         * 关闭端口
         */
         int closeport();
        /**
         * 发送命令
         */
         int sendcommand(String command);
        /**
         * 设置标签
         */
         int setup(String Width, String Height, String Speed,
            String Density, String Sensor, String Vertical, String Offset);
        /**
         * 下载PCX图片
         */
         int downloadpcx(String filename, String image_name);
        /**
         * 绘制条码
         */
         int barcode(String x, String y, String type, String height,
            String readable, String rotation, String narrow, String wide,
            String content);
        /**
         * 打印机字体
         */
         int printerfont(String x, String y, String font_name,
            String rotation, String x_multiplication,
            String y_multiplication, String content);
        /**
         * 清理缓冲区
         */
         int clearbuffer();
        /**
         * 打印标签
         */
         int printlabel(String quantity, String copy);
        /**
         * 走纸
         */
         int formfeed();
         int nobackfeed();
        /**
         * Windows 字体
         */
         int windowsfont(int x, int y, int font_height,
            int rotation, int font_style, int font_underline,
            String font_name, String content);
    }
    public static void doPrint(String code){
      // The port is opened by a fixed driver name. Every return code below is ignored, so a failed
      // step does not stop the later calls.
      TscLibDll.INSTANCE.openport("TSC TTP-342M Pro");
      TscLibDll.INSTANCE.setup("60", "90", "5", "15", "0", "2", "0");
      TscLibDll.INSTANCE.sendcommand("SET TEAR ON");
        // Clearing here, after setup and before any drawing, keeps leftover buffer content off
        // this label.
        TscLibDll.INSTANCE.clearbuffer();
        TscLibDll.INSTANCE.barcode("20", "180", "128", "70", "0", "0", "5",
                "2", code);
        TscLibDll.INSTANCE.windowsfont(20, 252, 40, 0, 2, 0, "Arial Unicode MS", code);
        // The QR content is a link with the code appended as its last query value.
        String command = "QRCODE 200,400,L,9,A,0,M2,S3,\"http://devices.example/monitor/do/wx?method=getdevinfo&id="+code+"\"";
       TscLibDll.INSTANCE.sendcommand(command);
        
       // PUTPCX places an image already held in printer memory under the name 1.PCX; nothing is
       // downloaded here.
       command = "PUTPCX 10,40,\"1.PCX\"";
       TscLibDll.INSTANCE.sendcommand(command);
       TscLibDll.INSTANCE.windowsfont(15, 800, 40, 0, 2, 0, "Arial", toGBK("\ufffd\ufffd\ufffd\ufffd\ufffd\u00b6\ufffd"));
        TscLibDll.INSTANCE.printlabel("1", "1");
        TscLibDll.INSTANCE.closeport();
    }
    private static String toGBK(String str){
        try {
            // Encodes the text to UTF-8 and decodes it with UTF-8 again, returning empty text if
            // either step throws.
            byte[] b = str.getBytes("UTF-8");
            return new String(b, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

}
