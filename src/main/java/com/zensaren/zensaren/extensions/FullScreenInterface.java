package com.zensaren.zensaren.extensions;

/**
 * Told when the photo shown full screen is tapped.
 */
public interface FullScreenInterface {
    void clickOnImageEvent();
}
