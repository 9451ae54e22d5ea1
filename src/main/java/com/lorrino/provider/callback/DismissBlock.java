package com.lorrino.provider.callback;

/**
 * Called by Lorrino#endAppTriggerWithCompletionAfterDismissBlock right after the moment is dismissed.
 */
public interface DismissBlock {
    void perform();
}
