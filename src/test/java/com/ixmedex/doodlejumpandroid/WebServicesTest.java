/*
 * Talks to the GameWebServices test server through receiveMessageFromNative, as the engine would.
 * 24 submits a score, 22 asks for a board and 23 answers, 46 asks for the news panel and 47
 * answers. Answers come as later messages, so they are read with last after idle. The server is
 * stopped to check failures and is restarted in finally for the tests after it.
 */
package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import standin.GameWebServices;

public class WebServicesTest extends AppTest {
	/**
	 * The values hold a space and an ampersand, characters that have to survive being put into the
	 * request.
	 */
	private void submit(String name, int score) {
		Messages.MsgSubmitHighscoreData d = new Messages.MsgSubmitHighscoreData();
		d.player_name = name;
		d.score = score;
		d.dev_id = "dev 1";
		d.fault_code_hash = "h&1";
		NotificationCenter.receiveMessageFromNative(24, d, 0, 0);
	}

	private Messages.MsgHighscoresData fetch(int board) {
		Messages.MsgGetHighscoresData d = new Messages.MsgGetHighscoresData();
		d.leaderboard_id = board;
		// request_id is 40 plus the board, and the answer must echo it; board 9 expects 49.
		d.request_id = 40 + board;
		NotificationCenter.receiveMessageFromNative(22, d, 0, 0);
		idle();
		Messages.MsgHighscoresData r = last(23);
		assertEquals(40 + board, r.requestId);
		return r;
	}

	private Messages.MsgNewsPanelResultData news(boolean metadataOnly) {
		Messages.MsgNewsPanelRequestData d = new Messages.MsgNewsPanelRequestData();
		d.metadata_only = metadataOnly;
		NotificationCenter.receiveMessageFromNative(46, d, 0, 0);
		idle();
		return last(47);
	}

	private static byte[] bytes(Messages.MsgNewsPanelResultData r) {
		byte[] b = new byte[r.image_length];
		// Copies image_length bytes with the absolute get, which leaves the buffer's position
		// where it was.
		for (int i = 0; i < b.length; i++) b[i] = ((ByteBuffer) r.image).get(i);
		return b;
	}

	@Test
	public void submittedScoresComeBackBestFirstOnEachBoard() {
		// nanoTime keeps these names distinct from scores already on the server.
		String low = "Ann & Bo " + System.nanoTime(), high = "Cy" + System.nanoTime();
		submit(low, 1000);
		submit(high, 2000);
		idle();
		for (int board : new int[] { GetHighscoresTask.LeaderboardId_Daily, GetHighscoresTask.LeaderboardId_Weekly,
				GetHighscoresTask.LeaderboardId_AllTime }) {
			Messages.MsgHighscoresData r = fetch(board);
			assertEquals(1, r.status);
			int h = Arrays.asList(r.names).indexOf(high), l = Arrays.asList(r.names).indexOf(low);
			// Best first: the 2000 score must sit at a smaller index than the 1000 on every board.
			assertTrue(board + ": " + Arrays.toString(r.names), h >= 0 && h < l);
			assertEquals(2000, r.scores[h]);
			assertEquals(1000, r.scores[l]);
		}
	}

	@Test
	public void unknownBoardOrUnreachableServerGiveStatus0() throws Exception {
		// 9 is none of the three board ids, and it gives status 0 even while the server runs.
		assertEquals(0, fetch(9).status);
		GameWebServices.stop();
		try {
			assertEquals(0, fetch(GetHighscoresTask.LeaderboardId_AllTime).status);
			assertEquals(0, news(false).status);
		} finally {
			GameWebServices.start();
		}
	}

	@Test
	public void newsImageIsCachedAndRevalidatedByETag() throws Exception {
		byte[] png = GameWebServices.class.getResourceAsStream("news.png").readAllBytes();
		Messages.MsgNewsPanelResultData r = news(false);
		assertEquals(1, r.status);
		assertEquals(1, r.news_id);
		assertTrue(r.news_link, r.news_link.endsWith("/story.aspx?id=1"));
		assertArrayEquals(png, bytes(r));
		// A 304 keeps the cached copy: mark it to see it come back.
		byte[] cached = png.clone();
		cached[cached.length - 1] ^= 1;
		// The marked copy goes to the cache file, so a 304 answer has to hand back these changed
		// bytes.
		Files.write(new File(activity.getCacheDir(), "news-image.png").toPath(), cached);
		r = news(false);
		assertEquals(1, r.status);
		assertArrayEquals(cached, bytes(r));
		// With metadata only, the id still comes back but no image does.
		r = news(true);
		assertEquals(1, r.status);
		assertEquals(1, r.news_id);
		assertNull(r.image);
	}
}
