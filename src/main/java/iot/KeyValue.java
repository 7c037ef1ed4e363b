/*
 * Holds one key with a typed value. Only the value field that matches the constructor used is set,
 * and keyName starts as a copy of key.
 */
package iot;

public class KeyValue {
	public static final int TYPE_NUMBER = 0x00;
	public static final int TYPE_STRSTR = 0x01;
	public static final int TYPE_STRHEX = 0x02;
	public static final int TYPE_BOOLEAN = 0x03;
	
	public String key;
	public String keyName;
	public int type;
	public int valueInt;
	public String valueStr;
	public boolean valueBool;
	/**
	 * Stays -1 unless the String constructor gets TYPE_STRHEX, which sets it to 0.
	 */
	public int hexShow = -1;
	
	public KeyValue(String key,int type,int value){
		this.key = key;
		this.keyName = key;
		this.type = type;
		this.valueInt = value;
	}
	
	public KeyValue(String key,int type,String value){
		this.key = key;
		this.keyName = key;
		this.type = type;
		this.valueStr = value;
		if(type == TYPE_STRHEX){
			hexShow = 0;
		}
	}
	
	public KeyValue(String key,int type,boolean value){
		this.key = key;
		this.keyName = key;
		this.type = type;
		this.valueBool = value;
	}
}
