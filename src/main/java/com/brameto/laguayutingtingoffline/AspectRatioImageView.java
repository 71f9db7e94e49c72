package com.brameto.laguayutingtingoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Utility subclass of {@link android.widget.ImageView} that keeps the aspect
 * ratio of its drawable and can be bounded by a specific {@link View} parent
 * (e.g. the width and/or height is never allowed to exceed some parent width or
 * height).
 */
public class AspectRatioImageView extends ImageView 
{

//===================================================================
// Fields
//===================================================================

   /**
    * If set to <code>true</code>, the height is derived from the available
    * width so that the image keeps its aspect ratio. Together with
    * {@link #fitHeight} the image is scaled to fit both available dimensions.
    */
   private final boolean fitWidth;

   /**
    * If set to <code>true</code>, the width is derived from the available
    * height so that the image keeps its aspect ratio. Together with
    * {@link #fitWidth} the image is scaled to fit both available dimensions.
    */
   private final boolean fitHeight;
   
   /**
    * The {@link R.id} of the ancestor {@link View} whose dimensions, scaled by
    * the ratios below, bound this view. It is <code>-1</code> when not set; no
    * bounds are applied then, nor when both ratios are <code>1</code>.
    */
   private final int parentId;
   
   /**
    * The width ratio to apply to the parent dimensions.
    */
   private final double widthRatio;
   
   /**
    * The height ratio to apply to the parent dimensions.
    */
   private final double heightRatio;
   
//===================================================================
// Construction
//===================================================================

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#View(android.content.Context,
     * android.util.AttributeSet)
     */
    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#View(android.content.Context,
     * android.util.AttributeSet, int)
     */
    public AspectRatioImageView(Context context, AttributeSet attrs,
            int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        final TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // fit flags: 1 = fit width, 2 = fit height
        int params = typedArray.getInt(R.styleable.AspectRatioImageView_fit, 0);
        // Bit flags: 3 sets both fits, and 0 sets neither, in which case onMeasure leaves
        // measuring to ImageView.
        this.fitWidth = ((params & 1) == 1);
        this.fitHeight = ((params & 2) == 2);
        // -1 means no bounding ancestor, and it is the value onMeasure checks to skip the ancestor
        // search.
        this.parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        // Both ratios default to 1.0. With both at 1.0 the ancestor search is skipped even when a
        // parent id is set.
        this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        typedArray.recycle();
    }
    
//===================================================================
// Measurement
//===================================================================
    
    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // determine overall padding
        final int totalHorizontalPadding = getPaddingLeft() + getPaddingRight();
        final int totalVerticalPadding = getPaddingTop() + getPaddingBottom();
        
        // determine available space for the image
        double widthSize = MeasureSpec.getSize(widthMeasureSpec) 
                  - totalHorizontalPadding;
        // These sizes exclude padding and can go negative when padding exceeds the spec size.
        // Padding is added back to the results, so the ratio applies to the image and not the
        // whole view.
        double heightSize = MeasureSpec.getSize(heightMeasureSpec) 
                   - totalVerticalPadding;
        
        // find parent and check for bounds on the dimensions if necessary
        if (this.parentId != -1 && 
            (this.widthRatio != 1.0 || this.heightRatio != 1.0))
        {
            double parentWidth = -1;
            double parentHeight = -1;
            
            // Walks up the ancestors to the first one with the matching id. If none matches, the
            // sizes stay unbounded.
            ViewParent v = getParent();
            while (v instanceof View)
            {
                if (((View)v).getId() == this.parentId)
                {
                    ViewGroup.LayoutParams lp = 
                        ((View)v).getLayoutParams();                
                    if (lp != null)
                    {
                        // compute bounds
                        parentWidth = (lp.width > 0) ? lp.width : 
                            ((View)v).getMeasuredWidth();
                        parentWidth = parentWidth * this.widthRatio;
                        parentWidth -= totalHorizontalPadding;
                        parentHeight = (lp.height > 0) ? lp.height : 
                            ((View)v).getMeasuredHeight();
                        parentHeight = parentHeight * this.heightRatio;
                        parentHeight -= totalVerticalPadding;
                     
                        // adjust dimensions if required
                        if (parentWidth > 0 && widthSize > parentWidth)
                        {
                            widthSize = parentWidth;
                        }
                        if (parentHeight > 0 && heightSize > parentHeight)
                        {
                            heightSize = parentHeight;
                        }
                    }
                    // The search stops at the first match, even when its layout params are null.
                    break;
                }
                v = v.getParent();
            }
        }
        
        // measure using the rules set by params, if we can
        final Drawable drawable = getDrawable();
        if (drawable != null)
        {
            if (this.fitWidth && this.fitHeight)
            {
                final double naturalWidth = drawable.getIntrinsicWidth();
                final double naturalHeight = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so measuring falls back to
                // ImageView.
                if (naturalWidth > 0 && naturalHeight > 0)
                {
                    // The smaller scale factor makes the image fit both dimensions. Example: a
                    // 200x100 drawable in 300x90 gives factors 1.5 and 0.9, so 0.9 is used and the
                    // image is 180x90 plus padding.
                    final double ratio = 
                        Math.min(Math.abs(widthSize / naturalWidth),
                                 Math.abs(heightSize / naturalHeight));
                    // Adding 0.5 before the int cast rounds non-negative values to the nearest
                    // pixel.
                    final int width = 
                        ((int)((naturalWidth * ratio) + 0.5))
                        + totalHorizontalPadding;
                    final int height = 
                        ((int)((naturalHeight * ratio) + 0.5))
                        + totalVerticalPadding;
                    
                    // Both specs become EXACTLY, so the parent's measure modes are overridden.
                    super.onMeasure (
                            MeasureSpec.makeMeasureSpec(width, 
                                MeasureSpec.EXACTLY),    
                                MeasureSpec.makeMeasureSpec(height, 
                                    MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (this.fitWidth)
            {
                final double naturalWidth = drawable.getIntrinsicWidth();
                if (naturalWidth > 0)
                {
                    // The height follows the width. Example: 300 wide with a 200x100 drawable
                    // gives a height of 150 plus vertical padding. The incoming width spec is
                    // passed on unchanged.
                    final int height =
                        (int)((0.5 + (widthSize * drawable.getIntrinsicHeight()
                                      / naturalWidth)))
                        + totalVerticalPadding;
                    super.onMeasure (
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(height, 
                                MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (this.fitHeight)
            {
                final double naturalHeight = drawable.getIntrinsicHeight();
                if (naturalHeight > 0)
                {
                    // The width follows the height, mirroring the fitWidth branch. The incoming
                    // height spec is passed on unchanged.
                    final int width =
                        (int)((0.5 + (heightSize * drawable.getIntrinsicWidth()
                                      / naturalHeight)))
                        + totalHorizontalPadding;
                    super.onMeasure (
                            MeasureSpec.makeMeasureSpec(width, 
                                MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
