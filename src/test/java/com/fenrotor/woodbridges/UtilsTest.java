/*
 * Checks three helpers in Utils. They are the MD5 checksum as lowercase hex, extraction of one
 * named entry from a zip stream into a directory, and the test for angles that count as upside
 * down, including angles beyond a whole turn.
 */
package com.fenrotor.woodbridges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.badlogic.gdx.math.MathUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class UtilsTest
{
	@Test
	public void checksumIsTheHexDigest()
	{
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.md5("abc"));
		// Scores that differ by one must give different digests; the input joins stage, name,
		// score and 1 with -:+, the same layout the scores server checks.
		assertFalse(Utils.md5("1-:+anon-:+100-:+1").equals(Utils.md5("1-:+anon-:+101-:+1")));
	}

	@Test
	public void zipReaderWritesTheNamedEntry() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			zip.putNextEntry(new ZipEntry("other.txt"));
			zip.write("no".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("woodbridges.xml"));
			zip.write("<i/>".getBytes(StandardCharsets.UTF_8));
		}
		File dir = Files.createTempDirectory("zip").toFile();
		// The target directory is passed with a trailing separator; only the named entry is
		// written, under its own name, and other.txt is skipped.
		Utils.convertZipInputStreamToFile(new ByteArrayInputStream(bytes.toByteArray()), "woodbridges.xml", dir.getPath() + File.separator);
		assertEquals("<i/>", Files.readString(new File(dir, "woodbridges.xml").toPath()));
		try
		{
			// Asking for an entry that the zip lacks must throw IOException.
			Utils.convertZipInputStreamToFile(new ByteArrayInputStream(bytes.toByteArray()), "missing.xml", dir.getPath() + File.separator);
			fail();
		}
		catch (IOException e)
		{
		}
	}

	@Test
	public void upsideDownAngles()
	{
		assertFalse(Utils.isInvalidAngle(0.5f));
		assertFalse(Utils.isInvalidAngle(-1.5f));
		// An angle of 1.5 passes while 2 and π fail, so the limit lies between 1.5 and 2 in either
		// direction.
		assertTrue(Utils.isInvalidAngle(MathUtils.PI));
		assertTrue(Utils.isInvalidAngle(-2.0f));
		// Whole turns are removed first: 2π + 0.3 acts like 0.3, and -2π - 2 acts like -2.
		assertFalse(Utils.isInvalidAngle(MathUtils.PI2 + 0.3f));	// a whole turn and a bit
		assertTrue(Utils.isInvalidAngle(-MathUtils.PI2 - 2.0f));
	}
}
