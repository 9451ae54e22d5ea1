/*
 * A plain View used as a shape, carrying one final Frames created with it so the
 * LorrinoAnimatedView accessors share that state.
 */
package com.lorrino.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

/**
 * A moment overlay or background shape.
 */
public class LorrinoOverlay extends View implements LorrinoAnimatedView {

    @NonNull
    private final Frames frames = new Frames();

    public LorrinoOverlay(Context context) {
        super(context);
    }

    @NonNull
    @Override
    public Frames getFrames() {
        return frames;
    }
}
