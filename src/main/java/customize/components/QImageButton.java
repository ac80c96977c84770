/*
 * A clickable, focusable frame that stacks an ImageView and a TextView, forwards text and
 * scale-type calls to them and recolors the text when the enabled state changes.
 */
package customize.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class QImageButton extends FrameLayout {
    private ImageView imageView;
    private TextView textView;


    public QImageButton(Context context, AttributeSet attrs) {

        super(context, attrs);
        // Both children are built from the frame's attribute set, so every XML attribute given to
        // this button is also applied to the image and to the text view.
        imageView = new ImageView(context, attrs);
        textView = new TextView(context, attrs);

        this.setClickable(true);
        this.setFocusable(true);

        // The children are added in this order, so the text view is drawn above the image.
        this.addView(imageView);
        this.addView(textView);

    }

    public String getText() {
        return textView.getText().toString();
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setTextColor(ColorStateList colors) {
        textView.setTextColor(colors);
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        imageView.setScaleType(scaleType);
    }

    /**
     * This overwrites any color set through setTextColor: enabling the button turns the text white
     * and disabling it turns the text gray.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            textView.setTextColor(Color.WHITE);
        } else {
            textView.setTextColor(Color.GRAY);
        }
    }

}
