/*
 * Lets the button, image, text and overlay views share animation state without a common base
 * class. Each implementer only returns its own Frames, and every default accessor reads or writes
 * one field of that object. Values stay until set again: ints start at 0 and transitions at null.
 * Because getFrames is called on every access, it must return the same instance each time, or
 * writes would be lost.
 */
package com.lorrino.view;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lorrino.network.model.response.Transition;

/**
 * A moment element that MomentUtils moves, resizes and fades while the pages are swiped. Each view
 * keeps its original frame and alpha, its inbound start frame and outbound end frame, and both
 * transitions in one Frames object.
 */
public interface LorrinoAnimatedView {

    /**
     * Original alpha starts at 1, so a view without opacity fades back to fully visible.
     */
    class Frames {
        /**
         * Null when the element has no transition for entering or leaving a page.
         */
        @Nullable Transition inboundTransition;
        @Nullable Transition outboundTransition;
        float originalAlpha = 1f;
        /**
         * The resting margins and size on the element's own page; the inbound and outbound sets
         * below are the frames it starts from and ends at.
         */
        int originalLeftMargin, originalTopMargin, originalWidth, originalHeight;
        int animationLeftInboundMargin, animationTopInboundMargin, inboundWidth, inboundHeight;
        /**
         * All these ints start at 0, so an unset frame reads as zero margins and zero size.
         */
        int animationLeftOutboundMargin, animationTopOutboundMargin, outboundWidth, outboundHeight;
    }

    /**
     * Each implementer must return one final Frames instance, because every default below depends
     * on it.
     */
    @NonNull
    Frames getFrames();

    @Nullable
    default Transition getInboundTransition() { return getFrames().inboundTransition; }

    default void setInboundTransition(@Nullable Transition transition) { getFrames().inboundTransition = transition; }

    @Nullable
    default Transition getOutboundTransition() { return getFrames().outboundTransition; }

    default void setOutboundTransition(@Nullable Transition transition) { getFrames().outboundTransition = transition; }

    default float getOriginalAlpha() { return getFrames().originalAlpha; }

    default void setOriginalAlpha(float alpha) { getFrames().originalAlpha = alpha; }

    default int getOriginalLeftMargin() { return getFrames().originalLeftMargin; }

    default void setOriginalLeftMargin(int margin) { getFrames().originalLeftMargin = margin; }

    default int getOriginalTopMargin() { return getFrames().originalTopMargin; }

    default void setOriginalTopMargin(int margin) { getFrames().originalTopMargin = margin; }

    default int getOriginalWidth() { return getFrames().originalWidth; }

    default void setOriginalWidth(int width) { getFrames().originalWidth = width; }

    default int getOriginalHeight() { return getFrames().originalHeight; }

    default void setOriginalHeight(int height) { getFrames().originalHeight = height; }

    default int getAnimationLeftInboundMargin() { return getFrames().animationLeftInboundMargin; }

    default void setAnimationLeftInboundMargin(int margin) { getFrames().animationLeftInboundMargin = margin; }

    default int getAnimationTopInboundMargin() { return getFrames().animationTopInboundMargin; }

    default void setAnimationTopInboundMargin(int margin) { getFrames().animationTopInboundMargin = margin; }

    default int getInboundWidth() { return getFrames().inboundWidth; }

    default void setInboundWidth(int width) { getFrames().inboundWidth = width; }

    default int getInboundHeight() { return getFrames().inboundHeight; }

    default void setInboundHeight(int height) { getFrames().inboundHeight = height; }

    default int getAnimationLeftOutboundMargin() { return getFrames().animationLeftOutboundMargin; }

    default void setAnimationLeftOutboundMargin(int margin) { getFrames().animationLeftOutboundMargin = margin; }

    default int getAnimationTopOutboundMargin() { return getFrames().animationTopOutboundMargin; }

    default void setAnimationTopOutboundMargin(int margin) { getFrames().animationTopOutboundMargin = margin; }

    default int getOutboundWidth() { return getFrames().outboundWidth; }

    default void setOutboundWidth(int width) { getFrames().outboundWidth = width; }

    default int getOutboundHeight() { return getFrames().outboundHeight; }

    default void setOutboundHeight(int height) { getFrames().outboundHeight = height; }
}
