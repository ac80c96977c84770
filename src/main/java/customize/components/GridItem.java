/*
 * Holds the display state of one grid cell: an image, a title, an enabled flag, a color-item flag
 * and a label flag, each read and written through paired getters and setters. Neither constructor
 * keeps the Context it is given.
 */
package customize.components;

import android.content.Context;
import android.graphics.Bitmap;

public class GridItem {
    private boolean isEnable;
    private boolean isColorItem;
    private Bitmap image;
    private String title;
    /**
     * Changed only through SetfingerQOnlyLabel after construction, because both constructors set
     * it to false.
     */
    private boolean hasfingerQOnlyLabel;

    /**
     * Starts as a plain item without the bralaRo-only label.
     */
    public GridItem(Context context, boolean enable, Bitmap image, String title) {
        this.isEnable = enable;
        this.image = image;
        this.title = title;
        isColorItem = false;
        hasfingerQOnlyLabel = false;
    }

    /**
     * Same as the four-argument constructor, except that the color-item flag comes from the
     * caller; the label flag still starts false.
     */
    public GridItem(Context context, boolean enable, Bitmap image, String title, boolean iscoloritem) {
        this.isEnable = enable;
        this.image = image;
        this.title = title;
        isColorItem = iscoloritem;
        hasfingerQOnlyLabel = false;
    }

    public void setIsColorItem(boolean iscoloritem) {
        isColorItem = iscoloritem;
    }

    public boolean getIsColorItem() {
        return isColorItem;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isEnable() {
        return isEnable;
    }

    public void setEnable(boolean enable) {
        this.isEnable = enable;
    }

    public boolean hasfingerQOnlyLabel() {
        return hasfingerQOnlyLabel;
    }

    public void SetfingerQOnlyLabel(boolean _hasfingerQOnlyLabel) {
        hasfingerQOnlyLabel = _hasfingerQOnlyLabel;
    }
}
