package chan.reader.spannables;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Hidden text: drawn in its background colour until it is tapped.
 */
public class SpoilerSpan extends ClickableSpan {
	public boolean shown = false;

	@Override
	public void onClick(View widget) {
		// Once shown, the text stays shown. invalidate redraws it with the normal colours.
		shown = true;
		widget.invalidate();
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		if (!shown) {
			paint.bgColor = 0xFF777777;
			// Text and background share one colour, which hides the text.
			paint.setColor(0xFF777777);
		}
	}
}
