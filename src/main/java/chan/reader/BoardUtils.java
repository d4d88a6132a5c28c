/*
 * Static helpers for an imageboard reader: HTTP fetching, posting and deleting on a wakaba.pl
 * board script, file and bitmap downloads, Russian date parsing, and image-loader setup. Every
 * network helper except downloadBitmap and downloadFile obtains its client from getHttpClient,
 * which lazily builds one connection-pooled client kept in CirnoidApplication.httpClient and
 * reused from then on. Requests that ask for gzip pass the response's Content-Encoding headers
 * through isGzipEncoded, then readStream decodes the body and parseResponse turns the returned
 * HTML into a PostResult. Posting and deletion report failure through PostResult fields rather
 * than exceptions, except for IOExceptions from the submit methods.
 */
package chan.reader;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Window;
import android.widget.EditText;

import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import chan.downloader.HttpClientImageDownloader;
import chan.reader.activities.PictureActivity;
import chan.reader.objects.Post;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class BoardUtils {
	
	/**
	 * Captures the text between the error marker and the first "<br /><br />" that comes before
	 * the back link; parseResponse uses group 1 as the user-facing error message.
	 */
	private static final Pattern errorPattern = Pattern.compile("<h1 style=\"text-align: center\">Ошибка:(.+?)<br /><br />.*?Назад</a>");
	/**
	 * Shared by parseDate, which rebuilds each date into this day-month-year layout before
	 * parsing.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);

	/**
	 * Maps the stored text-size setting to a theme: 1 gives medium, 2 gives large, and 0 or any
	 * other value falls back to the default style.
	 */
	public static int themeForTextSize(int textSize) {
		switch (textSize) {
			case 1:
				return R.style.Futaba_medium;
			case 2:
				return R.style.Futaba_large;
			case 0:
			default:
				return R.style.Futaba_default;
		}
	}

	/**
	 * Only a 404 is turned into an exception; every other status, including other errors, is
	 * returned to the caller. Because gzip is requested, callers should check Content-Encoding
	 * with isGzipEncoded before calling readStream.
	 */
	public static HttpResponse executeGet(Context context, String url) throws IOException, HttpException {
		HttpClient client = getHttpClient(context);
		HttpGet request = new HttpGet(url);
		request.setHeader("User-Agent", "Mozilla/5.0 (X11; Ubuntu; Linux i686; rv:16.0) Gecko/20100101 Firefox/16.0");
		request.setHeader("Connection", "keep-alive");
		request.setHeader("Accept-Encoding", "gzip");
		HttpResponse httpResponse = client.execute(request);
		if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
			throw new HttpException("404 Error");
		}
		return httpResponse;
	}
	
	/**
	 * readLine strips line terminators, so the lines are joined with no separators and "a\nb"
	 * comes back as "ab". Bytes are decoded with the platform default charset. IOExceptions are
	 * only printed, so a failed read returns whatever text was collected up to that point.
	 */
	public static String readStream(InputStream inputStream, boolean isGzip) {
		if (isGzip) {
			try {
				// If the gzip header cannot be read, the exception is printed and the original
				// stream is read as plain text.
				inputStream = new GZIPInputStream(inputStream);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder builder = new StringBuilder();
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return builder.toString();
	}
	
	/**
	 * Uses a plain URLConnection instead of the shared client, with the app user agent and
	 * 8-second connect and read timeouts. The result is whatever BitmapFactory.decodeStream
	 * returns, which is null for data it cannot decode.
	 */
	public static Bitmap downloadBitmap(Context context, String url) throws IOException {
		URL aURL = new URL(url);
		URLConnection conn = aURL.openConnection();
		conn.setUseCaches(false);
		conn.setRequestProperty("User-Agent", buildUserAgent(context));
		conn.setRequestProperty("Connection", "keep-alive");
		conn.setConnectTimeout(8000);
		conn.setReadTimeout(8000);
		InputStream stream = conn.getInputStream();
		try {
			return BitmapFactory.decodeStream(stream);
		} finally {
			// Closing in finally releases the connection even when decoding throws.
			stream.close();
		}
	}
	
	/**
	 * Sends the form fields delete=postId, task=delete and the password to the board script. The
	 * parsed response replaces the default successful result, so a page without the error marker
	 * counts as a successful deletion. An IOException sets a fixed failure message instead of
	 * propagating.
	 */
	public static PostResult deletePost(Context context, String domain, String board, int postId, String password) {
		PostResult result = new PostResult();
		try {
			HttpClient client = getHttpClient(context);
			HttpPost post = new HttpPost(domain + "/cgi-bin/wakaba.pl/" + board + "/");
			List<NameValuePair> pairs = new LinkedList<NameValuePair>();
			pairs.add(new BasicNameValuePair("delete", Integer.toString(postId)));
			pairs.add(new BasicNameValuePair("task", "delete"));
			pairs.add(new BasicNameValuePair("password", password));
			post.setEntity(new UrlEncodedFormEntity(pairs));
			post.setHeader("Accept-Encoding", "gzip");
			HttpResponse response = client.execute(post);
			boolean isGzip = isGzipEncoded(response.getHeaders("Content-Encoding"));
			result = parseResponse(readStream(response.getEntity().getContent(), isGzip));
		} catch (IOException e) {
			e.printStackTrace();
			result.success = false;
			result.errorMessage = "Не удалось удалить пост";
		}
		return result;
	}
	
	/**
	 * Builds a multipart reply to the thread given by replyto. The non-empty filePath is a URI
	 * string resolved to a filesystem path through getPathFromUri. An empty captcha returns a
	 * failure without sending any request.
	 */
	public static PostResult submitPostFromFile(Context context, String domain, String board, String replyto, String name,
			String email, String subject, String filePath, String captcha, String password, MultipartEntity.ProgressListener progressListener, UploadProgress uploadProgress) throws IOException {
		PostResult result = new PostResult();
		HttpClient client = getHttpClient(context);
		HttpPost post = new HttpPost(domain + "/cgi-bin/wakaba.pl/" + board + "/");
		Charset utf8Charset = Charset.forName("UTF-8");
		MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.STRICT, progressListener);
		multipartEntity.addPart("task", new StringBody("post", utf8Charset));
		multipartEntity.addPart("parent", new StringBody(replyto, utf8Charset));
		multipartEntity.addPart("nya1", new StringBody(name, utf8Charset));
		multipartEntity.addPart("nya3", new StringBody(email, utf8Charset));
		multipartEntity.addPart("nya4", new StringBody(subject, utf8Charset));
		multipartEntity.addPart("password", new StringBody(password, utf8Charset));
		// Attaching the file is optional here, unlike submitPostFromUri, which rejects posts
		// without a file.
		if (!filePath.trim().equals("")) {
			String path = getPathFromUri(context, Uri.parse(filePath));
			multipartEntity.addPart("file", new FileBody(new File(path)));
		}
		if (!captcha.trim().equals("")) {
			multipartEntity.addPart("captcha", new StringBody(captcha));
			// The length is stored before execute so the progress listener can compute a fraction
			// of the total bytes sent.
			uploadProgress.contentLength = multipartEntity.getContentLength();
			post.setEntity(multipartEntity);
			post.setHeader("Accept-Encoding", "gzip");
			HttpResponse response = client.execute(post);
			boolean isGzip = isGzipEncoded(response.getHeaders("Content-Encoding"));
			result = parseResponse(readStream(response.getEntity().getContent(), isGzip));
		} else {
			result.success = false;
			result.errorMessage = "Введён неверный код подтверждения.";
		}
		return result;
	}
	
	/**
	 * Creates a new thread, with no parent field, and requires an image read straight from a
	 * content URI. The upload filename comes from the MIME subtype, so "image/png" becomes
	 * "image.png". Checks happen in order: a missing file fails first, then a missing captcha.
	 */
	public static PostResult submitPostFromUri(Context context, String domain, String board, String name,
			String email, String subject, String filePath, String captcha, String password, MultipartEntity.ProgressListener progressListener, UploadProgress uploadProgress) throws IOException {
		PostResult result = new PostResult();
		HttpClient client = getHttpClient(context);
		HttpPost post = new HttpPost(domain + "/cgi-bin/wakaba.pl/" + board + "/");
		Charset utf8Charset = Charset.forName("UTF-8");
		MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.STRICT, progressListener);
		multipartEntity.addPart("task", new StringBody("post", utf8Charset));
		multipartEntity.addPart("nya1", new StringBody(name, utf8Charset));
		multipartEntity.addPart("nya3", new StringBody(email, utf8Charset));
		multipartEntity.addPart("nya4", new StringBody(subject, utf8Charset));
		multipartEntity.addPart("password", new StringBody(password, utf8Charset));
		if (!filePath.trim().equals("")) {
			Uri uri = Uri.parse(filePath);
			String mime = context.getContentResolver().getType(uri);
			InputStream stream = context.getContentResolver().openInputStream(uri);
			multipartEntity.addPart("file", new InputStreamBody(stream, "image." + mime.split("/")[1]));
			if (!captcha.trim().equals("")) {
				multipartEntity.addPart("captcha", new StringBody(captcha));
				uploadProgress.contentLength = multipartEntity.getContentLength();
				post.setEntity(multipartEntity);
				post.setHeader("Accept-Encoding", "gzip");
				HttpResponse response = client.execute(post);
				boolean isGzip = isGzipEncoded(response.getHeaders("Content-Encoding"));
				result = parseResponse(readStream(response.getEntity().getContent(), isGzip));
			} else {
				// The stream was opened before the captcha check, so it is closed here when the
				// post is abandoned.
				stream.close();
				result.success = false;
				result.errorMessage = "Введён неверный код подтверждения.";
			}
		} else {
			result.success = false;
			result.errorMessage = "Сообщения без изображений запрещены.";
		}
		return result;
	}
	
	/**
	 * Saves the file under rootDirectory at the path that follows "/src/" in the URL, so
	 * ".../b/src/123.jpg" becomes rootDirectory/123.jpg. Returns true only after the whole body of
	 * a 200 response has been written.
	 */
	public static boolean downloadFile(HttpClient client, String url, String rootDirectory) {
		File file = new File(rootDirectory, url.split("/src/")[1]);
		try {
			// Refuses any URL whose path would resolve outside rootDirectory, for example one
			// containing "../".
			if (!isInsideDirectory(new File(rootDirectory, "."), file)) {
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdir();
		}
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try (OutputStream outputStream = new FileOutputStream(file)) {
			HttpGet request = new HttpGet(url);
			request.setHeader("User-Agent", "Mozilla/5.0 (X11; Ubuntu; Linux i686; rv:16.0) Gecko/20100101 Firefox/16.0");
			request.setHeader("Connection", "keep-alive");
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream inputStream = response.getEntity().getContent();
				byte buffer[] = new byte[4096];
				int read;
				while ((read = inputStream.read(buffer, 0, buffer.length)) >= 0) {
					outputStream.write(buffer, 0, read);
				}
				return true;
			} else {
				// Draining the body releases the pooled connection so later requests on the shared
				// client can reuse it.
				EntityUtils.consume(response.getEntity());
				return false;
			}
		} catch (IOException e) {
			// Removes a partially written file after a network or disk error.
			file.delete();
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Compares canonical paths, so "." and ".." segments and symlinks are resolved first. The
	 * trailing separator stops a base of "/data/root" from matching "/data/root2/x".
	 */
	private static boolean isInsideDirectory(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	/**
	 * Splits on whitespace and, when the first token is longer than two characters, reads every
	 * field one position later. For "ab 05 января 2015 12:34:56" the offset stays 0 and the result
	 * is built from "05-01-2015 12:34:56". A month name not in the list passes through unchanged.
	 * Any ParseException yields the current time. Too few tokens throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Date parseDate(String str) {
		int offset = 0;
		// Парсим дату (особенность русских букв)
		String arr[] = str.trim().split("\\s+");
		if (arr[0].length() > 2) ++offset;
		String day = arr[1 + offset];
		String month = arr[2 + offset];
		String year = arr[3 + offset];
		String timeString = arr[4 + offset];
		// Переводим русские месяца в формат в котором SimpleDateFormat способен их понять
		month = month.equals("января") ? "01" :
				month.equals("февраля") ? "02" :
				month.equals("марта") ? "03" :
				month.equals("апреля") ? "04" :
				month.equals("мая") ? "05" :
				month.equals("июня") ? "06" :
				month.equals("июля") ? "07" :
				month.equals("августа") ? "08" :
				month.equals("сентября") ? "09" :
				month.equals("октября") ? "10" :
				month.equals("ноября") ? "11" :
				month.equals("декабря") ? "12" : month;

		StringBuilder builder = new StringBuilder(day);
		builder.append("-");
		builder.append(month);
		builder.append("-");
		builder.append(year);
		builder.append(" ");
		builder.append(timeString);

		Date date;
		try {
			date = dateFormat.parse(builder.toString());
		} catch (ParseException e) {
			date = new Date();
			e.printStackTrace();
		}
		return date;
	}
	
	/**
	 * Defaults to success. Failure is reported only when the page contains the error marker, has
	 * no "<blockquote" (the post markup), and the pattern matches. If the marker appears but the
	 * pattern does not match, the result still counts as a success with no message.
	 */
	private static PostResult parseResponse(String html) {
		PostResult result = new PostResult();
		Matcher matcher = errorPattern.matcher(html);
		if (html.contains("Ошибка: ") && !html.contains("<blockquote")) {
			if (matcher.find()) {
				result.success = false;
				result.errorMessage = matcher.group(1);
			}
		}
		return result;
	}

	/**
	 * Shows the post's HTML as rendered text in an editable field so the user can select and copy
	 * part of it.
	 */
	public static void showCopyDialog(Context context, Post post) {
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.copy_dialog);
		EditText editText = (EditText) dialog.findViewById(R.id.copyText);
		editText.setText(Html.fromHtml(post.text));
		dialog.show();
	}
	
	/**
	 * subSequence returns a new builder on each pass, so the caller must use the returned value.
	 * "ab\n\n" becomes "ab", and an empty builder is returned as is.
	 */
	public static SpannableStringBuilder trimTrailingNewlines(SpannableStringBuilder stringBuilder) {
		while (stringBuilder.length() != 0 && stringBuilder.charAt(stringBuilder.length() - 1) == '\n') {
			stringBuilder = (SpannableStringBuilder) stringBuilder.subSequence(0, stringBuilder.length() - 1);
		}
		return stringBuilder;
	}

	/**
	 * Returns the MediaStore DATA column for an image, or "" when the URI is null or no row is
	 * found.
	 */
	@SuppressLint("NewApi")
	public static String getPathFromUri(Context context, Uri uri) {
		if (uri == null) {
			return "";
		}
		String filePaths[] = { MediaStore.Images.Media.DATA };
		Cursor cursor = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// On KitKat and later, the URI is treated as a document URI whose ID looks like
			// "image:42". The part after the colon is looked up as the MediaStore _id, so an ID
			// without a colon throws.
			String wholeID = DocumentsContract.getDocumentId(uri);
			String id = wholeID.split(":")[1];
			cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, filePaths, "_id=?", new String[]{id}, null);
		} else {
			cursor = context.getContentResolver().query(uri, filePaths, null, null, null);
		}
		String path = "";
		try {
			int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst())
				path = cursor.getString(columnIndex);
			cursor.close();
		} catch (NullPointerException e) {
			Log.e("Utils", e.toString());
		}
		return path;
	}
	
	/**
	 * Built from a fixed client prefix, the installed versionName (left out if the package lookup
	 * fails), a space, and ten random digits. The digits make the string differ between calls.
	 */
	public static String buildUserAgent(Context context) {
		StringBuilder userAgent = new StringBuilder();
		userAgent.append("Cirnoid ");
		userAgent.append("ImageBoard ");
		userAgent.append("Client (9) ");
		PackageInfo pInfo;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			userAgent.append(pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		userAgent.append(" ");
		userAgent.append(randomDigits());
		return userAgent.toString();
	}

	/**
	 * Creates the disk cache folder and returns an unbuilt configuration so callers can still
	 * adjust it. Downloads go through the shared HTTP client. The memory cache is 2 MB. The disk
	 * cache limit is the setting in megabytes, so a setting of 50 gives 52,428,800 bytes.
	 */
	public static ImageLoaderConfiguration.Builder imageLoaderBuilder(Context context) throws IOException {
		ReaderSettings settings = new ReaderSettings(context);
		File cacheDir = StorageUtils.getOwnCacheDirectory(context, "iichan/images");
		if (!cacheDir.exists()) {
			cacheDir.mkdir();
		}
		// Keeps cached images out of the media scanner
		File noMediaFile = new File(cacheDir, ".nomedia");
		if (!noMediaFile.exists()) {
			try {
				noMediaFile.createNewFile();
			} catch (IOException e) {
                Log.e(context.getClass().getName(), "Cannot create .nomedia file");
			}
		}
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_launcher)
				.showImageOnFail(R.drawable.ic_launcher)
				.cacheOnDisk(true)
				.cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.build();
		// LIFO processing loads the most recently requested images first, for example the ones on
		// screen after a fast scroll.
		return new ImageLoaderConfiguration.Builder(context)
		.memoryCacheExtraOptions(480, 800)
		.threadPoolSize(4).denyCacheImageMultipleSizesInMemory()
		.imageDownloader(new HttpClientImageDownloader(context, getHttpClient(context)))
		.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
		.diskCache(new LruDiskCache(cacheDir,
				new Md5FileNameGenerator(), settings.getCacheSize() * 1024 * 1024))
		.defaultDisplayImageOptions(options)
		.tasksProcessingOrder(QueueProcessingType.LIFO);
	}

	/**
	 * Each of the ten characters comes from nextInt(9), so every digit is between 0 and 8.
	 */
	private static String randomDigits() {
		Random rand = new Random(System.currentTimeMillis());
		StringBuilder value = new StringBuilder();
		for (int i = 0; i < 10; ++i) {
			value.append(rand.nextInt(9));
		}
		return value.toString();
	}

	/**
	 * Picks 16 characters, each chosen independently from the string below.
	 */
	public static String randomAlphanumeric() {
		Random rand = new Random(System.currentTimeMillis());
		final String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJLMNOPQRSTUVWXYZ1234567890";
		String value = "";
		for (int i = 0; i < 16; ++i) {
			value += chars.charAt(rand.nextInt(chars.length()));
		}
		return value;
	}
	
	/**
	 * The url is expected to be a path relative to the board host, which is prefixed here before
	 * it is passed to PictureActivity under the "image_url" extra.
	 */
	public static void openPictureActivity(String url, Context context) {
		Intent intent = new Intent(context, PictureActivity.class);
		intent.putExtra("image_url", "http://iichan.hk" + url);
		context.startActivity(intent);
	}

	// Lazily creates the shared HTTP client
	public static HttpClient getHttpClient(Context context) {
		// The user agent is computed once at creation, so its random digits stay the same for the
		// life of the process. The thread-safe connection manager lets the image loader's four
		// threads and other callers share this one instance.
		if (CirnoidApplication.httpClient == null) {
			HttpParams params = new BasicHttpParams();
			params.setParameter("Connection", "keep-alive");
			HttpProtocolParams.setUserAgent(params, buildUserAgent(context));
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
			CirnoidApplication.httpClient = new DefaultHttpClient(manager, params);
		}
		return CirnoidApplication.httpClient;
	}
	
	public static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Matches only a header value exactly equal to "gzip". An empty array, or values like
	 * "deflate", return false.
	 */
	public static boolean isGzipEncoded(Header[] headers) {
		if (headers.length == 0)
			return false;
		for (int i = 0; i < headers.length; ++i) {
			Header header = headers[i];
			Log.e("Gzip", "isGzip: " + header.getName() + " / " + header.getValue());
			if (header.getValue().equals("gzip")) {
				return true;
			}
		}
		return false;
	}
}
