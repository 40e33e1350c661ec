/*
 * A Gallery whose horizontal fling speed is capped by a limit taken from clsShared.ScreenWidth;
 * the three constructors only pass through to Gallery.
 */
package com.telralor.tga.shared.extenders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

import com.telralor.tga.shared.classes.clsShared;

public class exGallery extends Gallery {
 
    public exGallery(final Context context, final AttributeSet attribSet,
            final int styleRes) {
        super(context, attribSet, styleRes);
    }
 
    public exGallery(final Context context, final AttributeSet attribSet) {
        super(context, attribSet);
 
    }
 
    public exGallery(final Context context) {
        super(context);
 
    }
 
    /**
     * The cap is 1100 below a width of 500, 2500 from 500 to 1000, and 3 × width + 300 above 1000.
     * Example: a width of 1080 gives 3540, so velocityX 5000 becomes 3540 and -5000 becomes -3540.
     * Vertical velocity passes unchanged.
     */
    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2,
            final float velocityX, final float velocityY) {
        
        // Cap the fling velocity depending on the screen width
        int sw;
        if(clsShared.ScreenWidth < 500){
        	sw = 1100;
        }else{
        	sw = 2500;
        }
        if(clsShared.ScreenWidth > 750){sw = 2500;}
        if(clsShared.ScreenWidth > 1000){ sw = 3 * clsShared.ScreenWidth + 300;}
        
        float nVelocityX = velocityX;
        if(velocityX > sw) nVelocityX = sw;
        if(velocityX < -sw) nVelocityX = -sw;
 
        return super.onFling(e1, e2, nVelocityX, velocityY);
    }
}
