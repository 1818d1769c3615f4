/*
 * Drives a launched MainActivity under Robolectric and checks the CSV rows that NTracker appends
 * to its log and the uploads it makes. Each test starts a fresh in-process HttpServer on a free
 * port and puts its address in nest.apm.url, so each POST sent there is queued in posts as key,
 * client id and body. Every test starts with no network and an empty log. Tests then set a network
 * type to allow uploads, and call drain so that queued background writes are on disk before the
 * log is read.
 */
package com.lorvitra.foodplaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.evsalia.nest.analytics.NTracker;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The launch, then each tracker feature, run through NTracker as a launched MainActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Tests read, resize and delete this file directly.
	 */
	private static final File LOG = new File("/data/data/com.lorvitra.foodplaza/nlogs/track.csv");

	/**
	 * Each request adds {X-Auth-Key, X-Client-Id, body}; tests poll with timeouts, so a null poll
	 * means nothing arrived in that time.
	 */
	private final BlockingQueue<String[]> posts = new LinkedBlockingQueue<>();
	private HttpServer collector;
	private NTracker tracker;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is then written into nest.apm.url.
		collector = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		collector.createContext("/", exchange -> {
			posts.add(new String[] {
					exchange.getRequestHeaders().getFirst("X-Auth-Key"),
					exchange.getRequestHeaders().getFirst("X-Client-Id"),
					new String(exchange.getRequestBody().readAllBytes()) });
			// A 200 answer keeps HttpAdapter.post from throwing; -1 means the response has no
			// body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		collector.start();
		System.setProperty("nest.apm.url", "http://localhost:" + collector.getAddress().getPort() + "/");
		network(-1);
		// Rows left by an earlier test would shift the row indices the assertions use.
		LOG.delete();
	}

	@After
	public void tearDown() throws Exception {
		// tracker stays null when a test never launched the activity.
		if(tracker != null) {
			tracker.stop();
			// Resets the two flags that some tests switch off, then drains so writes queued by
			// stop finish before the log is deleted and cannot recreate it.
			tracker.setActive(true);
			tracker.setUseCarrierDataNetwork(true);
			drain();
		}
		collector.stop(0);
		LOG.delete();
	}

	@Test
	public void launchShowsTheSplashLogo() throws Exception {
		ImageView logo = launch().findViewById(R.id.imgLogo);
		assertEquals(R.drawable.splash, shadowOf(logo.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void startWritesStartRowAndClientIsNewOnlyOnce() throws Exception {
		launch();
		// Column 3 holds the event type; column 9 is "1" on the first start and "0" on a later
		// one.
		String[] first = rows().get(0);
		assertEquals("start", first[3]);
		assertEquals("1", first[9]);

		tracker.stop();
		launch();
		String[] later = last();
		assertEquals("start", later[3]);
		assertEquals("0", later[9]);
		assertNotEquals(first[0], later[0]);
	}

	@Test
	public void eachEventWritesOneRowWithSeqPagesAndUser() throws Exception {
		launch();
		tracker.setUserId("u7");
		tracker.trackPage("home");
		tracker.trackAction("menu", "open");
		tracker.trackCampaign("spring", "c");
		tracker.trackAdClick();
		tracker.trackAdImpression();
		tracker.trackError("cart", "pay", "declined");
		List<String[]> rows = rows();

		String[][] expected = {
				// type, page, previous page, action, previous action
				{ "page", "home", null, "", "" },
				{ "action", "menu", "home", "open", null },
				{ "campaign", "menu", "menu", "spring", "open" },
				{ "ad.click", "menu", "menu", "", "" },
				{ "ad.impression", "menu", "menu", "", "" },
				{ "error", "cart", "menu", "pay", "spring" } };
		// Sequence numbers continue from the start row: with the start row at 5, the page row is 6
		// and the error row 11.
		long seq = Long.parseLong(rows.get(0)[1]);
		// One start row from launch plus one per tracked event, 7 in all.
		assertEquals(expected.length + 1, rows.size());
		for(int x = 0; x < expected.length; x++) {
			String[] row = rows.get(x + 1);
			assertEquals(String.valueOf(seq + x + 1), row[1]);
			assertEquals(expected[x][0], row[3]);
			assertEquals(expected[x][1], row[4]);
			// A null in expected leaves that column unchecked, e.g. the page row's previous page.
			if(expected[x][2] != null) assertEquals(expected[x][2], row[5]);
			assertEquals("u7", row[6]);
			assertEquals(expected[x][3], row[7]);
			if(expected[x][4] != null) assertEquals(expected[x][4], row[8]);
			assertEquals("0", row[10]);
			// Every row has exactly 21 columns, which holds only because the split keeps empty
			// trailing fields.
			assertEquals(21, row.length);
		}
		// Row 6 is the error row; its message is in the last column, 20.
		assertEquals("declined", rows.get(6)[20]);
	}

	@Test
	public void actionAndErrorFallBackToPreviousPageAndActionAndCommasAreQuoted() throws Exception {
		launch();
		tracker.trackPage("home");
		// The null page and action fall back: the action row takes page home, and the error row
		// takes page home and the previous action open.
		tracker.trackAction(null, "open");
		tracker.trackError(null, null, "bad, \"input\"");
		List<String[]> rows = rows();

		String[] action = rows.get(2);
		assertEquals("home", action[4]);
		assertEquals("home", action[5]);
		String[] error = rows.get(3);
		assertEquals("home", error[4]);
		assertEquals("open", error[7]);
		assertEquals("open", error[8]);
		// CSV quoting wraps the value in quotes and doubles each inner quote, so bad, "input" is
		// stored as "bad, ""input""" and stays one column.
		assertEquals("\"bad, \"\"input\"\"\"", error[20]);
	}

	@Test
	public void uploadPostsLogWithKeyAndClientThenDeletesIt() throws Exception {
		launch();
		tracker.trackPage("home");
		// The page row is written before any network appears, so it is already in the log when an
		// upload can start.
		drain();
		// With carrier data allowed, a mobile network is enough for an upload.
		network(ConnectivityManager.TYPE_MOBILE);

		String[] post = posts.poll(15, TimeUnit.SECONDS);
		assertNotNull(post);
		assertEquals("foodplaza-apm-key", post[0]);
		assertFalse(post[1].isEmpty());
		assertTrue(post[2].contains(",start,"));
		assertTrue(post[2].contains(",page,home,"));
		// drain lets the log deletion queued after the post finish before the file is checked.
		drain();
		assertFalse(LOG.exists());
	}

	@Test
	public void withoutCarrierDataOnlyWifiPosts() throws Exception {
		launch();
		tracker.setUseCarrierDataNetwork(false);
		network(ConnectivityManager.TYPE_MOBILE);

		// An empty 2-second poll stands for no upload on mobile; the log stays for the later wifi
		// upload.
		assertNull(posts.poll(2, TimeUnit.SECONDS));
		assertTrue(LOG.exists());
		network(ConnectivityManager.TYPE_WIFI);
		assertNotNull(posts.poll(15, TimeUnit.SECONDS));
	}

	@Test
	public void inactiveTrackerKeepsRowsUntilActiveAgain() throws Exception {
		launch();
		tracker.setActive(false);
		network(ConnectivityManager.TYPE_WIFI);

		// While inactive, rows are still written (start plus page gives 2) but none is posted;
		// setActive(true) then posts both rows.
		assertNull(posts.poll(2, TimeUnit.SECONDS));
		tracker.trackPage("home");
		assertEquals(2, rows().size());
		tracker.setActive(true);
		String[] post = posts.poll(15, TimeUnit.SECONDS);
		assertNotNull(post);
		assertTrue(post[2].contains(",start,"));
		assertTrue(post[2].contains(",page,home,"));
	}

	@Test
	public void sixthTickWithEmptyLogWritesKeepaliveThatIsPostedLater() throws Exception {
		launch();
		network(ConnectivityManager.TYPE_WIFI);

		assertTrue(posts.poll(15, TimeUnit.SECONDS)[2].contains(",start,"));
		// After the first post empties the log, the next post within 45 s must hold a keepalive
		// row rather than an event.
		String[] post = posts.poll(45, TimeUnit.SECONDS);
		assertNotNull(post);
		assertTrue(post[2].contains(",keepalive,"));
	}

	@Test
	public void stopWritesStopRowAndEndsTimer() throws Exception {
		launch();
		launch();
		tracker.stop();
		network(ConnectivityManager.TYPE_WIFI);
		assertEquals("stop", last()[3]);

		// No post within 7 s, even on wifi, shows that stop ended the uploads, and the log is
		// kept.
		assertNull(posts.poll(7, TimeUnit.SECONDS));
		assertTrue(LOG.exists());
	}

	@Test
	public void uncaughtExceptionBecomesOneUnhandledErrorRowThenReachesThePreviousHandler() throws Exception {
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		List<Long> logLengthsSeen = new ArrayList<>();
		// Set before launch, so the tracker finds this handler as the previous one; recording the
		// log length shows it ran once and only after the error row was written.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> logLengthsSeen.add(LOG.length()));
		try {
			launch();
			launch();
			tracker.trackPage("home");
			Thread thread = new Thread(() -> {
				throw new IllegalStateException("boom");
			});
			thread.start();
			thread.join();

			List<String[]> rows = rows();
			String[] row = rows.get(rows.size() - 1);
			assertEquals("error.unhandled", row[3]);
			assertEquals("page", rows.get(rows.size() - 2)[3]);
			assertEquals("home", row[4]);
			// The stack trace stays on one line: each line break is stored as a backslash followed
			// by n, while tabs are written as they are.
			assertTrue(row[20].startsWith("java.lang.IllegalStateException: boom\\n\tat "));
			// Called once, after the row was written.
			assertEquals(List.of(LOG.length()), logLengthsSeen);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
	}

	@Test
	public void logPastTenMegabytesIsDroppedBeforeNextRow() throws Exception {
		launch();
		try(RandomAccessFile file = new RandomAccessFile(LOG, "rw")) {
			// One byte past 10 MB, so the next row makes the tracker drop the old log, and only
			// the new page row remains.
			file.setLength(10 * 1024 * 1024 + 1);
		}
		tracker.trackPage("home");

		List<String[]> rows = rows();
		assertEquals(1, rows.size());
		assertEquals("page", rows.get(0)[3]);
	}

	/**
	 * Each call creates a new activity, takes NTracker's instance and waits for queued writes such
	 * as the start row.
	 */
	private MainActivity launch() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		tracker = NTracker.instance();
		drain();
		return activity;
	}

	/** Sets the active network: a ConnectivityManager type, or -1 for none. */
	private static void network(int type) {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Waits until the background tasks queued so far, such as row writes, have run. */
	private static void drain() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks in order, so the latch counts down only after every earlier
		// task has finished; the wait is bounded at 15 s.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(15, TimeUnit.SECONDS));
	}

	private static List<String[]> rows() throws Exception {
		drain();
		List<String[]> rows = new ArrayList<>();
		for(String line : Files.readAllLines(LOG.toPath())) {
			// Splits on the commas that lie outside quotes.
			rows.add(line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1));
		}
		return rows;
	}

	private static String[] last() throws Exception {
		List<String[]> rows = rows();
		return rows.get(rows.size() - 1);
	}
}
