/*
 * Holds one named setting as a plain record: an int id, a name and a string value, each read and
 * set through its own getter and setter. The two-argument constructor leaves the id at 0, and the
 * tasks in this package build these records to pass to replaceSetting.
 */
package ro.peldetor;

public class Settings {
	// private variables
	private int    _id;
	private String _settingName;
	private String _settingValue;
	
	// constructors
	public Settings(){
	}
	
	public Settings(int id, String settingName, String settingValue){
		this._id           = id;
		this._settingName  = settingName;
		this._settingValue = settingValue;
	}
	
	public Settings(String settingName, String settingValue){
		this._settingName  = settingName;
		this._settingValue = settingValue;
	}
	
	// setters and getters
	public int getID(){
		return this._id;
	}
	
	public void setID(int id){
		this._id = id;
	}
	
	public String getSettingName(){
		return this._settingName;
	}
	
	public void setSettingName(String settingName){
		this._settingName = settingName;
	}
	
	public String getSettingValue(){
		return this._settingValue;
	}
	
	public void setSettingValue(String settingValue){
		this._settingValue = settingValue;
	}
}
