/*
 * Clips everything the ImageView draws, including its background, to a rounded rectangle, and can
 * stroke a border on top. Attributes come in through the XML constructor. The corner radius and
 * rectangles are recomputed from the view size on each layout pass. draw() then stacks two canvas
 * layers: the outer one receives an opaque rounded rectangle, and the inner one, composited with
 * SRC_IN, receives the normal view drawing. Restoring both keeps only the pixels inside the
 * rounded shape.
 */
package com.pelverel.nvideo.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelverel.nvideo.R;
import com.pelverel.nvideo.config.ConfigOfApplication;

public final class RoundCornerImageView extends ImageView{
    /**
     * Radius is this fraction of the width, so a 100px-wide view gets a 17px corner radius.
     */
    private static final float DEFAULT_RADIUS_RATIO = 0.17F;
    
    //控件的圆角半径
    private float circle_radius;
    
    //圆角半径比例
    private float radius_ratio;
    /**
     * Zero means the radius is not capped.
     */
    private int max_radius;
    private final RectF roundRect;
    
    /**
     * Only the XML constructor can make this positive, and a border is drawn only when it is
     * positive.
     */
    private int border_width = 0;
    private int border_color = 0xffffffff;
    private Paint borderPaint;
    private RectF borderRect;
    
    /**
     * Shared by every instance and only configured once in the static block, so draw() must not
     * change them.
     */
    private static final Paint maskPaint = new Paint();
    private static final Paint zonePaint = new Paint();
    static{
        maskPaint.setAntiAlias(true);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        zonePaint.setAntiAlias(true);
        
        //色值为非0即可
        zonePaint.setColor(0xffffffff);
    }
    
    public RoundCornerImageView(Context context){
        super(context);
        roundRect = new RectF();
        // Without attributes the view uses the default ratio, no radius cap and no border.
        radius_ratio = DEFAULT_RADIUS_RATIO;
        init();
    }

    public RoundCornerImageView(Context context, AttributeSet attributeset){
        super(context, attributeset);
        
        roundRect = new RectF();
        TypedArray typedarray = context.obtainStyledAttributes(
                attributeset, R.styleable.round_corner_image_view);
        radius_ratio = typedarray.getFloat(
                R.styleable.round_corner_image_view_radius_ratio, 
                DEFAULT_RADIUS_RATIO);
        max_radius = typedarray.getDimensionPixelSize(
                R.styleable.round_corner_image_view_corner_max_radius, 0);
        border_width = typedarray.getDimensionPixelSize(
                R.styleable.round_corner_image_view_border_width, 0);
        border_color = typedarray.getColor(
                R.styleable.round_corner_image_view_border_color, 0xffffffff);
        // The TypedArray is recycled only after all four attributes are read, because it cannot be
        // read afterwards.
        typedarray.recycle();
        init();
    }

    private void init(){
        if (ConfigOfApplication.isTerminalPhone()){
            // The background is painted by super.draw, so this white fill is clipped to the
            // rounded shape along with the image.
            setBackgroundColor(0xffffffff);
        }
        // borderPaint and borderRect are created only here, which is why onLayout and draw check
        // them for null.
        if (border_width > 0){
            borderPaint = new Paint();
            borderPaint.setAntiAlias(true);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setColor(border_color);
            borderPaint.setStrokeWidth(border_width);
            
            borderRect = new RectF();
        }
    }

    @Override
    protected void onLayout(boolean flag, int left, int top, int right, int bottom){
        super.onLayout(flag, left, top, right, bottom);
        int w = getWidth();
        int h = getHeight();
        
        // For example, a width of 200 with ratio 0.17 gives 34, and a max_radius of 24 brings it
        // down to 24. The height does not affect the radius.
        circle_radius = w * radius_ratio;
        if (max_radius > 0){
            circle_radius = Math.min(circle_radius, max_radius);
        }
        roundRect.set(0, 0, w, h);
        
        if (border_width > 0 && borderRect != null){
            // A stroke is centred on its path, so insetting by half the width keeps it fully
            // inside the view: a width of 4 insets each edge by 2.
            float halfWidth = border_width / 2F;
            borderRect.left = roundRect.left + halfWidth;
            borderRect.top = roundRect.top + halfWidth;
            borderRect.right = roundRect.right - halfWidth;
            borderRect.bottom = roundRect.bottom - halfWidth;
        }
    }

    @Override
    public void draw(Canvas canvas){
        // This is the outer layer. Its returned count lets a single restoreToCount pop both
        // layers.
        final int save_count = canvas.saveLayer(roundRect, zonePaint,
                Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
                        | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                        | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                        | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

        // Opaque rounded shape that defines which pixels survive. Its colour does not matter, only
        // its alpha.
        canvas.drawRoundRect(roundRect, circle_radius,
                circle_radius, zonePaint);

        // When this inner layer is restored, maskPaint's SRC_IN keeps its pixels only where the
        // outer layer already holds the rounded shape.
        canvas.saveLayer(roundRect, maskPaint, 
                Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
                        | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                        | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                        | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

        // Background and image go into the inner layer, not straight onto the canvas.
        super.draw(canvas);
        
        // Composites the inner layer into the outer one, then the outer one onto the canvas.
        canvas.restoreToCount(save_count);
        // Drawn after the layers are restored so the border lies on top of the clipped image.
        if (borderRect != null && borderPaint != null){
            canvas.drawRoundRect(borderRect, circle_radius,
                    circle_radius, borderPaint);
        }
    }
}
