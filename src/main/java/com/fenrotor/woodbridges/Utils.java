package com.fenrotor.woodbridges;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils
{
	private static final GlyphLayout mLayout = new GlyphLayout();

	/**
	 * Draws one line whose capitals are height world units tall, anchored at x, y by the two
	 * alignments (TOP: y is the top of the capitals, BOTTOM: the baseline).
	 */
	public static void renderText(SpriteBatch batch, BitmapFont font, String text, float height, float x, float y,
			WoodBridges.TextAlign halign, WoodBridges.TextAlign valign)
	{
		font.setUseIntegerPositions(false);
		font.getData().setScale(1.0f);
		font.getData().setScale(height / font.getCapHeight());
		mLayout.setText(font, text);

		if (halign == WoodBridges.TextAlign.TEXT_ALIGN_CENTER)
			x -= mLayout.width / 2.0f;
		else if (halign == WoodBridges.TextAlign.TEXT_ALIGN_RIGHT)
			x -= mLayout.width;

		if (valign == WoodBridges.TextAlign.TEXT_ALIGN_MIDDLE)
			y += height / 2.0f;
		else if (valign == WoodBridges.TextAlign.TEXT_ALIGN_BOTTOM)
			y += height;

		font.draw(batch, mLayout, x, y);
	}

	public static void logMEM()
	{
		Runtime rt = Runtime.getRuntime();
		Gdx.app.log("MEM", "heap used " + (rt.totalMemory() - rt.freeMemory()) / 1024 + " KB of " + rt.maxMemory() / 1024 + " KB");
	}

	// checksum of a score entry: MD5 as lower-case hex
	public static String md5(String s)
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	// writes the zip entry called name to folder + name
	public static void convertZipInputStreamToFile(InputStream in, String name, String folder) throws IOException
	{
		try (ZipInputStream zip = new ZipInputStream(in))
		{
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null)
			{
				if (entry.getName().equals(name))
				{
					try (OutputStream out = new FileOutputStream(folder + name))
					{
						zip.transferTo(out);
					}
					return;
				}
			}
			throw new IOException(name + " not found in zip");
		}
	}

	// true when a body is tipped more than 90 degrees either way
	public static boolean isInvalidAngle(float radians)
	{
		float a = radians % MathUtils.PI2;
		if (a > MathUtils.PI)
			a -= MathUtils.PI2;
		else if (a < -MathUtils.PI)
			a += MathUtils.PI2;
		return Math.abs(a) > MathUtils.HALF_PI;
	}
}
