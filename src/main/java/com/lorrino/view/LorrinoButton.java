/*
 * Keeps its animation state in one final Frames made with the view, giving the LorrinoAnimatedView
 * defaults the stable instance they rely on.
 */
package com.lorrino.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.Button;

/**
 * A moment call-to-action button.
 */
public class LorrinoButton extends Button implements LorrinoAnimatedView {

    @NonNull
    private final Frames frames = new Frames();

    public LorrinoButton(Context context) {
        super(context);
    }

    @NonNull
    @Override
    public Frames getFrames() {
        return frames;
    }
}
