/*
 * Builds rectangle drawables whose fill fades from fully transparent to the given color in a
 * direction picked by gravity, and keeps up to ten recent results in a shared LRU cache. A call
 * first looks up a key made from color, height and gravity. On a miss it computes an alpha ramp,
 * picks the gradient endpoints from the gravity masks, and installs a shader factory that
 * stretches the gradient over whatever bounds the drawable gets.
 */
package com.velvetia.goodhealthbpm;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.LruCache;
import android.view.Gravity;

/**
 * Create gradient drawables.
 */
public class GradientDrawables {
	private static final LruCache<Integer, Drawable> cache = new LruCache<Integer, Drawable>(10);

	/**
	 * Create gradient drawables.
	 *
	 * @param color explicit color for gradient
	 * @param height expected height (where alpha == 1)
	 * @param gravity gravity for direction
	 * @return instance of the drawable
	 */
	public static Drawable createGradient(final int color, final int height, final int gravity) {
		// Equal color, height and gravity always give the same key, so those calls get back one
		// shared drawable instance.
		final int hash = (31 * (31 * color + height) + gravity);
		final Drawable cachedDrawable = cache.get(hash);
		if (cachedDrawable != null) {
			return cachedDrawable;
		} 
		
		// At least two segments are needed, because the ramp below divides by segCount - 1.
		final int segCount = Math.max(height, 2);

		final PaintDrawable paintDrawable = new PaintDrawable();
		paintDrawable.setShape(new RectShape());
		
		final int[] colors = new int[segCount];
		
		final int r = Color.red(color);
		final int g = Color.green(color);
		final int b = Color.blue(color);
		final int a = Color.alpha(color);
		for (int i = 0; i < segCount; i++) {
			// Alpha follows a cubic curve from 0 to 1. With height 3 and an opaque color, the
			// alphas are 0, 31 and 255.
			final float coeff = (float) Math.pow(i * 1f / (segCount - 1), 3);
			colors[i] = Color.argb((int) (a * MathUtils.clamp(coeff, 0, 1)), r, g, b);
		}
		
		float startX = 0f, startY = 0f, endX = 0f, endY = 0f;
		// Endpoints are fractions of the bounds. For LEFT the gradient runs from the right edge to
		// the left, so the opaque end sits on the gravity side. The horizontal and vertical parts
		// combine, so TOP|LEFT gives a diagonal.
		switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
		case Gravity.LEFT:
			startX = 1f;
			break;
		case Gravity.RIGHT:
			endX = 1f;
			break;
		}
		switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
		case Gravity.TOP:
			startY = 1f;
			break;
		case Gravity.BOTTOM:
			endY = 1f;
			break;
		}
		
		// copies captured by the shader factory
		final float fromX = startX, fromY = startY, toX = endX, toY = endY;
		paintDrawable.setShaderFactory(new ShapeDrawable.ShaderFactory() {
			@Override
			public Shader resize(int width, int height) {
				return new LinearGradient(fromX * width, fromY * height,
								toX * width, toY * height, 
								colors, null, Shader.TileMode.CLAMP);
			}
		});
		
		cache.put(hash, paintDrawable);
		
		return paintDrawable; 
	}
}
