/*
 * Shows an image and, while checked is true (the default), draws a marker bitmap over its
 * bottom-right area. setChecked stores the state and invalidates the view so onDraw repaints with
 * or without the marker.
 */
package uk.co.elririx.dynamicviewbuilder.helperviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import uk.co.weldarel.dynamicviewmanager.R;

public class MarkableImageView extends AppCompatImageView {
    private boolean checked = true;

    public MarkableImageView(Context context) {
        super(context);
    }

    public MarkableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarkableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Decoded from the drawable resource on the first checked draw and reused on every later draw.
     */
    private Bitmap check;
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (checked) {
            if (check == null) {
                check = BitmapFactory.decodeResource(getResources(), R.drawable.ic_delete_photo);
            }
            // Draw the marker near the bottom-right corner of the view
            final int w = check.getWidth();
            final int h = check.getHeight();
            // Worked example: a 200 px wide canvas and a 40 px wide marker give x = 200 − 20 − 35
            // = 145, so the marker spans 145 to 185.
            final int x = canvas.getWidth() - w / 2 - 35;
            final int y = canvas.getHeight() - h / 2 - 35;
            canvas.drawBitmap(check, x, y, null);
        }
    }
}
