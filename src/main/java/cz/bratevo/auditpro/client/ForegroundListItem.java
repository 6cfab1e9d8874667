package cz.bratevo.auditpro.client;

public class ForegroundListItem {
	private String sName;
	private int iTime;
	
	public ForegroundListItem(String sNewName, int iNewTime) {
		// A null name is stored as "", so getName and toString never return null.
		sName = sNewName == null ? "" : sNewName;
		iTime = iNewTime;
	}
	
	public int getTime() {
		return iTime;
	}
	
	public void setTime(int iNewTime) {
		iTime = iNewTime;
	}
	
	public String getName() {
		return sName;
	}
	
	public void setName(String sNewName) {
		sName = sNewName == null ? "" : sNewName;
	}
	
	@Override
	public String toString() {
		return sName;
	}
}
