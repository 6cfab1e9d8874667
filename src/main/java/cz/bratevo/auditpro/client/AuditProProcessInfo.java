package cz.bratevo.auditpro.client;

/**
 * PID and name of a process; both can be changed after construction.
 */
public class AuditProProcessInfo {
	private int iPid;
	private String sName;
	
	/**
	 * Constructs the item containing the PID along with the process name
	 * @param iProcessPid PID of a process
	 * @param sProcessName Name of a process
	 */
	public AuditProProcessInfo(int iProcessPid, String sProcessName) {
		if (sProcessName == null) 
			throw new NullPointerException("sProcessName");
		
		iPid = iProcessPid;
		sName = sProcessName;
	}
	
	/**
	 * Getter for process PID
	 * @return The integer representation of a process' PID
	 */
	public int getPid() {
		return iPid;
	}
	
	/**
	 * Setter for process PID
	 * @param iNewPid New value of a process' PID
	 */
	public void setPid(int iNewPid) {
		iPid = iNewPid;
	}
	
	/**
	 * Getter for process name
	 * @return String containing the stored name of a process
	 */
	public String getName() {
		return sName;
	}
	
	/**
	 * Setter for process name
	 * @param sNewName New name of a process
	 */
	public void setName(String sNewName) {
		if (sNewName == null) {
			throw new NullPointerException("sNewName");
		}
			
		sName = sNewName;
	}
	
	/**
	 * Determines whether the specified object is equal to the current object. 
	 * Two objects are equal if they are both instance of this type and have the same PID and name attributes.
	 * @param object The object to compare with the current object.
	 * @return true if the specified object is equal to the current object; otherwise, false.
	 */
	@Override
	public boolean equals(Object object) {
		// Both PID and name must match. The same name under a new PID is a different entry.
		return this == object || 
			(object instanceof AuditProProcessInfo && 
					iPid == ((AuditProProcessInfo)object).iPid && 
					sName.equals(((AuditProProcessInfo)object).sName));
	}
	
	/**
	 * Serves as a hash function for a process.
	 * It is based on the internally stored PID and name items.
	 * @return A hash code for the current process.
	 */
	@Override
	public int hashCode() {
		// The hash depends on both mutable fields. Changing either while the item sits in a
		// hash-based collection makes it unfindable there.
		return iPid + sName.hashCode();
	}
}
