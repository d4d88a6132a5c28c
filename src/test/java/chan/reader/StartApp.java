package chan.reader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import chan.reader.activities.BoardsActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): opens the launcher under Robolectric, with the site's stand-in
 * running, and saves the screen to target/screen.png. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppCase {

	@Test
	public void start() throws Exception {
		// NATIVE graphics mode makes this draw real pixels, sized from the laid-out decor view.
		View screen = start(BoardsActivity.class, null).getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory; FileOutputStream throws if target/ isn't
		// there.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
