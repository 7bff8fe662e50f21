/*
 * Checks that sendCrashReport zips a dump file from the app's files dir, uploads it, and removes
 * both the dump and its zip. The upload is looked up in MeshHandler.crashUploads under a query
 * built from the file name. The part before the underscore becomes appversion and the part after
 * it becomes crashguid.
 */
package com.elrora.android.MeshClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.MeshHandler;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
	@Test
	public void crashDumpsAreZippedUploadedAndDeleted() throws Exception {
		MeshClientApplication app = (MeshClientApplication) RuntimeEnvironment.getApplication();
		// the core thread's own pass at its start (before it asks to initialize) comes first
		TestMeshClientApplication.waitFor(() -> ReflectionHelpers.<Boolean>getField(app, "initialized"));
		File dump = new File(app.getFilesDir(), "1.2.3_6b0e41f2.dmp");
		Files.write(dump.toPath(), "minidump".getBytes());
		CrashReporter.sendCrashReport();

		byte[] upload = MeshHandler.crashUploads.get("appversion=1.2.3&crashguid=6b0e41f2");
		assertNotNull(upload);
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload));
		// The first zip entry must carry the dump's file name and its bytes unchanged.
		assertEquals(dump.getName(), zip.getNextEntry().getName());
		assertEquals("minidump", new String(zip.readAllBytes()));
		assertFalse(dump.exists());
		assertFalse(new File(dump.getPath() + ".zip").exists());
	}
}
