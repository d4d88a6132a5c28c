/*
 * Sets up each Robolectric test against a SiteStub server and gives the tests shared helpers.
 * Before each test it mounts external storage, clears the static database handles and the shared
 * HTTP client, and starts the server. After each test it stops the server and tears down the
 * ImageLoader singleton. Tests then seed posts directly through the stub, build PNG bytes for file
 * fields, start activities and pump the main looper with waitFor until background work shows its
 * result.
 */
package chan.reader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import chan.database.ThreadDatabase;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.SiteStub;

/** Each test gets the site's stand-in, fresh and empty, and a fresh cache file. */
public abstract class AppCase {
	/**
	 * JUnit makes a new instance for each test method, so nothing stored in this stub, such as its
	 * codes map, carries over between tests.
	 */
	protected SiteStub stub = new SiteStub();
	/**
	 * Set by startSite and cleared by stopServer, so a test that goes offline early does not get a
	 * second stop from stopSite.
	 */
	private HttpServer server;
	/** The stand-in numbers posts 1, 2, 3... in the order they come. */
	private int seeded = 0;

	@Before
	public void startSite() throws Exception {
		// External storage must read as mounted before the cache is opened; CacheTest puts the
		// cache file under the external storage directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// dbHelper is static, so it would otherwise keep a helper built for an earlier test's
		// application; setting it to null by reflection makes the next ThreadDatabase build a new
		// one.
		Field helper = ThreadDatabase.class.getDeclaredField("dbHelper");
		helper.setAccessible(true);
		helper.set(null, null);
		// Patterns.database is cleared for the same reason; CacheTest reads its version after the
		// store has reopened it.
		Patterns.database = null;
		CirnoidApplication.httpClient = null;
		server = stub.start();
	}

	@After
	public void stopSite() {
		// ImageLoader is a process-wide singleton; destroy stops it and clears its configuration,
		// so the next test's activities can set it up again.
		stopServer();
		ImageLoader.getInstance().destroy();
	}

	protected void stopServer() {
		// stop(0) closes the server at once, without waiting for exchanges still in progress.
		if (server != null)
			server.stop(0);
		server = null;
	}

	/** Posts straight into the stand-in, before any post the app sends; returns its number. */
	protected int seed(String board, int parent, String text, String password, byte[] file) {
		Map<String, String> fields = new HashMap<>();
		// An empty parent starts a new thread; otherwise the post is a reply to that thread
		// number.
		fields.put("parent", parent == 0 ? "" : "" + parent);
		fields.put("nya1", "Анон");
		// ISO-8859-1 maps every byte 0–255 to the char with that code, so this string holds the
		// text's UTF-8 bytes one per char; the file bytes below are packed the same way.
		fields.put("nya4", new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
		fields.put("password", password);
		fields.put("captcha", "1");
		if (file != null) {
			fields.put("file", new String(file, StandardCharsets.ISO_8859_1));
			fields.put("filename", "pic.png");
		}
		// Keys follow board, then the form page: mainpage for a new thread, or res plus the thread
		// number, e.g. "b/res1". Storing "1" here matches the captcha field set above.
		stub.codes.put(board + "/" + (parent == 0 ? "mainpage" : "res" + parent), "1");
		// The test fails unless stub.post returns null.
		assertTrue(stub.post(board, fields) == null);
		// The count is kept locally, so two seeded threads return 1 and 2, and a reply seeded next
		// returns 3.
		return ++seeded;
	}

	protected static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A new TYPE_INT_RGB image is blank, so only the size tells pictures apart; tests check
		// widths such as 10 against 12.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** Runs the main looper until the condition holds, while background work goes on. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of a 20 ms sleep, about ten seconds in all. The sleep lets background
		// threads progress, and idle runs what they posted to the main thread.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); ++i) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked again after the loop, so a timeout fails here instead of returning quietly.
		assertTrue(condition.getAsBoolean());
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start, postCreate, resume and visible, so its
		// views and menus are ready on return.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The view the activity set as its content. */
	@SuppressWarnings("unchecked")
	protected static <V extends View> V content(Activity activity) {
		// android.R.id.content is the frame that holds the view passed to setContentView, so child
		// 0 is the layout root. The cast is unchecked, so a wrong type only fails at the caller's
		// assignment.
		return (V) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}
}
