package com.milelia.snipback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The wave's surface in activity_rec. RecordActivity's draw loop runs while isItOk is true and
 * draws through holder.
 */
public class MySurfaceView extends SurfaceView {

    public boolean isItOk;
    public SurfaceHolder holder;

    public MySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        holder = getHolder();
    }
}
