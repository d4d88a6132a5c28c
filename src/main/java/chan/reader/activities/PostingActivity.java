/*
 * Sends a post from an on-screen form. onCreate wires the views, fills in the stored password and
 * starts loadCaptcha; the file button keeps the picked image's content URI in filePath. send
 * copies the fields, submits them on a worker while a listener writes the byte count to the status
 * line, then on the UI thread either finishes with RESULT_OK or shows the error and fetches a new
 * captcha.
 */
package chan.reader.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import chan.reader.BoardUtils;
import chan.reader.MultipartEntity;
import chan.reader.PostResult;
import chan.reader.R;
import chan.reader.ReaderSettings;
import chan.reader.UploadProgress;

import java.io.IOException;

/**
 * The posting form: a reply to the thread in the extra "thread", or a new thread on the board
 * when there is none. A failure shows the site's message and a fresh captcha; success closes it.
 */
public class PostingActivity extends Activity {
	/**
	 * filePath stays the empty string until a picture is chosen.
	 */
	private String board, filePath = "";
	private int thread;
	private EditText name, email, subject, captcha, password;
	private ImageView captchaImage;
	private TextView status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(BoardUtils.themeForTextSize(new ReaderSettings(this).getTextSize()));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.posting);
		board = getIntent().getStringExtra("board");
		thread = getIntent().getIntExtra("thread", 0);
		setTitle(thread == 0 ? "Новый тред в /" + board + "/" : "Ответ в тред №" + thread);
		name = (EditText) findViewById(R.id.name);
		email = (EditText) findViewById(R.id.email);
		subject = (EditText) findViewById(R.id.subject);
		captcha = (EditText) findViewById(R.id.captcha);
		password = (EditText) findViewById(R.id.password);
		captchaImage = (ImageView) findViewById(R.id.captcha_image);
		status = (TextView) findViewById(R.id.status);
		// getPassword creates and stores a random password on first use, so ThreadActivity later
		// deletes posts with the same one.
		password.setText(new ReaderSettings(this).getPassword());
		findViewById(R.id.file).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
				startActivityForResult(intent, 1);
			}
		});
		findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		loadCaptcha();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// The picker is the only activity this screen starts for a result, so any RESULT_OK
			// carries the chosen document's URI.
			filePath = data.getData().toString();
			status.setText(filePath);
		}
	}

	private void loadCaptcha() {
		// The key names the target: a new thread uses mainpage, a reply to thread 123 uses res123.
		final String url = "http://iichan.hk/cgi-bin/captcha.pl/" + board + "/?key=" + (thread == 0 ? "mainpage" : "res" + thread);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final Bitmap bitmap = BoardUtils.downloadBitmap(PostingActivity.this, url);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							captchaImage.setImageBitmap(bitmap);
						}
					});
				} catch (IOException e) {
					// A failed captcha download is only logged, and whatever image was shown
					// stays.
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void send() {
		// Read on the UI thread before the worker starts, since Android views may only be touched
		// there.
		final String[] fields = { name.getText().toString(), email.getText().toString(), subject.getText().toString(),
				captcha.getText().toString(), password.getText().toString() };
		final UploadProgress progress = new UploadProgress();
		final MultipartEntity.ProgressListener listener = new MultipartEntity.ProgressListener() {
			@Override
			public void transferred(final long bytes) {
				// transferred is called from the thread writing the body, so the text is set via
				// runOnUiThread; the total is left out while contentLength is negative.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						status.setText("Отправлено " + bytes + (progress.contentLength < 0 ? "" : " из " + progress.contentLength) + " байт");
					}
				});
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				PostResult result;
				try {
					if (thread == 0)
						result = BoardUtils.submitPostFromUri(PostingActivity.this, "http://iichan.hk", board, fields[0], fields[1], fields[2], filePath, fields[3], fields[4], listener, progress);
					else
						result = BoardUtils.submitPostFromFile(PostingActivity.this, "http://iichan.hk", board, Integer.toString(thread), fields[0], fields[1], fields[2], filePath, fields[3], fields[4], listener, progress);
				} catch (IOException e) {
					e.printStackTrace();
					// An IOException becomes a failed result with its own message, so the UI step
					// below handles both cases the same way.
					result = new PostResult();
					result.success = false;
					result.errorMessage = "Не удалось отправить пост";
				}
				final PostResult done = result;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (done.success) {
							setResult(RESULT_OK);
							// RESULT_OK tells the board or thread screen that opened the form to
							// reload.
							finish();
						} else {
							status.setText(done.errorMessage);
							// The typed answer is cleared and a new image fetched, ready for
							// another try on the same form.
							captcha.setText("");
							loadCaptcha();
						}
					}
				});
			}
		}).start();
	}
}
