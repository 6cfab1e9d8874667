package cz.bratevo.auditpro.client;

import java.util.Date;

/**
 * A foreground process name paired with the time this object was created.
 */
public class AuditProForegroundProcess {
	private Date dDate;
	private String sName;
	
	/**
	 * Constructs the item containing the foreground process name along with current date and time. 
	 * @param sProcessName Name of a foreground process
	 * @throws NullPointerException
	 */
	public AuditProForegroundProcess(String sProcessName) {		
		if (sProcessName == null) 
			throw new NullPointerException("sProcessName");
		
		// The date is set only here; setName leaves it unchanged.
		dDate = new Date();
		sName = sProcessName;
	}
	
	/**
	 * Getter for current stored date 
	 * @return Date time instance of the stored date item
	 */
	public Date getDate() {
		// Returns the stored Date itself, so a caller changing it changes this item.
		return dDate;
	}
	
	/**
	 * Getter for stored foreground process name
	 * @return String containing the stored name of foreground process
	 */
	public String getName() {
		return sName;
	}
	
	/**
	 * Setter for stored foreground process name
	 * @param sNewName The new name of a foreground process
	 * @throws NullPointerException
	 */
	public void setName(String sNewName) {
		if (sNewName == null) {
			throw new NullPointerException("sNewName");
		}
			
		sName = sNewName;
	}
	
	/**
	 * Determines whether the specified object is equal to the current object.
	 * Two objects are equal if they are both instance of this type and their names are equal.
	 * @param object The object to compare with the current object.
	 * @return true if the specified object is equal to the current object; otherwise, false.
	 */
	@Override
	public boolean equals(Object object) {
		// Equality and hash use only the name. Entries with the same name but different dates
		// compare equal, for example in contains or in a set.
		return this == object || 
			(object instanceof AuditProForegroundProcess && 
					sName.equals(((AuditProForegroundProcess)object).sName));
	}
	
	/**
	 * Serves as a hash function for a foreground process.
	 * It is based on the internally stored name item
	 * @return A hash code for the current process.
	 */
	@Override
	public int hashCode() {
		return sName.hashCode();
	}
}
