/*
 * Draws the three scrim layouts into bitmaps before and after window insets are dispatched. The
 * inset foreground must appear only over the top, bottom and left inset strips, while the content
 * area and the side with no inset stay transparent. The second test reads the decode format Glide
 * has taken from the app's configuration module. Native graphics mode makes the rendered pixels
 * real, so the colour checks read what was actually drawn.
 */
package com.mivorio.dev603083.app843183;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimGlideTest {

    /** Each scrim layout paints its insetForeground over the inset strips only once it has insets. */
    @Test
    public void scrimLayoutsPaintInsetStripsAfterFitSystemWindows() {
        Context context = RuntimeEnvironment.getApplication();
        // The attribute value is opaque green, equal to Color.GREEN, which the strip checks
        // expect.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ff00ff00").build();
        ViewGroup[] layouts = {
                new ScrimInsetsFrameLayout(context, attrs),
                new ScrimInsetsLinearLayout(context, attrs),
                new ScrimInsetsRelativeLayout(context, attrs)};
        for (ViewGroup layout : layouts) {
            // Exact 100 by 100 specs, so the layout fills the whole render bitmap.
            layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 100, 100);
            String name = layout.getClass().getSimpleName();

            // No insets yet, so the top-strip pixel stays transparent (0).
            assertEquals(name, 0, render(layout).getPixel(50, 5));

            // The window hands insets down; View.onApplyWindowInsets falls back to fitSystemWindows.
            layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(10, 20, 0, 30)).build());
            Bitmap bitmap = render(layout);
            assertEquals(name, Color.GREEN, bitmap.getPixel(50, 5));   // top strip
            assertEquals(name, Color.GREEN, bitmap.getPixel(50, 85));  // bottom strip
            assertEquals(name, Color.GREEN, bitmap.getPixel(5, 50));   // left strip
            assertEquals(name, 0, bitmap.getPixel(50, 50));            // content stays clear
            assertEquals(name, 0, bitmap.getPixel(95, 50));            // no right inset
        }
    }

    private static Bitmap render(View view) {
        // A fresh ARGB_8888 bitmap starts fully transparent, so any pixel left unpainted reads 0.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Glide finds GlideConfiguration through the manifest meta-data and takes its decode format. */
    @Test
    public void glideAppliesGlideConfigurationFromManifest() throws Exception {
        // Glide.get builds the shared instance on first use, applying the modules listed in the
        // manifest.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is looked up as a declared method and made accessible, since the test
        // calls it through reflection.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        // Glide 3's own default is PREFER_RGB_565.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }
}
