package cz.bratevo.auditpro.client;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ExecShell {

	public enum SHELL_CMD {
		// Looks for the su binary
		check_su_binary(new String[] { "/system/xbin/which", "su" });

		String[] command;

		SHELL_CMD(String[] command) {
			this.command = command;
		}
	}

	// Runs the command; its output lines, or null when it cannot run or prints nothing
	public ArrayList<String> executeCommand(SHELL_CMD shellCmd) {
		ArrayList<String> alResult = new ArrayList<String>();
		try {
			Process process = Runtime.getRuntime().exec(shellCmd.command);
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String sLine;
			while ((sLine = in.readLine()) != null) {
				alResult.add(sLine);
			}
			in.close();
		} catch (Exception ex) {
			return null;
		}
		return alResult.isEmpty() ? null : alResult;
	}
}
