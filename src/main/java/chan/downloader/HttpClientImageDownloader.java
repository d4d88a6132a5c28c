/*
 * Replaces the image loader's network fetch with the HttpClient passed in: each image URI is
 * fetched with one GET, the extra argument is ignored, and the response body stream goes back to
 * the loader.
 */
package chan.downloader;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Fetches images from the network through the given HTTP client.
 */
public class HttpClientImageDownloader extends BaseImageDownloader {
	private final HttpClient httpClient;

	public HttpClientImageDownloader(Context context, HttpClient httpClient) {
		super(context);
		this.httpClient = httpClient;
	}

	@Override
	protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
		HttpResponse response = httpClient.execute(new HttpGet(imageUri));
		return response.getEntity().getContent();
	}
}
