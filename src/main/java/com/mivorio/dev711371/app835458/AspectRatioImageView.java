/*
 * An ImageView that sizes itself from its drawable's intrinsic proportions. The constructor reads
 * two flag bits, an ancestor id and two scale factors from styled attributes. onMeasure can first
 * shrink the available space to a fraction of that ancestor's size. Then, depending on the flags,
 * it fixes one or both dimensions so the drawable's width-to-height ratio is kept. With no
 * drawable, a non-positive intrinsic size or no flag set, measuring falls back to ImageView's own.
 */
package com.mivorio.dev711371.app835458;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Index 0 holds a bit field: bit value 1 turns on width-driven sizing and bit value 2
		// height-driven sizing. A value of 3 enables both, which fits the drawable inside the
		// space.
		useWidthRatio = (ta.getInt(0, 0) & 1) == 1;
		useHeightRatio = (ta.getInt(0, 0) & (1 << 1)) == (1 << 1);
		// -1 means no ancestor, and onMeasure then skips the ancestor search.
		parentId = ta.getResourceId(2, -1);
		// Both factors default to 1. When both equal 1.0 the ancestor limit is not applied, even
		// if an id is given.
		widthRatio = ta.getFloat(3, 1);
		heightRatio = ta.getFloat(1, 1);
		ta.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();
		// Content space excludes padding; padding is added back when the exact specs are built.
		double widthSpace = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double heightSpace = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

		// Limit size using parent's size if we have one...
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View v = getParent() instanceof View ? (View)getParent() : null;
			// Walks up the hierarchy until a view with parentId is found or a parent that is not a
			// View ends the walk.
			while (v != null) {
				if (v.getId() == parentId) {
					double maxW = -1;
					double maxH = -1;
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp != null) {
						// A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT
						// are negative, so the ancestor's last measured width is used. E.g.
						// measured width 1000, widthRatio 0.5 and padding 20 give maxW 480.
						if (lp.width > 0) {
							maxW = lp.width * widthRatio - hPadding;
						}
						else {
							maxW = v.getMeasuredWidth() * widthRatio - hPadding;
						}
						if (lp.height > 0) {
							maxH = lp.height * heightRatio - vPadding;
						}
						else {
							maxH = v.getMeasuredHeight() * heightRatio - vPadding;
						}
					}
					// The limit only ever shrinks the space, and a non-positive limit, such as
					// from an ancestor not yet measured, is ignored.
					if (maxW > 0 && widthSpace > maxW) {
						widthSpace = maxW;
					}
					if (maxH > 0 && heightSpace > maxH) {
						heightSpace = maxH;
					}
					// Found the parent, no need to continue
					break;
				}
				v = v.getParent() instanceof View ? (View)v.getParent() : null;
			}
		}

		Drawable d = getDrawable();

        if (d != null) {
        	if (useWidthRatio && useHeightRatio) {
        		// Be as big as allowed but maintain aspect ratio of drawable:
        		double w = d.getIntrinsicWidth();
        		double h = d.getIntrinsicHeight();
        		if (w > 0 && h > 0) {
        			// Scales by the smaller factor so the image fits both ways. E.g. space 400x300
        			// with a 200x100 drawable gives factors 2 and 3, so ratio 2 and a result of
        			// 400x200 plus padding.
        			double widthRatio = Math.abs(widthSpace / w);
        			double heightRatio = Math.abs(heightSpace / h);
        			double ratio = Math.min(widthRatio, heightRatio);
        			w *= ratio;
        			h *= ratio;
        			ratio = 0.5; // Round to nearest int
        			super.onMeasure(MeasureSpec.makeMeasureSpec((int)(w + ratio) + hPadding, MeasureSpec
        					.EXACTLY), MeasureSpec.makeMeasureSpec((int)(h + ratio) +
        					vPadding, MeasureSpec.EXACTLY));
        		}
        		else {
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	}
        	else if (useWidthRatio) {
        		double w = d.getIntrinsicWidth();
        		if (w > 0) {
        			double h = d.getIntrinsicHeight();
        			// Height follows from width while the width spec passes through unchanged.
        			// E.g. widthSpace 300 for a 200x100 drawable gives 150; adding 0.5 before the
        			// int cast rounds to nearest.
        			w = widthSpace * h / w;
        			h = 0.5; // Round to nearest int
        			super.onMeasure(widthMeasureSpec, MeasureSpec
        					.makeMeasureSpec((int)(w + h) + vPadding, MeasureSpec.EXACTLY));
        		}
        		else {
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	}
        	else if (useHeightRatio) {
        		double h = d.getIntrinsicHeight();
        		if (h > 0) {
        			double w = d.getIntrinsicWidth();
        			// Mirror of the width case: width = heightSpace × intrinsic width / intrinsic
        			// height, and the height spec passes through unchanged.
        			h = heightSpace * w / h;
        			w = 0.5; // Round to nearest int
        			super.onMeasure(MeasureSpec
        					.makeMeasureSpec((int)(h + w) + hPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
        		}
        		else {
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	}
        	else {
    			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	}
        }
        else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
