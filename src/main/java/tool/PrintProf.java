/*
 * A singleton Properties object for print settings. On first access it loads res/print.properties,
 * picks the customer (CJSJ when unset), then loads that customer's file on top and takes the two
 * QR templates from it. getQRCode1 and getQRCode2 put the given code in place of every %IMEI%
 * placeholder.
 */
package tool;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class PrintProf extends Properties {
	private static final long serialVersionUID = 1L;
	
	private static PrintProf instance = null;
	
	/**
	 * These defaults last only until init. There, the QR fields become the property values, which
	 * are null when the key is absent, and the getters then return "".
	 */
	public String customerId = "CJSJ";
	public String qrCode1 = "http://qr.example/monitor/do/wx?method=getdevinfo&id=%IMEI%";
	public String qrCode2 = "http://qr.example/monitor/do/wx?method=getdevinfo&id=%IMEI%";
	
	private PrintProf()
	{
		// Assigned before init, because init works through instance.
		instance = this;
		
		init();
	}
	
	public static PrintProf sharedInstance()
	{
		if(instance==null)
			new PrintProf();
		
		return instance;
	}
	
	public String getQRCode1(String code)
	{
		if(qrCode1==null)
			return "";
		
		if(qrCode1.indexOf("%IMEI%")>=0)
		{
			return qrCode1.replaceAll("%IMEI%", code);
		}
		else
		{
			return qrCode1;
		}
	}
	
	public String getQRCode2(String code)
	{
		if(qrCode2==null)
			return "";
		
		if(qrCode2.indexOf("%IMEI%")>=0)
		{
			return qrCode2.replaceAll("%IMEI%", code);
		}
		else
		{
			return qrCode2;
		}
	}
	
	/**
	 * If either file is missing or unreadable, the error is printed and the remaining steps are
	 * skipped, so the fields keep the values they had at that point.
	 */
	private void init()
	{
		instance.clear();
		try {
			FileInputStream fis = new FileInputStream("res/print.properties");
			instance.load(fis);
			fis.close();
			
			customerId = instance.getProperty("CUSTOMER");
			if(customerId==null||customerId.equals(""))
				customerId="CJSJ";
			
			String custFile = "res/cust/"+customerId+".properties";
			fis = new FileInputStream(custFile);
			instance.load(fis);
			fis.close();
			
			qrCode1 = instance.getProperty("QRCODE1");
			qrCode2 = instance.getProperty("QRCODE2");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
