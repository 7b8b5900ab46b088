/*
 * Exercises Scores against preference-backed local tables and against a local HTTP scores server;
 * setUp prepares 41 stages before each test. The first test covers ordering, the 8-character name
 * cut, empty places and a stored value changed behind Scores' back. The second starts the server
 * as a separate Java process and waits for its port. It then points Scores at the server through a
 * system property and checks which local scores a sync sends and what the global table holds
 * afterwards.
 */
package com.fenrotor.woodbridges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;

public class ScoresTest
{
	Scores mScores;

	@Before
	public void setUp()
	{
		GdxTestSupport.start();
		mScores = GdxTestSupport.scores();
		mScores.initialize(41);
	}

	@Test
	public void highScoresStayInOrderAndTamperedEntriesAreReset()
	{
		mScores.saveHiScore("first", 100, 2, "");
		mScores.saveHiScore("best", 300, 2, "");
		mScores.saveHiScore("a very long name", 200, 2, "");
		assertEquals("best", mScores.getHiScoreName(1, 2, true));
		// Ranks follow the scores 300, 200 and 100, not the order they were saved in, and a long
		// name is cut to its first 8 characters.
		assertEquals("a very l", mScores.getHiScoreName(2, 2, true));
		assertEquals(100, mScores.getHiScoreValue(3, 2, true));
		assertEquals(0, mScores.getMinHighScore(true, 2));		// empty places count as 0

		Preferences prefs = Gdx.app.getPreferences("local.2");
		// Changing only the stored value of place 1 makes Scores treat the entry as invalid: it
		// reads back as 0 with the name "-----".
		prefs.putLong("SCORE_VALUE_1", 999);
		prefs.flush();
		assertEquals(0, mScores.getHiScoreValue(1, 2, true));
		assertEquals("-----", mScores.getHiScoreName(1, 2, true));
	}

	@Test
	public void syncUploadsLocalScoresThatBeatTheGlobalTable() throws Exception
	{
		int port;
		// Port 0 asks the system for a free port, and the socket is closed again so the server
		// process can bind it.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process stub = new ProcessBuilder(java, "stubs/ScoresServer.java", "" + port).inheritIO().start();
		try
		{
			// Tries to connect every 100 ms for up to 30 s, and rethrows the last connect error
			// once the deadline passes.
			for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100))
			{
				try (Socket s = new Socket("127.0.0.1", port))
				{
					break;
				}
				catch (java.io.IOException e)
				{
					if (System.currentTimeMillis() > end)
						throw e;
				}
			}
			System.setProperty("woodbridges.scores.url", "http://127.0.0.1:" + port + "/scores/woodbridges.php");
			Scores scores = GdxTestSupport.scores();
			scores.initialize(41);
			scores.saveHiScore("tester", 1234, 3, "11:217102010:");
			scores.saveHiScore("second", 1000, 3, "");
			// This stage 4 score is written straight into the preferences without going through
			// saveHiScore, so the sync must not send it.
			Preferences cheat = Gdx.app.getPreferences("local.4");
			cheat.putString("SCORE_NAME_1", "cheat");
			cheat.putLong("SCORE_VALUE_1", 5000);
			cheat.flush();

			scores.startSync();
			assertTrue(scores.isAlive());		// the menu shows " *"
			// Waits up to 20 s for the sync to finish.
			for (long end = System.currentTimeMillis() + 20000; scores.isAlive() && System.currentTimeMillis() < end; )
				Thread.sleep(50);
			assertFalse(scores.isAlive());

			// Stage numbers start at 1 while mStages is indexed from 0, so stage 3 is get(2).
			assertEquals("tester", scores.mStages.get(2).mItems.get(0).mNameGlobal);
			assertEquals(1234, scores.mStages.get(2).mItems.get(0).mValueGlobal);
			// The global place 2 of stage 3 holds the second local score, 1000.
			assertEquals(1000, scores.getHiScoreValue(2, 3, false));
			assertEquals(0, scores.getHiScoreValue(1, 4, false));	// no checksum: not sent
		}
		finally
		{
			System.clearProperty("woodbridges.scores.url");
			// Clearing the property lets later tests use the default URL, and destroy stops the
			// server process even when an assert has failed.
			stub.destroy();
		}
	}
}
