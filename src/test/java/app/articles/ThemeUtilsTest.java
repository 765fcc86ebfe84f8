package app.articles;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.ColorRes;
import sdk.R;

@RunWith(RobolectricTestRunner.class)
public class ThemeUtilsTest {

	@Test
	public void colourIsReadFromThemeAttributeOrColourResource() {
		Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.ChatTheme);
		// a chat colour attribute resolves through the theme to its colour resource
		assertEquals(Color.parseColor("#ECEFF1"), ThemeUtils.getColor(context, ColorRes.bubble_primary));
		// a plain colour resource is read as it is
		assertEquals(Color.parseColor("#F5F5F5"), ThemeUtils.getColor(context, R.color.card_background));
		// a framework attribute that names a colour list gives the list's default colour
		TypedArray expected = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
		assertEquals(expected.getColorStateList(0).getDefaultColor(), ThemeUtils.getColor(context, android.R.attr.textColorPrimary));
		expected.recycle();
	}
}
