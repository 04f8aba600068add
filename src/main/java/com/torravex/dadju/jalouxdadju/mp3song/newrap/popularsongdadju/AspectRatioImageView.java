/*
 * Sizes an ImageView so its size follows the drawable's aspect ratio. The constructor's flags pick
 * one of three paths in onMeasure: width sets height, height sets width, or both scale the
 * drawable to fit inside a box. That box is the measure spec's size minus padding. It can be
 * tightened by walking up the view tree to an ancestor with a configured id and taking a fraction
 * of that ancestor's size. Each path passes EXACTLY specs for the sides it computed to
 * super.onMeasure.
 */
package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean widthDriven;
	private final boolean heightDriven;
	/**
	 * Fractions of the chosen ancestor's width and height. Both default to 1.0, and when both stay
	 * 1.0 the ancestor is never looked up.
	 */
	private final double widthRatio;
	private final double heightRatio;
	/**
	 * Resource id of the ancestor to measure against. It is -1 when the attribute is absent, which
	 * turns the ancestor lookup off.
	 */
	private final int parentId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectRatioFlags is a bit set: bit 1 makes width drive height, bit 2 makes height drive
		// width, and 3 fits the drawable inside the available box.
		this.widthDriven = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 1) == 1;
		this.heightDriven = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 2) == 2;
		this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
	    final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
	    final int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
	    final int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
	    final int horizontalPadding = getPaddingLeft() + getPaddingRight();
	    final int verticalPadding = getPaddingTop() + getPaddingBottom();
	    // This is the content box for the drawable: the spec's size minus padding, taken whatever
	    // the spec's mode. Padding is added back when the final size is built.
	    double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
	    double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
	    
	    // Limit the available size to a fraction of the ancestor with the configured id
	    if (parentId != -1
	    		&& (this.widthRatio != 1.0f || this.heightRatio != 1.0f)) {
	    	// Climbs from the direct parent and stops at the first ancestor whose id matches. If
	    	// none matches, the loop ends at the root and the limits stay unchanged.
	    	ViewParent parent = this.getParent();
	    	while (parent != null) {
	    		View parentView = (View) parent;
	    		if (parentView.getId() == parentId) {
	    			ViewGroup.LayoutParams parentLp = parentView.getLayoutParams();
	    			if (parentLp != null) {
	    				double w = -1.0f;
	    				double h = -1.0f;
	    				
	    				// A positive layout width is a fixed pixel size. MATCH_PARENT and
	    				// WRAP_CONTENT are negative, so the ancestor's last measured width is used
	    				// for them instead.
	    				if (parentLp.width > 0) {
	    					w = parentLp.width;
	    				}
	    				else {
	    					w = parentView.getMeasuredWidth();
	    				}
	    				
	    				w *= widthRatio;
	    				w -= horizontalPadding;
	    				
	    				if (parentLp.height > 0) {
	    					h = parentLp.height;
	    				}
	    				else {
	    					h = parentView.getMeasuredHeight();
	    				}
	    				
	    				h *= heightRatio;
	    				h -= verticalPadding;
	    				
	    				// The ancestor can only shrink the limits. Example: an ancestor 1000 px
	    				// wide, widthRatio 0.5 and 20 px of padding give w = 480, so a maxWidth of
	    				// 700 becomes 480 while one of 400 stays.
	    				if (w > 0.0f && maxWidth > w) {
	    					maxWidth = w;
	    				}
	    				
	    				if (h > 0.0f && maxHeight > h) {
	    					maxHeight = h;
	    				}
	    			}
	    			break;
	    		}
	    		parent = parentView.getParent();
	    	}
	    }
    	
	    Drawable d = getDrawable();

    	if (d != null) {
	        if (widthDriven && heightDriven) {
	            final double intrinsicWidth = d.getIntrinsicWidth();
	            final double intrinsicHeight = d.getIntrinsicHeight();
	            // Drawables with no intrinsic size report -1, so they fall back to ImageView's own
	            // measuring rather than being divided by.
	            if (intrinsicWidth <= 0.0f || intrinsicHeight <= 0.0f) {
	            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }
	            else {
		            // Compute the factor to apply to the Drawable's dimensions
		            final double heightFactor = maxHeight / intrinsicHeight;
		            final double widthFactor = maxWidth / intrinsicWidth;
		            // The smaller factor makes the scaled drawable fit both limits. Example: a
		            // 200x100 drawable in a 480x300 box gives factors 2.4 and 3.0, so 2.4 is used.
		            double factor = Math.min(Math.abs(widthFactor), Math.abs(heightFactor));
		            
		            // Resize this aspect ratio ImageView to the correct size
		            int newWidth = (int) (intrinsicWidth * factor + 0.5f) + horizontalPadding;
		            int newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
		            int newHeight = (int) (intrinsicHeight * factor + 0.5f) + verticalPadding;
		            int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
		
		            super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
	            }
	        }
	        else if (widthDriven) {
	            final double factor = d.getIntrinsicWidth();
	            if (factor <= 0.0f) {
	            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }
	            else {
		            // Height follows the width limit at the drawable's ratio, and the width spec
		            // is passed through unchanged. Example: maxWidth 480 with a 200x100 drawable
		            // gives 240 plus vertical padding.
		            final int newHeight = (int) (0.5f + maxWidth * d.getIntrinsicHeight() / factor) + verticalPadding;
	
		            super.onMeasure(widthMeasureSpec,
		                    MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
	            }
	        }
	        else if (heightDriven) {
	            final double factor = d.getIntrinsicHeight();
	            if (factor <= 0.0f) {
	            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }
	            else {
		            // Mirrors the width-driven case: the height limit sets the width, and the
		            // height spec is left as given.
		            final int newWidth = (int) (0.5f + maxHeight * d.getIntrinsicWidth() / factor) + horizontalPadding;
		            super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
		                    heightMeasureSpec);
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
