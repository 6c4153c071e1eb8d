// Stand-in for the display's surfaces: a SurfaceView's surface is created once it is attached, as on a phone.
package com.evrebex.stub.band;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

/**
 * Robolectric's SurfaceView never reports its surface; this one tells the holder's callbacks
 * surfaceCreated on the main looper after the view is attached. Registered in
 * robolectric.properties.
 */
@Implements(SurfaceView.class)
public class StandInSurfaceView extends ShadowSurfaceView {

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        final FakeSurfaceHolder holder = getFakeSurfaceHolder();
        new Handler(Looper.getMainLooper()).post(() -> {
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        });
    }
}
