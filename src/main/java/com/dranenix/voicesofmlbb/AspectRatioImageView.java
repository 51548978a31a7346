/*
 * Measures an ImageView so its content box follows the drawable's intrinsic width-to-height ratio,
 * with one or both axes locked by the aspectLock bits read in the constructor. The space available
 * starts as the measure specs minus padding. It may then be capped to a fraction of a chosen
 * ancestor's size. The drawable's ratio then fixes the other dimension, or both, before the
 * platform measurement runs with the adjusted specs.
 */
package com.dranenix.voicesofmlbb;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Subclass of {@link android.widget.ImageView ImageView} that resizes itself to maintain the
 * ratio of the width and height of a contained {@link android.graphics.drawable.Drawable Drawable}.
 * <p>
 * The available size can be limited to a proportion ({@code widthRatio}, {@code heightRatio})
 * of the size of an ascendant view with a given id.
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * Set when bit 0x01 of aspectLock is on: the width drives the measurement and the height is
	 * derived from it.
	 */
	private final boolean matchWidth;

	/**
	 * Set when bit 0x02 is on: the height drives and the width is derived; with both bits set the
	 * drawable is scaled to fit inside both limits.
	 */
	private final boolean matchHeight;

	/**
	 * Stays -1 when the attribute is absent, which turns off the ancestor cap in onMeasure.
	 */
	private final int parentViewId;

	/**
	 * Fractions of the ancestor's size, both 1.0 by default; the cap is only tried when at least
	 * one of them differs from 1.0.
	 */
	private final double widthRatio;

	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectLock is a bit mask: 1 locks width, 2 locks height, 3 locks both, and the default 0
		// makes onMeasure fall through to plain ImageView measuring.
		this.matchWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectLock, 0) & 0x01) == 0x01;
		this.matchHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectLock, 0) & 0x02) == 0x02;
		this.parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceViewId, -1);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int hPadding = this.getPaddingLeft() + this.getPaddingRight();
		final int vPadding = this.getPaddingTop() + this.getPaddingBottom();
		// Available content size excludes padding; padding is added back whenever an EXACTLY spec
		// is built below.
		double realWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double realHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
		// if limited by some ascendant view, try to determine the actual width and height
		// using that view's size and the ratio constants
        if ((this.parentViewId != -1) && ((this.widthRatio != 1.0) || (this.heightRatio != 1.0))) {
            // Walks up the hierarchy and stops at the first ancestor whose id matches; if none
            // matches, no cap applies.
            for (View parent = (View)this.getParent(); parent != null; parent = (View)parent.getParent()) {
            	if (parent.getId() == this.parentViewId){
            		final ViewGroup.LayoutParams lp = parent.getLayoutParams();
            		if (lp != null) {
            			final double maxWidth;
            			final double maxHeight;
                        // A positive layout width is a fixed pixel size, while MATCH_PARENT and
                        // WRAP_CONTENT are negative, so those fall back to the measured width.
                        // Example: lp.width 1000, widthRatio 0.5, padding 20 gives maxWidth 480.
                        if (lp.width > 0) {
                        	maxWidth = ((double)lp.width * this.widthRatio) - hPadding;
                        } else {
                        	maxWidth = ((double)parent.getMeasuredWidth() * this.widthRatio) - hPadding;
                        }
                        if (lp.height > 0) {
                        	maxHeight = ((double)lp.height * this.heightRatio) - vPadding;                        	
                        } else {
                        	maxHeight = ((double)parent.getMeasuredHeight() * this.heightRatio) - vPadding;
                        }
                        // Caps only shrink the available size; a non-positive maximum, such as
                        // from an ancestor still measured as 0, is ignored.
                        if (maxWidth > 0) {
                        	if (realWidth > maxWidth) {
                        		realWidth = maxWidth;
                        	}
                        }
                        if (maxHeight > 0) {
                        	if (realHeight > maxHeight) {
                        		realHeight = maxHeight;
                        	}
                        }
            		}
            		// The search ends at the matching ancestor even when it has no layout params.
            		break;
            	}
            }
        }
		final Drawable drawable = this.getDrawable();
		if (drawable != null) {
			double imgWidth;
			double imgHeight;
			if (this.matchWidth && this.matchHeight) {
				// scale image to fit into the view
				imgWidth = (double)drawable.getIntrinsicWidth();
				imgHeight = (double)drawable.getIntrinsicHeight();
				// Drawables without an intrinsic size report a non-positive value, which skips to
				// the default measurement at the end.
				if (imgWidth > 0 && imgHeight > 0) {
			        final double widthScale = Math.abs(realWidth / imgWidth);
			        final double heightScale = Math.abs(realHeight / imgHeight);
			        // The smaller scale keeps the whole image inside both limits. Example: space
			        // 300x400 and drawable 200x100 give scales 1.5 and 4, so 1.5 and a 300x150
			        // content box.
			        final double scale = Math.min(widthScale, heightScale);
					// round dimensions
			        imgWidth = (imgWidth*scale + 0.5);
			        imgHeight = (imgHeight*scale + 0.5);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(((int)imgWidth + hPadding), MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(((int)imgHeight + vPadding), MeasureSpec.EXACTLY));
					return;
				}
			} else {
				if (this.matchWidth) {
					imgWidth = (double)drawable.getIntrinsicWidth();
					if (imgWidth > 0) {
						imgHeight = (double)drawable.getIntrinsicHeight();
						// round heights
						imgHeight = (realWidth * imgHeight / imgWidth + 0.5);
						super.onMeasure(
								widthMeasureSpec,
								MeasureSpec.makeMeasureSpec(((int)imgHeight + vPadding), MeasureSpec.EXACTLY));
						return;
					}
				} else if (this.matchHeight) {
					imgHeight = (double)drawable.getIntrinsicHeight();
					if (imgHeight > 0) {
						imgWidth = (double)drawable.getIntrinsicWidth();
						// round widths
						imgWidth = (realHeight * imgWidth / imgHeight + 0.5);
						super.onMeasure(
								MeasureSpec.makeMeasureSpec(((int)imgWidth + hPadding), MeasureSpec.EXACTLY),
								heightMeasureSpec);
						return;
					}
				}
			}
		}
		// Reached with no drawable, with no lock bits, or when the driving intrinsic size is not
		// positive.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
