/*
 * Keeps per-stage high-score tables in libGDX Preferences, with one local and one global
 * preferences file per stage, and mirrors them in mStages for display. initialize must run first,
 * because it builds mStages and saveHiScore and getGlobalScores then write into it by stage and
 * position. Each local entry carries an MD5 checksum over its stage, name, value and
 * mScoresVersion; entries that fail the check are reset when read and are never uploaded.
 * startSync runs a background loop that downloads the global table, uploads local scores that beat
 * it, then downloads again, stopping when done or on timeout.
 */
package com.fenrotor.woodbridges;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.PauseableThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Scores
{
	/**
	 * timeOut is in milliseconds, since the sync loop compares it with differences of
	 * System.currentTimeMillis. Each preference prefix is joined to the stage number, for example
	 * prefix + ".3" for stage 3.
	 */
	Scores(int highScoresListSize, int timeOut, String preferencesLocal, String preferencesGlobal)
	{
		mTimeOut = timeOut;
		mPreferencesLocal = preferencesLocal;
		mPreferencesGlobal = preferencesGlobal;
		mHighScoresListSize = highScoresListSize;
	}

	/**
	 * Builds mStages so that index i holds stage i+1 and item j holds slot j+1. Reading local
	 * values through getHiScoreValue can rewrite preferences, because a slot whose checksum fails
	 * is cleared there.
	 */
	public void initialize(int maxStageNr)
	{
		mMaxStageNr = maxStageNr;
		
		mStages = new Array<ScoreStage>();

		for (int i = 0; i < mMaxStageNr; i++)
		{
			ScoreStage ss = new ScoreStage();

			ss.mItems = new Array<ScoreItem>();

			for (int j = 0; j < mHighScoresListSize; j++)
			{
				ScoreItem si = new ScoreItem();

				// Names arrive already cut to eight characters by getHiScoreName.
				si.mNameLocal = getHiScoreName(j + 1, i + 1, true);
				si.mValueLocal = getHiScoreValue(j + 1, i + 1, true);
				si.mNameGlobal = getHiScoreName(j + 1, i + 1, false);
				si.mValueGlobal = getHiScoreValue(j + 1, i + 1, false);

				ss.mItems.add(si);
			}

			mStages.add(ss);
		}
	}
	
	/**
	 * Gives milliseconds since the last startSync. Before any call mStartTime is 0, so the result
	 * is the current epoch time.
	 */
	public long getProgressTime()
	{
		return System.currentTimeMillis() - mStartTime;
	}
	
	public boolean isAlive()
	{
		// The field is read once into a local, because stopSync, which can run on the sync thread,
		// may set it to null between the check and the call.
		PauseableThread loop = mSyncLoop;
		return loop == null ? false : loop.isAlive();
	}
	
	public void startSync()
	{
		// Resetting the start time and state here means a resumed loop restarts from the first
		// download with a fresh timeout.
		mStartTime = System.currentTimeMillis();
		mState = STATE_GET_1;

		if (mSyncLoop == null)
		{
			// Steps: fetch global scores, upload better local ones, fetch again, stop
			mSyncLoop = new PauseableThread(new Runnable() {
				@Override
				public void run()
				{
					switch (mState)
					{
					case STATE_GET_1:
						{
							if (getGlobalScores())
								mState = STATE_SYNC;
							else
								mState = STATE_END;
						}
						break;

					case STATE_SYNC:
						{
							if (syncGlobalScores())
								mState = STATE_GET_2;
							else
								mState = STATE_END;
						}
						break;

					case STATE_GET_2:
						getGlobalScores();
						mState = STATE_END;
						break;

					case STATE_END:
						stopSync();
						break;
					}

					try
					{
						// The 100 ms sleep spaces out iterations. An interrupt, such as one from
						// stopThread, only ends the sleep early.
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
					}

					// Example: with timeOut 20000, the loop stops itself 20 seconds after
					// startSync, even in the middle of the sequence.
					if (mStartTime + mTimeOut <= System.currentTimeMillis())
						stopSync();
				}
			});
			mSyncLoop.start();
		}
		else
		{
			// An existing thread is resumed only when it is alive and paused; a loop that is still
			// running just continues with the reset state.
			if (mSyncLoop.isAlive() == true && mSyncLoop.isPaused() == true)
				mSyncLoop.onResume();
		}
	}
	
	public void stopSync()
	{
		// Once mSyncLoop is null, the next startSync creates a new thread.
		if (mSyncLoop != null)
		{
			mSyncLoop.stopThread();
			mSyncLoop = null;
		}
	}
	
	/**
	 * Clears the local or global preferences file of every stage. mStages keeps its old values
	 * until initialize runs again.
	 */
	public void clear_unused(boolean local)
	{
		for (int i = 0; i < mMaxStageNr; i++)
		{
			Preferences prefs = Gdx.app.getPreferences(
				(local ? mPreferencesLocal : mPreferencesGlobal) + "." + (i + 1));

			prefs.clear();
		}
	}
	
	/**
	 * Returns the smallest value among slots 1..mHighScoresListSize and counts missing slots as 0,
	 * so values 90, 40, 70 give 40. The -1 start value is replaced by the first slot, so -1 comes
	 * back only when the list size is zero.
	 */
	public long getMinHighScore(boolean local, int stageNr)
	{
		Preferences prefs = Gdx.app.getPreferences(
			(local ? mPreferencesLocal : mPreferencesGlobal) + "." + stageNr);

		long ret = -1;

		for (int i = 1; i <= mHighScoresListSize; i++)
		{
			long scoreValue = prefs.getLong("SCORE_VALUE_" + i, 0);

			if (ret == -1)
				ret = scoreValue;

			if (scoreValue <= ret)
				ret = scoreValue;
		}

		return ret;
	}

	/**
	 * pos and stageNr are 1-based. An absent name reads as "-----", and a longer name is cut to
	 * its first eight characters.
	 */
	public String getHiScoreName(int pos, int stageNr, boolean local)
	{
		String scoreName = Gdx.app.getPreferences(
			(local ? mPreferencesLocal : mPreferencesGlobal) + "." + stageNr).getString(
				"SCORE_NAME_" + pos, "-----");
		
		if (scoreName.length() >= 8)
			scoreName = scoreName.substring(0, 8);
		
		return scoreName;
	}
	
	public long getHiScoreValue(int pos, int stageNr, boolean local)
	{
		Preferences prefs = Gdx.app.getPreferences(
				(local ? mPreferencesLocal : mPreferencesGlobal) + "." + stageNr);

		long result = prefs.getLong("SCORE_VALUE_" + pos, 0);
		
		// Local entries whose checksum does not match are reset
		if (result > 0 && local == true)
		{
			// Only positive local values are checked; global entries and zero values are returned
			// as stored. The stored checksum must equal the MD5 of stage, name, value and
			// mScoresVersion joined by "-:+", so changing mScoresVersion invalidates every stored
			// local score.
			String scoreChk1 = prefs.getString("SCORE_CHK_" + pos, "");
			String scoreChk2 = Utils.md5(stageNr + "-:+" + prefs.getString("SCORE_NAME_" + pos) +
					"-:+" + result + "-:+" + mScoresVersion);

			if (scoreChk1.compareTo(scoreChk2) != 0)
			{
				prefs.putString("SCORE_NAME_" + pos, "-----");
				prefs.putLong("SCORE_VALUE_" + pos, 0);
				prefs.putString("SCORE_CHK_" + pos, "");
				prefs.putString("SCORE_DATA_" + pos, "");
				// The reset is flushed at once, so the cleared slot persists even if nothing else
				// writes this file.
				prefs.flush();
				result = 0;
			}
		}

		return result;
	}
	
	/**
	 * Inserts the score into the first slot it strictly beats, shifts lower slots down by one and
	 * drops the last; a tie ranks below the existing entry. Example with five slots holding 90,
	 * 70, 50, 30, 10 and a score of 60: slot 3 is the first beaten, slots 4 and 3 move to 5 and 4,
	 * and the table becomes 90, 70, 60, 50, 30. If no slot is beaten, nothing changes.
	 */
	public void saveHiScore(String name, long score, int stageNr, String encBridge)
	{
		Preferences prefs = Gdx.app.getPreferences(
			mPreferencesLocal + "." + stageNr);

		// j is the 1-based slot being moved down. Starting at size-1 means the old last slot is
		// overwritten rather than moved.
		int j = mHighScoresListSize - 1;

		for (int i = 1; i <= mHighScoresListSize; i++)
		{
			if (score > prefs.getLong("SCORE_VALUE_" + i, 0))
			{
				while (j >= i)
				{
					String scoreName = prefs.getString("SCORE_NAME_" + j, "-----");
					long scoreValue = prefs.getLong("SCORE_VALUE_" + j, 0);
					String scoreData = prefs.getString("SCORE_DATA_" + j, "");

					prefs.putString("SCORE_NAME_" + (j + 1), scoreName);
					prefs.putLong("SCORE_VALUE_" + (j + 1), scoreValue);
					// The checksum covers stage, name and value but not position, so rebuilding it
					// from the values just written makes it match the slot's new place.
					prefs.putString("SCORE_CHK_" + (j + 1), Utils.md5(stageNr +
							"-:+" + prefs.getString("SCORE_NAME_" + (j + 1)) + "-:+" + 
							prefs.getLong("SCORE_VALUE_" + (j + 1)) + "-:+" + mScoresVersion));
					prefs.putString("SCORE_DATA_" + (j + 1), scoreData);

					prefs.flush();
					
					if (scoreName.length() >= 8)
						scoreName = scoreName.substring(0, 8);
					
					// mItems index j is slot j+1, which matches the preference key just written.
					mStages.get(stageNr - 1).mItems.get(j).mNameLocal = scoreName;
					mStages.get(stageNr - 1).mItems.get(j).mValueLocal = scoreValue;

					j--;
				}

				// An empty name is stored as the "-----" placeholder.
				if ("".equals(name))
					prefs.putString("SCORE_NAME_" + i, "-----");
				else
				{
					if (name.length() >= 8)
						name = name.substring(0, 8);

					prefs.putString("SCORE_NAME_" + i, name);
				}

				prefs.putLong("SCORE_VALUE_" + i, score);

				prefs.flush();

				// The checksum is built from the name and value read back from prefs, so it
				// matches the truncated or placeholder name that was actually stored.
				prefs.putString("SCORE_CHK_" + i, Utils.md5(stageNr + "-:+" + prefs.getString("SCORE_NAME_" + i)
						+ "-:+" + prefs.getLong("SCORE_VALUE_" + i) + "-:+" + mScoresVersion));
				// encBridge is stored as SCORE_DATA, and syncGlobalScores later uploads it as the
				// data field.
				prefs.putString("SCORE_DATA_" + i, encBridge);

				prefs.flush();
				
				mStages.get(stageNr - 1).mItems.get(i - 1).mNameLocal = name;
				mStages.get(stageNr - 1).mItems.get(i - 1).mValueLocal = score;

				// Pushing i past the bound ends the outer loop, so the score is inserted only
				// once.
				i = mHighScoresListSize + 1;
			}
		}
	}
	
	/**
	 * Returns the text of the first sTag child. A missing tag or an empty element throws inside
	 * the try and yields "", which later makes number parsing fail.
	 */
	private static String getTagValue(String sTag, Element eElement)
	{
		String s = "";

		try
		{
			Node nValue = eElement.getElementsByTagName(sTag).item(0).getChildNodes().item(0);
			s = nValue.getNodeValue();
		}
		catch (Exception e)
		{

		}

		return s;
	}

	/**
	 * Sends name, stage, score and a checksum, built in the same layout as the local ones, as
	 * query parameters. The data field goes in a form-encoded request body, and the whole response
	 * is read and discarded. Failures are only logged. mTimeOutURL applies to the connect and to
	 * the read.
	 */
	private void sendGlobalScore(String name, int stageNr, long score, String data)
	{
		String params =
			"?name=" + URLEncoder.encode(name, StandardCharsets.UTF_8) + 
			"&stage=" + stageNr +
			"&score=" + score +
			"&chk=" + Utils.md5(stageNr + "-:+" + name + "-:+" + score + "-:+" + mScoresVersion);
		
		try
		{
			URL url = new URL(mUrlScoresString + params);

			URLConnection conn = url.openConnection();
			conn.setAllowUserInteraction(false);
			conn.setConnectTimeout(mTimeOutURL);
			conn.setReadTimeout(mTimeOutURL);
			conn.setDoOutput(true);
			try (OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream()))
			{
				wr.write(URLEncoder.encode("data", "UTF-8") + "=" + URLEncoder.encode(data, "UTF-8"));
				wr.flush();
			}

			try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream())))
			{
				while (in.readLine() != null)
				{
				}
			}
		}
		catch (MalformedURLException mue)
		{
			Gdx.app.log("WOODBRIDGES", "sendGlobalScore - ERROR 1");
		}
		catch (IOException ioe)
		{
			Gdx.app.log("WOODBRIDGES", "sendGlobalScore - ERROR 2 (" + ioe.getMessage() + ")");
		}
	}
	
	/**
	 * Matches on value only: a local score counts as present if any global slot of the stage holds
	 * the same value, whatever the name.
	 */
	private boolean checkExistenceGlobal(long score, int stageNr)
	{
		boolean found = false;
		
		Preferences prefs = Gdx.app.getPreferences(
			mPreferencesGlobal + "." + stageNr);
		
		for (int i = 0; i < mHighScoresListSize; i++)
		{
			if (score == prefs.getLong("SCORE_VALUE_" + (i + 1)))
			{
				found = true;
				break;
			}
		}
		
		return found;
	}

	/**
	 * For each stage, uploads every local slot whose value is above the lowest global score, is
	 * not already among the global values, and still has a matching checksum. Example: with global
	 * values 100, 80, 40, a local 55 with a valid checksum is sent, while a local 40 or 80 is not.
	 * The method always returns true, so the loop always goes on to the second download.
	 */
	private boolean syncGlobalScores()
	{
		for (int i = 0; i < mMaxStageNr; i++)
		{
			Preferences prefs = Gdx.app.getPreferences(
				mPreferencesLocal + "." + (i + 1));
			
			long globalMinScore = getMinHighScore(false, i + 1);
			
			for (int j = 0; j < mHighScoresListSize; j++)
			{	
				if (globalMinScore < prefs.getLong("SCORE_VALUE_" + (j + 1)) &&
						checkExistenceGlobal(prefs.getLong("SCORE_VALUE_" + (j + 1)), i + 1) == false)
				{
					String scoreChk1 = Utils.md5((i + 1) + "-:+" + prefs.getString("SCORE_NAME_" + (j + 1)) +
							"-:+" + prefs.getLong("SCORE_VALUE_" + (j + 1)) + "-:+" + mScoresVersion);
					String scoreChk2 = prefs.getString("SCORE_CHK_" + (j + 1));

					if (scoreChk1.compareTo(scoreChk2) == 0)
					{
						String data = prefs.getString("SCORE_DATA_" + (j + 1));

						sendGlobalScore(prefs.getString("SCORE_NAME_" + (j + 1)), i + 1,
							prefs.getLong("SCORE_VALUE_" + (j + 1)), data);
					}
				}				
			}
		}
		
		return true;
	}
	
	private String randomString()
	{
		// The value only has to differ between requests. It is passed as nocache so that caches
		// along the way return a fresh copy.
		Random r = new Random(System.currentTimeMillis());
		
		return "" + Math.abs(r.nextLong());
	}

	/**
	 * Returns true once the whole list is stored, and false on any exception or invalid position.
	 * Each i element needs s, p, n and sc children. An entry whose stage is outside 1..mMaxStageNr
	 * is skipped, while a position outside the list stops the run, with the entries before it
	 * already saved.
	 */
	private boolean getGlobalScores()
	{
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

			// Keep the downloaded file from pulling in external entities
			try
			{
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (ParserConfigurationException pce)
			{
			}

			DocumentBuilder db = dbf.newDocumentBuilder();

			URL url = new URL(mUrlScoresString + "?nocache=" + randomString());
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(mTimeOutURL);
			conn.setReadTimeout(mTimeOutURL);

			// The response stream is handed to Utils.convertZipInputStreamToFile, which must leave
			// woodbridges.xml in local storage, because the next step parses that file.
			Utils.convertZipInputStreamToFile(conn.getInputStream(), "woodbridges.xml", Gdx.files.getLocalStoragePath());

			Document doc;
			try (FileInputStream fin = new FileInputStream(Gdx.files.getLocalStoragePath() + "woodbridges.xml"))
			{
				doc = db.parse(fin);
			}
			doc.getDocumentElement().normalize();

			NodeList nList = doc.getElementsByTagName("i");

			for (int i = 0; i < nList.getLength(); i++)
			{
				Node nNode = nList.item(i);

				if (nNode.getNodeType() == Node.ELEMENT_NODE)
				{
					Element eElement = (Element) nNode;

					// Missing or non-numeric values throw NumberFormatException here, and the
					// final catch logs it as ERROR 5.
					int stage = Integer.parseInt(getTagValue("s", eElement));
					int pos = Integer.parseInt(getTagValue("p", eElement));
					String name = getTagValue("n", eElement);
					long score = Long.parseLong(getTagValue("sc", eElement));
					
					if (stage >= 1 && stage <= mMaxStageNr)
					{
						if (pos >= 1 && pos <= mHighScoresListSize)
						{
							Preferences prefs = Gdx.app.getPreferences(
									mPreferencesGlobal + "." + stage);
								
							// Prefs keep the full name, while mStages gets at most eight
							// characters. No checksum is written for global entries.
							prefs.putString("SCORE_NAME_" + pos, name);
							prefs.putLong("SCORE_VALUE_" + pos, score);
								
							prefs.flush();
							
							if (name.length() >= 8)
								name = name.substring(0, 8);

							mStages.get(stage - 1).mItems.get(pos - 1).mNameGlobal = name;
							mStages.get(stage - 1).mItems.get(pos - 1).mValueGlobal = score;
						}
						else
						{
							Gdx.app.log("WOODBRIDGES", "getGlobalScores - ERROR - invalid position (" + pos + ").");
							return false;
						}
					}
				}
			}

			// The file is deleted only on this success path.
			File xmlFile = new File(Gdx.files.getLocalStoragePath() + "woodbridges.xml");

			xmlFile.delete();

			return true;
		}
		catch (MalformedURLException mue)
		{
			Gdx.app.log("WOODBRIDGES", "getGlobalScores - ERROR 1");
			mue.printStackTrace();
		}
		catch (ParserConfigurationException pce)
		{
			Gdx.app.log("WOODBRIDGES", "getGlobalScores - ERROR 2");
			pce.printStackTrace();
		}
		catch (SAXException se)
		{
			Gdx.app.log("WOODBRIDGES", "getGlobalScores - ERROR 3");
			se.printStackTrace();
		}
		catch (IOException ioe)
		{
			Gdx.app.log("WOODBRIDGES", "getGlobalScores - ERROR 4");
			ioe.printStackTrace();
		}
		catch (Exception e)
		{
			Gdx.app.log("WOODBRIDGES", "getGlobalScores - ERROR 5");
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * This value is part of every checksum, so stored local scores written under another value
	 * fail the check and are reset when read.
	 */
	private String mScoresVersion = "1";
	
	private PauseableThread mSyncLoop = null;
	/**
	 * Milliseconds, applied separately to the connect and to the read of each request.
	 */
	private int mTimeOutURL = 15000;
	// the setting woodbridges.scores.url points the game at another server (see README)
	private String mUrlScoresString = System.getProperty("woodbridges.scores.url", "http://scores.example/scores/woodbridges.php");

	/**
	 * The states run in numeric order: GET_1, SYNC, GET_2, END. After startSync resets mState,
	 * only the sync thread advances it.
	 */
	private final int STATE_GET_1 = 1;
	private final int STATE_SYNC = 2;
	private final int STATE_GET_2 = 3;
	private final int STATE_END = 4;
	
	private int mState;
	
	/**
	 * Indexed by stage-1, then slot-1. initialize fills it, and saveHiScore and getGlobalScores
	 * update it.
	 */
	public Array<ScoreStage> mStages;

	public int mHighScoresListSize;

	private long mStartTime;
	private int mTimeOut;
	
	private int mMaxStageNr;

	private String mPreferencesLocal, mPreferencesGlobal;
}
