package cz.bratevo.auditpro.client;

/**
 * Class storing meta data about a file which is subject to backup or restore
 */
class BackupFile {
	
	private String sName = "";
	private String sPath = "";
	private String sHash = "";
	
	/**
	 * Constructor 
	 * @param sInName File name
	 * @param sInPath File path
	 * @param sInHash File hash
	 */
	BackupFile(String sInName, String sInPath, String sInHash) {
		// All three arguments must be non-null, because equals and hashCode dereference them
		// without checks.
		sName = sInName;
		sPath = sInPath;
		sHash = sInHash;
	}
	
	/**
	 * Getter for file name
	 * @return File name
	 */
	public String getName() {
		return sName;
	}
	
	/**
	 * Getter for file path
	 * @return File path
	 */
	public String getPath() {
		return sPath;
	}

	/**
	 * Getter for file hash
	 * @return File hash
	 */
	public String getHash() {
		return sHash;
	}

	/**
	 * Overridden equals method
	 * @param obj
	 * @return true if equal, otherwise false (compares file name, path and hash)
	 */
	@Override
	public boolean equals(Object obj) {
		// The restore compares local and server entries with this through ArrayList.contains and
		// remove. Name, path and hash must all match.
		return (obj instanceof BackupFile) ? 
			sName.equals(((BackupFile)obj).getName()) && 
			sPath.equals(((BackupFile)obj).getPath()) && 
			sHash.equals(((BackupFile)obj).getHash()) 
			: false;
	}
	
	/**
	 * Overridden hashCode method
	 * @return file name hashCode, filePath hashCode and file hash hashCode
	 */
	@Override
	public int hashCode() {
		return ((sName.hashCode() + 17) * 31 + sPath.hashCode()) * 13 + sHash.hashCode();
	}
}
