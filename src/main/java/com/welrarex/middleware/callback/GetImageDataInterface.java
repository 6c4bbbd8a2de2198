package com.welrarex.middleware.callback;

import com.welrarex.middleware.image.ImageData;

/**
 * Called by the engine when it needs the current camera image.
 */
public interface GetImageDataInterface {
    ImageData getImageData();
}
