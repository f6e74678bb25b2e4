/*
 * Image view that sizes itself to its drawable's aspect ratio, using XML attributes read once in
 * the constructor. onMeasure takes the spec sizes minus padding as the available space, and may
 * shrink that space to a fraction of a chosen ancestor's size. It then fits the whole image
 * inside, derives the height from the width, or derives the width from the height, and passes
 * EXACTLY specs to the base measure. With no drawable, no flag set, or no usable intrinsic size,
 * it measures like a plain ImageView.
 */
package com.renrilin.blackpinkalbumoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean heightFromWidth;
    private final boolean widthFromHeight;
    /**
     * An id of -1 means no ancestor. The ancestor cap is also skipped when both ratios are 1.0,
     * which is the default for each.
     */
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView (Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView (Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);

        TypedArray typedArray =
        		context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Bit 1: height follows width, bit 2: width follows height
        int combinedValues = typedArray.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0);

        // A flag value of 3 sets both, which selects the fit-inside mode in onMeasure; 0 leaves
        // the view measuring normally.
        heightFromWidth = (combinedValues & 1) == 1;
        widthFromHeight = (combinedValues & 2) == 2;
 
        parentViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentView, -1);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        
        typedArray.recycle();
    }
    
    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
    	Drawable d;
    	double maxw, maxh;
    	
	   	int vpaddingw = getPaddingLeft() + getPaddingRight();
	   	int vpaddingh = getPaddingTop() + getPaddingBottom();
	   	
    	// The spec mode is ignored, so the spec size is the limit whatever the mode; padding
    	// larger than it gives a negative value.
    	maxw = MeasureSpec.getSize(widthMeasureSpec) - vpaddingw;
    	maxh = MeasureSpec.getSize(heightMeasureSpec) - vpaddingh;
        
    	// Limit the available size to a fraction of the given ancestor's size
    	if(parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
    		
    		// Walks up the parent chain to the first view with the given id; reaching a parent
    		// that is not a View ends the search with no cap.
    		ViewParent ancestor = getParent();
    		
    		while(true) {
    			if(ancestor instanceof View) {
    				if(((View)ancestor).getId() == parentViewId) {

    					ViewGroup.LayoutParams lp = ((View)ancestor).getLayoutParams();
    					
    					if(lp != null) {
    						
    						double parentw, parenth;
    						
    						// A fixed positive layout size wins; MATCH_PARENT and WRAP_CONTENT are
    						// negative, so the ancestor's last measured size is used. Example:
    						// width 600, widthRatio 0.5 and horizontal padding 20 give 280.
    						parentw = lp.width > 0 ? lp.width : ((View)ancestor).getMeasuredWidth();
    						parenth = lp.height > 0 ? lp.height : ((View)ancestor).getMeasuredHeight();
    						
    						parentw *= widthRatio;
    						parenth *= heightRatio;
    						
    						parentw -= vpaddingw;
    						parenth -= vpaddingh;
    						
    						// The cap can only shrink the limit, and a zero or negative result,
    						// such as one from an unmeasured ancestor, is ignored.
    						if(parentw > 0 && maxw > parentw) maxw = parentw;
    						if(parenth > 0 && maxh > parenth) maxh = parenth;
    					}
    					break;
    				} else {
    					ancestor = ((View)ancestor).getParent();
    				}
    				
    			} else {
					break;
				}
    		}
    	}

        d = getDrawable();
        
        if(d != null) {
        	
            	
            	// Both flags set: the image is scaled up or down by the smaller of the two fit
            	// scales. Example: a 400x200 image in 300x300 gives scales 0.75 and 1.5, so
            	// 300x150 plus padding.
            	if(heightFromWidth && widthFromHeight) {

            		double imgwidth = d.getIntrinsicWidth();
            		double imgheight = d.getIntrinsicHeight();
            		
            		// A drawable without an intrinsic size reports -1, which falls through to
            		// default measuring.
            		if(imgwidth > 0 && imgheight > 0) {
            			
            			double scale, widthScale, heightScale;
            			
            			widthScale = maxw / imgwidth;
            			heightScale = maxh / imgheight;
            			
            			scale = Math.min(Math.abs(widthScale), Math.abs(heightScale));
            			
            			int w = (int) (imgwidth * scale + 0.5);

                    	int h = (int) (imgheight * scale + 0.5);
                    	w += vpaddingw;
                    	h += vpaddingh;
                    	
                    	super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    				    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                    	
                    	return;
            		}
            		
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            		
            		return;
            		
            	} else if(heightFromWidth) {
            		
            		double imgwidth = d.getIntrinsicWidth();
            		
            		if(imgwidth > 0) {
            			
            			// The width spec passes through unchanged while the height becomes exact.
            			// Example: a 300x600 image with 200 available width gives 400 plus
            			// vertical padding.
            			double ratio = d.getIntrinsicHeight() / imgwidth;
            			
            			double h = maxw * ratio + 0.5;
            			
            			super.onMeasure(widthMeasureSpec,
            							MeasureSpec.makeMeasureSpec((int)h + vpaddingh, MeasureSpec.EXACTLY));
            			
            			return;
            		}
            		
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    
            		return;
            		
            	} else if(widthFromHeight) {
            		
            		double imgheight = d.getIntrinsicHeight();
            		
            		if(imgheight > 0) {
            			
            			// Mirror of the case above: the width becomes exact, from the available
            			// height times width over height.
            			double ratio = d.getIntrinsicWidth() / imgheight;
            			
            			double w = maxh * ratio + 0.5;
            			
            			super.onMeasure(MeasureSpec.makeMeasureSpec((int)w + vpaddingw,
            														    MeasureSpec.EXACTLY),
            							heightMeasureSpec);
            			
            			return;
            		}
            		
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            		
            		return;
            	}
            	
        	}
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
