package cz.bratevo.auditpro.client;

import static org.junit.Assert.*;

import android.os.Environment;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

public class BackupTest extends AppTest {

	private static File picture(String name, byte[] data) throws Exception {
		File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		camera.mkdirs();
		return Files.write(new File(camera, name).toPath(), data).toFile();
	}

	private static String md5(byte[] data) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}

	@Test
	public void backupSendsMissingPicturesAndRestoreWritesBackOnlyMatchingData() throws Exception {
		startMdm(false, null);
		byte[] one = { 1, 2, 3 };
		byte[] two = { 4, 5 };
		File fOne = picture("one.jpg", one);
		File fTwo = picture("two.jpg", two);
		AuditProClientSettings a = settings();

		a.btBackup_clicked(null);
		runStartedService(AuditProClientBackupService.class);
		List<String[]> stored = mdm.backups.get(id());
		assertEquals(2, stored.size());
		for (String[] f : stored) {
			assertEquals(f[0].equals("one.jpg") ? md5(one) : md5(two), f[2]);
			assertEquals(fOne.getParent() + "/", f[1]);
		}
		a.btBackup_clicked(null);
		runStartedService(AuditProClientBackupService.class);
		assertEquals(2, stored.size());

		fOne.delete();
		long lTwoModified = fTwo.lastModified();
		a.btRestore_clicked(null);
		runStartedService(AuditProClientRestoreService.class);
		assertArrayEquals(one, Files.readAllBytes(fOne.toPath()));
		assertEquals(lTwoModified, fTwo.lastModified());

		for (String[] f : stored)
			f[3] = Base64.getEncoder().encodeToString(new byte[] { 9 });
		fTwo.delete();
		a.btRestore_clicked(null);
		runStartedService(AuditProClientRestoreService.class);
		assertFalse(fTwo.exists());
	}
}
