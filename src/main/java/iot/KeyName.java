/*
 * Holds one profile entry: its key, display name and hexShow setting.
 */
package iot;

public class KeyName {
	public String key;
	public String name;
	public int hexShow;
	
	public KeyName(String key,String name,int hexShow){
		this.key = key;
		this.name = name;
		this.hexShow = hexShow;
	}
}
