package chan.reader;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;

import org.apache.http.client.HttpClient;

/**
 * Holds the shared HTTP client and sets up the shared image loader for every screen.
 */
public class CirnoidApplication extends Application {
	public static HttpClient httpClient;

	/**
	 * This runs before any activity, so the shared image loader is set up before screens ask for
	 * it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			ImageLoader.getInstance().init(BoardUtils.imageLoaderBuilder(this).build());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
