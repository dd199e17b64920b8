/*
 * An ImageView that tints its drawable through a colour filter. On inflation it reads a tint from
 * the first TintableImageView attribute, either as a colour resource resolved through
 * AppCompatResources or as an inline colour, and applies it. Whenever the drawable state changes
 * and the tint is stateful, the filter is reapplied. setImageTintList replaces both the tint and
 * the blend mode at runtime.
 */
package com.mivorio.dev711371.app835458;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView
        extends ImageView
{
    private ColorStateList tintList;

    /**
     * SRC_IN is the blend mode applied until setImageTintList replaces it.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;



    public TintableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.loadTintAttributes(context, attrs, 0);
    }


    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        this.loadTintAttributes(context, attrs, defStyleAttr);
    }


    private void loadTintAttributes(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        // Without a context no attributes can be read, so the view keeps no tint.
        if (context == null)
        {
            return;
        }

        try
        {
            TintTypedArray attributes = TintTypedArray.obtainStyledAttributes(
                    context,
                    attrs,
                    R.styleable.TintableImageView,
                    defStyleAttr,
                    0);

            // The tint may be a color state list resource or a plain color value
            int colorListTintResId = attributes.getResourceId(
                    0,
                    0);

            // A non-zero resource id is resolved through AppCompatResources, which can load colour
            // state list resources on older platforms. Otherwise the attribute is read directly as
            // a colour.
            if (colorListTintResId != 0)
            {
                this.tintList = AppCompatResources.getColorStateList(context, colorListTintResId);
            }
            else
            {
                this.tintList = attributes.getColorStateList(0);
            }

            // Recycled before applyTint. A missing resource skips both the recycle and the tint.
            attributes.recycle();

            this.applyTint();
        }
        catch (Resources.NotFoundException e)
        {
            // NON BLOCKING
        }
    }


    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();

        // Only a stateful list can yield a different colour for the new state, so plain colours
        // are not reapplied.
        if ((this.tintList != null)
                && (this.tintList.isStateful()))
        {
            this.applyTint();
        }
    }

    public final void setImageTintList(ColorStateList tint, PorterDuff.Mode tintMode)
    {
        this.tintList = tint;
        this.tintMode = tintMode;

        if (tint != null)
        {
            // Picks the colour for the current drawable state, falling back to 0 (transparent)
            // when no state matches. invalidate then forces a redraw.
            super.setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        }
        else
        {
            // A null tint removes any colour filter, but the new mode is still stored for later
            // tints.
            super.clearColorFilter();
        }
    }

    private void applyTint()
    {
        if (this.tintList != null)
        {
            // Uses the stored mode, which is SRC_IN unless setImageTintList changed it.
            setColorFilter(this.tintList.getColorForState(this.getDrawableState(), 0), this.tintMode);
        }
    }
}
