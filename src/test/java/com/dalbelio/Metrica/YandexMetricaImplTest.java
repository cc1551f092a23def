/*
 * Each test builds its own GameExample and calls its start itself, because GameExample's @Before
 * runs only when it is the test class; results are read back as the messages logged under the
 * YandexMetrica tag, and the activation line comes first.
 */
package com.dalbelio.Metrica;

import android.os.Build;

import com.dalbelio.GameExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Analytics jobs as the game drives them, read from what the Yandex Metrica stand-in logs. */
@RunWith(RobolectricTestRunner.class)
public class YandexMetricaImplTest {
	private final GameExample game = new GameExample();

	private List<String> reported() {
		return ShadowLog.getLogsForTag("YandexMetrica").stream().map(log -> log.msg).collect(Collectors.toList());
	}

	/**
	 * Expects exactly activation, one pause and one resume, so a session reported both by
	 * auto-tracking and by the manual onPause or onResume fails.
	 */
	private void assertSessionsReportedOnce() throws Exception {
		game.start();
		game.act("pause");
		game.act("resume");
		assertEquals(List.of("[example-app-id] activated for com.dalbelio.gamesocialnetworkimpl",
				"[example-app-id] session paused in android.app.Activity",
				"[example-app-id] session resumed in android.app.Activity"), reported());
	}

	@Test
	public void initActivatesAndTracksSessions() throws Exception {
		assertSessionsReportedOnce();
	}

	@Test
	public void below14SessionsAreReportedByHand() throws Exception {
		// Setting SDK_INT by reflection makes the plug-in take its below-14 path.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 13);
		assertSessionsReportedOnce();
	}

	@Test
	public void purchaseReportsBuyInAppWithItsJson() throws Exception {
		game.start();
		assertEquals(true, game.act("buy Coins 0.99 USD"));
		// Index 1 is the first line after activation; the name is logged lower-cased as coins,
		// while price and currency pass unchanged.
		assertEquals("[example-app-id] event buyInApp {\"InAppName\":\"coins\", \"InAppPrice\":\"0.99\",\"InAppCurrency\":\"USD\"}",
				reported().get(1));
	}

	@Test
	public void purchaseWithoutNameOrNullEventReportsNothing() throws Exception {
		game.start();
		assertEquals(true, game.act("buy"));
		assertFalse(game.metrica.Event(null, new HashMap<String, String>()));
		// Only the activation line is logged: a purchase without a name is not reported even
		// though act returns true, and a null event returns false.
		assertEquals(1, reported().size());
	}

	@Test
	public void idsAreReportedUnderTheirEventNameAndRaw() throws Exception {
		game.start();
		game.act("event STAT_ELEMENT_OPENED_SHOP_ADS sword");
		game.act("event STAT_HINT_USE sword");
		game.act("event STAT_UNKNOWN");
		// substring(17) drops the 17-character "[example-app-id] " prefix; a known id logs its
		// mapped name and then its raw name, an unknown one only its raw name.
		assertEquals(List.of("event element_opened__sword", "event STAT_ELEMENT_OPENED_SHOP_ADS",
				"event hint_button_pressed", "event STAT_HINT_USE", "event STAT_UNKNOWN"),
				reported().subList(1, 6).stream().map(msg -> msg.substring(17)).collect(Collectors.toList()));
	}
}
