/*
 * Draws a shape filled with one color and, unless the stroke width is -1, outlined in a second
 * color on top of the fill.
 */
package com.dg.android.soda.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

public class CustomShapeDrawable extends ShapeDrawable
{
   private Paint strokepaint;
   private Paint fillpaint;

   public CustomShapeDrawable(Shape s, int fillColor, int strokeColor, int strokeWidth)
   {
      super(s);
      fillpaint = new Paint(getPaint());
      fillpaint.setColor(fillColor);
      // A width of -1 means no outline: strokepaint stays null, and onDraw checks for that. The
      // stroke paint starts as a copy of the fill paint, then gets its own style, width and color.
      if (strokeWidth != -1) {
	      strokepaint = new Paint(fillpaint);
	      strokepaint.setStyle(Paint.Style.STROKE);
	      strokepaint.setStrokeWidth(strokeWidth);
	      strokepaint.setColor(strokeColor);
      }
   }

   @Override
   protected void onDraw(Shape shape, Canvas canvas, Paint paint)
   {
      // The paint argument is ignored. Fill is drawn first so the outline lands over its edge.
      shape.draw(canvas, fillpaint);
      if (strokepaint != null) {
      	shape.draw(canvas, strokepaint);
      }
   }
}
