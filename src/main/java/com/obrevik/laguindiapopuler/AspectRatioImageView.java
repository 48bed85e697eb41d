/*
 * Sizes an ImageView so that its drawable keeps its proportions. The constructor reads the fit
 * flags, an ancestor id and two ratios once from the layout attributes. onMeasure first shrinks
 * the space left after padding to a fraction of that ancestor's size. It then derives one or both
 * dimensions from the drawable's intrinsic size and hands exact specs to ImageView. With no fit
 * flag set, no drawable, or a drawable without a usable size, ImageView measures from the original
 * specs.
 */
package com.obrevik.laguindiapopuler;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Id of the ancestor whose size caps this view; -1, the default, turns the cap off.
     */
    private final int ratioViewId;
    /**
     * Fractions of the ancestor's width and height this view may take, padding included; with both
     * at the default 1.0 the cap is skipped entirely.
     */
    private final double widthRatio;
    private final double heightRatio;
    private final boolean fitWidth;
    private final boolean fitHeight;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fit is a bit set: bit 1 fits the width, bit 2 fits the height, and both together fit the
        // drawable inside both.
        this.fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        this.fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
        this.ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specWidth = MeasureSpec.getSize(widthMeasureSpec);
        int specHeight = MeasureSpec.getSize(heightMeasureSpec);
    
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();
        
        // Space for the drawable alone; it goes negative when the padding exceeds the spec size.
        double availableWidth = specWidth - hPadding;
        double availableHeight = specHeight - vPadding;
 
        if (this.ratioViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // find the ancestor whose size limits this view
            View relatedView = this;
            // The search starts at the parent, so this view's own id never matches; when no
            // ancestor has the id the loop ends at null and no cap applies.
            do {
                // The root view's parent is not a View, and ends the search.
                ViewParent parent = relatedView.getParent();
                relatedView = parent instanceof View ? (View)parent : null;
            } while (relatedView != null && relatedView.getId() != this.ratioViewId);
            
            if (relatedView != null) {
                ViewGroup.LayoutParams lp = relatedView.getLayoutParams();
                if (lp != null) {
                    // A fixed size in the layout params wins; MATCH_PARENT and WRAP_CONTENT are
                    // negative, so for them the ancestor's last measured size is used instead.
                    double referenceWidth = (lp.width > 0 ? lp.width : relatedView.getMeasuredWidth());
                    double referenceHeight = (lp.height > 0 ? lp.height : relatedView.getMeasuredHeight());
                    // Example: widthRatio 0.5, an ancestor width of 800 and 20 px of padding give
                    // maxWidth 380; a spec width of 1000 leaves 980, which is cut to 380. A cap of
                    // zero or less is ignored, and the cap only ever shrinks the space.
                    double maxWidth = referenceWidth * widthRatio - hPadding;
                    double maxHeight = referenceHeight * heightRatio - vPadding;
                    if (maxWidth > 0 && availableWidth > maxWidth)
                        availableWidth = maxWidth;
                    if (maxHeight > 0 && availableHeight > maxHeight)
                        availableHeight = maxHeight;
                }
            }
        }
        
        Drawable d = getDrawable();

        if (d != null) {
            if (fitWidth && fitHeight) {
                double drawableWidth = d.getIntrinsicWidth();
                double drawableHeight = d.getIntrinsicHeight();
                if (drawableWidth > 0 && drawableHeight > 0) {
                    // Scales to fit inside both limits: a 200x100 drawable in 380x300 gets
                    // min(1.9, 3.0) = 1.9, so 380x190 plus padding, both exact. Math.abs keeps the
                    // scale positive when padding made the space negative.
                    double scale = Math.min(Math.abs(availableWidth / drawableWidth),
                                            Math.abs(availableHeight / drawableHeight));
                    // Adding 0.5 before the cast rounds to the nearest pixel, so 189.6 becomes
                    // 190.
                    int desiredWidth = (int) ((drawableWidth * scale) + 0.5);
                    int desiredHeight = (int) ((drawableHeight * scale) + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(desiredWidth + hPadding, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(desiredHeight + vPadding, MeasureSpec.EXACTLY));
                    return;
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            }
            else if (fitWidth) {
                double drawableWidth = d.getIntrinsicWidth();
                if (drawableWidth > 0) {
                    double drawableHeight = d.getIntrinsicHeight();
                    // Only the height is forced; the width spec passes through unchanged, so a
                    // capped width affects just the derived height. A 200x100 drawable with 380 px
                    // available gets a height of 190.
                    int desiredHeight = (int) ((availableWidth * drawableHeight / drawableWidth) + 0.5);
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(desiredHeight + vPadding, MeasureSpec.EXACTLY));
                    return;
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            }
            else if (fitHeight) {
                double drawableHeight = d.getIntrinsicHeight();
                if (drawableHeight > 0) {
                    double drawableWidth = d.getIntrinsicWidth();
                    // Mirrors the width case: the height spec passes through, and the width is
                    // availableHeight times the drawable's width-to-height ratio.
                    int desiredWidth = (int) ((availableHeight * drawableWidth / drawableHeight) + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(desiredWidth + hPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
