/*
 * Full-screen viewer: an ImageView fills the activity, and the ImageLoader singleton set up when
 * the application starts loads the picture from the image_url extra into it asynchronously.
 */
package chan.reader.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import chan.reader.BoardUtils;
import chan.reader.ReaderSettings;

/**
 * The full picture whose address comes in the extra image_url.
 */
public class PictureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(BoardUtils.themeForTextSize(new ReaderSettings(this).getTextSize()));
		super.onCreate(savedInstanceState);
		ImageView image = new ImageView(this);
		setContentView(image);
		ImageLoader.getInstance().displayImage(getIntent().getStringExtra("image_url"), image);
	}
}
