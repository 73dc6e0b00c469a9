/*
 * Draws a bitmap tinted with one color: SRC_ATOP keeps the bitmap's alpha and paints its visible
 * pixels with mColor.
 */
package com.dg.android.soda.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;

public class TintableDrawable extends BitmapDrawable {

  private int mColor;

  public TintableDrawable(Resources res, Bitmap bitmap, int color) {
    super(res, bitmap);
    mColor = color;
  }

  @Override
  public void draw(Canvas canvas) {
  	// A new filter object is created and set on every draw call.
  	getPaint().setColorFilter(new PorterDuffColorFilter(mColor, PorterDuff.Mode.SRC_ATOP));
    super.draw(canvas);
  }

}
