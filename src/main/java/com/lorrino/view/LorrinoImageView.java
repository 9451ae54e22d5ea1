/*
 * Holds a single final Frames from construction, so every LorrinoAnimatedView default reads and
 * writes the same animation state.
 */
package com.lorrino.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.ImageView;

/**
 * A moment image element.
 */
public class LorrinoImageView extends ImageView implements LorrinoAnimatedView {

    @NonNull
    private final Frames frames = new Frames();

    public LorrinoImageView(Context context) {
        super(context);
    }

    @NonNull
    @Override
    public Frames getFrames() {
        return frames;
    }
}
