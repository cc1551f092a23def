package com.dalbelio.twitter;

import com.dalbelio.GameExample;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import stub.TwitterApiServer;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Twitter jobs as the game drives them, against the Twitter API stand-in on twitter4j.properties' port. */
@RunWith(RobolectricTestRunner.class)
public class TwitterImplTest {
	private final GameExample game = new GameExample();
	private TwitterApiServer server;

	@Before
	public void start() throws Exception {
		server = new TwitterApiServer(8089, "alice:dalbelio");
		game.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void connectStoresTheTokenAndAnswersWithTheUserId() throws Exception {
		assertEquals(Map.of("callback", "connect", "opaq", 1L, "isConnect", true, "id", "1000"), game.act("connect alice"));
		assertTrue(game.twitter.isConnect());
	}

	@Test
	public void deniedOrAbandonedConnectAnswersNotConnected() throws Exception {
		// Called directly with opaque 7, which bypasses act's counter, and the browser denies
		// because no name is given.
		game.twitter.connect(7, null);
		game.browse(game.page(), null);
		assertEquals(Map.of("callback", "connect", "opaq", 7L, "isConnect", false), game.answers.poll(10, SECONDS));
		// The counter is still untouched, so the abandoned connect sends 1.
		assertEquals(Map.of("callback", "connect", "opaq", 1L, "isConnect", false), game.act("connect"));
		assertFalse(game.twitter.isConnect());
	}

	@Test
	public void sharePostsAlsoAfterANewStart() throws Exception {
		game.act("connect alice");
		assertEquals(Map.of("callback", "share", "opaq", 2L, "isSharing", true), game.act("share Hello"));
		game.act("restart");
		// After restart the new plug-in still posts, with the token stored by the earlier connect.
		assertEquals(true, ((Map<?, ?>) game.act("share Hello again")).get("isSharing"));
		assertEquals(List.of("alice: Hello", "alice: Hello again"), server.statuses);
	}

	@Test
	public void connectAndShareAnswersOnTheShareCallback() throws Exception {
		// connectAndShare answers once, on the share callback, with opaq 1.
		assertEquals(Map.of("callback", "share", "opaq", 1L, "isSharing", true), game.act("connectAndShare alice Hi all"));
		assertEquals(List.of("alice: Hi all"), server.statuses);
		assertTrue(game.twitter.isConnect());
	}

	@Test
	public void checkLikeTellsWhetherTheUserFollows() throws Exception {
		game.act("connect alice");
		assertEquals(Map.of("callback", "checkLike", "opaq", 2L, "isFollow", true), game.act("checkLike dalbelio"));
		game.act("restart");
		// opaq is 3 because restart keeps the counter; alice does not follow bob, so the answer
		// carries a msg.
		assertEquals(Map.of("callback", "checkLike", "opaq", 3L, "isFollow", false, "msg", "user not follow"),
				game.act("checkLike bob"));
	}

	@Test
	public void disconnectForgetsTheToken() throws Exception {
		game.act("connect alice");
		game.act("disconnect");
		assertFalse(game.twitter.isConnect());
		// Without a token, share fails, checkLike answers "invalid request", and the server
		// records no status.
		assertEquals(false, ((Map<?, ?>) game.act("share Hello")).get("isSharing"));
		assertEquals("invalid request", ((Map<?, ?>) game.act("checkLike dalbelio")).get("msg"));
		assertEquals(List.of(), server.statuses);
	}
}
