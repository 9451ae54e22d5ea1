/*
 * Adds to TextView only a final Frames, which getFrames returns unchanged for the
 * LorrinoAnimatedView defaults.
 */
package com.lorrino.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.TextView;

/**
 * A moment text element.
 */
public class LorrinoTextView extends TextView implements LorrinoAnimatedView {

    @NonNull
    private final Frames frames = new Frames();

    public LorrinoTextView(Context context) {
        super(context);
    }

    @NonNull
    @Override
    public Frames getFrames() {
        return frames;
    }
}
