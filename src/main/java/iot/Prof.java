/*
 * Reads a properties file into KeyName entries, compares them with a list of KeyValue items, and
 * can write them back. Each value is split at commas into a name and an optional hexShow number.
 * match scores how many profile keys appear in the list, getName looks up one entry, and save
 * stores every entry as name,hexShow.
 */
package iot;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import util.EUtil;

public class Prof extends Properties {
	private static final long serialVersionUID = 1L;
	public ArrayList<KeyName> keyNameList = new ArrayList<KeyName>();
	
	/**
	 * A missing or unreadable file is printed and leaves keyNameList empty.
	 */
	public Prof(String fileName){
		try {
			FileInputStream fis = new FileInputStream(fileName);
			load(fis);
			fis.close();
			Enumeration enum1 = propertyNames();
			while (enum1.hasMoreElements()) {
				String strKey = (String) enum1.nextElement();
				String strValue = getProperty(strKey);
				// "Temp,1" gives name Temp and hexShow EUtil.strToInt("1"), and "Temp" gives
				// hexShow -1. A value with three or more parts keeps the whole string as its name,
				// with hexShow 0.
				String splits[] = strValue.split(",");
				int hexShow = 0;
				if(splits.length == 1){
					strValue = splits[0];
					hexShow = -1;
				} else if(splits.length == 2){
					strValue = splits[0];
					hexShow = EUtil.strToInt(splits[1]);
				}
				
				System.out.println(strKey + "=" + strValue);
				KeyName kn = new KeyName(strKey,strValue,hexShow);
				keyNameList.add(kn);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public Prof(){}
	
	/**
	 * Percentage of profile keys present in kvList, rounded down: 3 of 4 gives 75. An empty
	 * profile, such as one whose file could not be read, matches 0.
	 */
	public int match(ArrayList<KeyValue> kvList){
		int num = keyNameList.size();
		int match = 0;
		
		for(int i=0;i<num;i++){
			KeyName kn = keyNameList.get(i);
			if(find(kvList,kn.key)){
				match++;
			}
		}
		
		return num == 0 ? 0 : match*100/num;
	}
	
	/**
	 * Keys are compared exactly, case included.
	 */
	private boolean find(ArrayList<KeyValue> kvList,String key){
		for(int i=0;i<kvList.size();i++){
			KeyValue kv = kvList.get(i);
			if(kv.key.equals(key)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the first entry with that key, or null.
	 */
	public KeyName getName(String key){
		for(int i=0;i<keyNameList.size();i++){
			KeyName kn = keyNameList.get(i);
			if(kn.key.equals(key)){
				return kn;
			}
		}
		return null;
	}
	
	/**
	 * Entries that were read without a hexShow are written back as name,-1.
	 */
	public void save(String fileName){
		try {
			for(int i=0;i<keyNameList.size();i++){
				KeyName kn = keyNameList.get(i);
				setProperty(kn.key,kn.name + "," + kn.hexShow);
			}
			FileOutputStream fos = new FileOutputStream(fileName);
			store(fos,"");
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
