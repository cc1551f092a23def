package com.dalbelio;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.dalbelio.Metrica.YandexMetricaImpl;
import com.dalbelio.iAnalytics.AnalyticsEverething;
import com.dalbelio.socialnetwork.ISocialNetworkCallback;
import com.dalbelio.twitter.TwitterImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The game's part, as an example: it creates the plug-ins on an Activity, hands them callbacks that print their data,
 * plays the browser, and runs the actions of the file that -Dactions names, one a line, waiting for each callback.
 * Run with the Twitter API stand-in started on the port of src/test/resources/twitter4j.properties:
 * mvn -q test -Dtest=GameExample -Dactions=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
	/** Each callback's data, with the callback's name under "callback". */
	public final BlockingQueue<HashMap<String, Object>> answers = new LinkedBlockingQueue<>();
	/**
	 * Built once in start; restart creates new plug-ins but reuses this Activity, so both plug-ins
	 * keep the same context.
	 */
	public ActivityController<Activity> game;
	public TwitterImpl twitter;
	public YandexMetricaImpl metrica;
	/**
	 * Pre-incremented before each connect, share and checkLike, so the first call sends 1; restart
	 * does not reset it, so connect, checkLike, restart, checkLike sends 3 last.
	 */
	private long opaque;

	@Before
	public void start() {
		ShadowLog.stream = System.out;
		game = Robolectric.buildActivity(Activity.class).setup();
		restart();
	}

	@Test
	public void run() throws Exception {
		for (String line : Files.readAllLines(Paths.get(System.getProperty("actions"))))
			System.out.println("> " + line + " -> " + act(line));
	}

	private ISocialNetworkCallback callback(String name) {
		return data -> {
			System.out.println(name + " callback: " + data);
			HashMap<String, Object> answer = new HashMap<>(data);
			answer.put("callback", name);
			answers.add(answer);
		};
	}

	/** The game starts anew: the plug-ins are created again, the stored tokens stay. */
	public void restart() {
		TwitterImpl.setInstance(null);
		twitter = new TwitterImpl();
		HashMap<String, Object> create = new HashMap<>();
		create.put("mActivity", game.get());
		create.put("twitter_callback_oauth", "/game");
		create.put("twitter_consumer_key", "consumer-key");
		create.put("twitter_consumer_secret", "consumer-secret");
		create.put("connectTwitterCallback", callback("connect"));
		create.put("shareTwitterCallback", callback("share"));
		create.put("checkLikeTwitterCallback", callback("checkLike"));
		twitter.createImpl(create);
		metrica = new YandexMetricaImpl();
		HashMap<String, Object> init = new HashMap<>();
		init.put("applicationID", "example-app-id");
		init.put("Context", game.get());
		metrica.init(init);
	}

	/** The page that the plug-in opened in the browser, or null when it opened none within 5 s. */
	public Intent page() throws InterruptedException {
		Intent page = null;
		// Each failed check sleeps 20 ms, with 250 checks at most, so it gives up after about 5 s;
		// the update clause also sleeps once after the check that finds a page.
		for (int i = 0; i < 250 && page == null; i++, Thread.sleep(20))
			page = shadowOf(game.get()).getNextStartedActivity();
		return page;
	}

	/**
	 * The browser on the authorization page: signs name in, or denies when it is null, and opens its redirect in the
	 * activity that the manifest names for it, as Android would.
	 */
	public void browse(Intent page, String name) throws Exception {
		URL url = new URL(page.getDataString() + (name == null ? "" : "&screen_name=" + name));
		HttpURLConnection http = (HttpURLConnection) url.openConnection();
		// Not following the redirect keeps the Location header, the game's callback URL with a
		// verifier or a denial, so it can be handed to the app instead of fetched.
		http.setInstanceFollowRedirects(false);
		Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(http.getHeaderField("Location")));
		// Resolved through the manifest's intent filters; only create() is run on the activity
		// built with that intent.
		ResolveInfo target = game.get().getPackageManager().resolveActivity(redirect, 0);
		Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), redirect).create();
	}

	/** Runs one action as the game would; gives its callback's data, or what the call returns. */
	public Object act(String line) throws Exception {
		String[] words = line.trim().split(" ", 2);
		// For "connectAndShare alice Hi all", words[1] is "alice Hi all" and args is [alice, Hi,
		// all]; a bare action gives no args.
		String[] args = words.length > 1 ? words[1].split(" ") : new String[0];
		switch (words[0]) {
		case "connect":
			// No callback is passed; the answer comes through the callbacks that restart put in
			// the create map.
			twitter.connect(++opaque, null);
			Intent page = page();
			if (page != null && args.length > 0) {
				browse(page, args[0]);
			} else if (page != null) {
				Thread.sleep(200); // the user looks at the page, then goes back to the game
				act("pause");
				act("resume");
			}
			// Waits up to 10 s for the callback and gives null if none arrives; a page that never
			// opened also ends here.
			return answers.poll(10, TimeUnit.SECONDS);
		case "connectAndShare":
			// The message is everything after the user name: "alice Hi all" gives "Hi all".
			twitter.connectAndShare(++opaque, words[1].split(" ", 2)[1], null);
			browse(page(), args[0]);
			return answers.poll(10, TimeUnit.SECONDS);
		case "share":
			// Unlike connectAndShare, the whole rest of the line is the message, spaces included.
			twitter.share(++opaque, words[1], null);
			return answers.poll(10, TimeUnit.SECONDS);
		case "checkLike":
			twitter.checkLike(++opaque, args[0]);
			return answers.poll(10, TimeUnit.SECONDS);
		case "isConnect":
			return twitter.isConnect();
		case "disconnect":
			twitter.disconnect();
			return null;
		case "restart":
			restart();
			return null;
		case "event":
			// Passes the raw event name and at most one argument to Metrica's string overload, and
			// returns what it returns.
			return metrica.Event(args[0], args.length > 1 ? args[1] : null);
		case "buy":
			HashMap<String, String> params = new HashMap<>();
			String[] keys = {"InAppName", "InAppPrice", "InAppCurrency"};
			// Arguments fill name, price and currency in that order; fewer leave keys out, and a
			// fourth throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < args.length; i++)
				params.put(keys[i], args[i]);
			return metrica.Event(AnalyticsEverething.Events.EVENT_BUY_INAPP, params);
		case "pause":
			game.pause();
			// The Activity's own pause runs first, then Metrica is told by hand;
			// YandexMetricaImplTest checks that each session line still appears only once.
			metrica.onPause(game.get());
			return null;
		case "resume":
			game.resume();
			metrica.onResume(game.get());
			// urlDeliver is null: the game comes back without a redirect, as after an abandoned
			// sign-in.
			twitter.onResume(null);
			return null;
		default:
			// An unknown action stops the run, with the line as the message.
			throw new IllegalArgumentException(line);
		}
	}
}
