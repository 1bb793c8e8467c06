package com.norletor.homescreen.ui.Utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.norletor.homescreen.ui.R;

/**
 * Draws a filled circle that grows from the touch point. The owning view forwards onDraw,
 * onTouchEvent and onSizeChanged to it, and the size change supplies the width and height the
 * ripple is sized against.
 */
public class RadialRippleButtonHelper{

    private final View view;
    private int height;
    private int width;
    private float radius = 0;
    private float duration;
    private int colour;
    private Handler handler;
    private Paint paint = new Paint();
    private float endRadius = 0;
    private float rippleX = 0;
    private float rippleY = 0;
    private long rippleStartTime;
    private int touchAction;

    /*
     * Constructor
     */
    public RadialRippleButtonHelper(View view, Context context, AttributeSet attrs, int defStyle) {
        this.view = view;
        // initialise ripple variables
        this.handler = new Handler();
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setAntiAlias(true);

        // don't read attributes from XML if we're in the interface builder
        if(view.isInEditMode()) {
            return;
        }

        // load attributes
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.RadialRippleEffect, defStyle, 0);
        if(styledAttributes == null) {
            return;
        }

        final int defaultRippleColour = context.getResources().getColor(R.color.default_ripple_color);
        final int defaultRippleDuration = context.getResources().getInteger(R.integer.default_ripple_duration_ms);

        // - ripple duration
        // - ripple colour
        try {
            this.duration = styledAttributes.getInteger(R.styleable.RadialRippleEffect_radialRippleDurationMS, defaultRippleDuration);
            this.colour = styledAttributes.getColor(R.styleable.RadialRippleEffect_radialRippleColor, defaultRippleColour);
        } finally {
            // Recycled in finally so the TypedArray is returned even if reading an attribute
            // throws.
            styledAttributes.recycle();
        }
    }

    public void onDraw(Canvas canvas) {

        // don't draw in interface builder
        if(view.isInEditMode()) {
            return;
        }

        // draw ripple (if any)
        if(radius > 0){
            canvas.drawCircle(rippleX, rippleY, radius, paint);
            // While the finger is down, each draw requests the next one so the growing radius
            // keeps showing. After a move, up or cancel, one frame is drawn and no more are
            // requested.
            if(touchAction == MotionEvent.ACTION_DOWN){
                view.invalidate();
            }
        }
    }

    /** initialise the initial state of the ripple effect */
    private synchronized void initRipple(){
        // Starts at 10, not 0, because radius > 0 is what onDraw and the update loop treat as a
        // running ripple.
        radius = 10;
        // The largest distance from the touch point to an edge along x or y. For example, width
        // 200, height 100 and a touch at (50, 20) give max(150, 50, 20, 80) = 150.
        endRadius = Math.max(Math.max(Math.max(width - rippleX, rippleX), rippleY), height - rippleY);
        // Scaling by 1.5 exceeds sqrt(2) times that distance, so the circle reaches every corner.
        // In the example, 150 becomes 225, and the farthest corner is about 170 away.
        endRadius = (float)(endRadius * 1.5);
        rippleStartTime = System.currentTimeMillis();
    }

    /** Stops the ripple effect */
    public synchronized void stopRipple() {
        radius = 0;
    }

    /** Move the ripple effect along by one step */
    private synchronized void updateRipple() {

        if(radius > 0 && radius < endRadius){
            long now = System.currentTimeMillis();
            long rippleDuration = now - rippleStartTime;
            if(duration == 0){
                radius = endRadius;
            } else {
                // Grows linearly to endRadius over duration ms. The last step may overshoot
                // endRadius, which ends the loop. A duration of 0 jumps straight to the end
                // instead of dividing by zero.
                radius = ((float)rippleDuration/duration)*endRadius;
            }
        }
    }

    /**
     * onTouchEvent for the button
     *
     * Returns true if it has consumed the touch event
     * */
    public boolean onTouchEvent(MotionEvent event) {

        // don't handle touches in interface builder
        if(view.isInEditMode()) {
            return false;
        }

        // store coordinates of touch
        rippleX = event.getX();
        rippleY = event.getY();

        // decide what action to take depending on our current state
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:

                // keep ripple on if it is enabled
                if(view.isEnabled()){
                    touchAction = MotionEvent.ACTION_DOWN;
                    paint.setColor(colour);
                    paint.setAlpha(Color.alpha(colour));
                    initRipple();

                    // grow the ripple every 10 ms until it reaches its end radius
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // The loop ends once radius is reset to 0 by up or cancel, or reaches
                            // endRadius.
                            if(radius > 0 && radius < endRadius) {
                                updateRipple();
                                handler.postDelayed(this, 10);
                            }
                        }
                    }, 10);
                    view.invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // keep the ripple alive if our touch is still inside our view
                if(rippleX < 0 || rippleX > width) {
                    touchAction = MotionEvent.ACTION_CANCEL;
                    stopRipple();
                    view.invalidate();
                } else if(rippleY < 0 || rippleY > height) {
                    touchAction = MotionEvent.ACTION_CANCEL;
                    stopRipple();
                    view.invalidate();
                } else{
                    touchAction = MotionEvent.ACTION_MOVE;
                    view.invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                touchAction = MotionEvent.ACTION_CANCEL;
                radius = 0;
                view.invalidate();
                break;
            case MotionEvent.ACTION_UP:
                stopRipple();
                view.invalidate();
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Width and height stay 0 until the first call, and initRipple uses them as they are.
     */
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.width = w;
        this.height = h;
    }
}
