/*
 * Replacement for the market SDK's ImageProvider (outside code that cannot be had here): the
 * launcher's logo in its two shapes. The images are plain placeholders, one solid block each
 * (landscape red, portrait blue), read from the PNG files beside this class.
 */
package sdk.base.common.lib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public final class ImageProvider {

    private ImageProvider() {}

    public static Bitmap getLandscapeBitmap() {
        return load("logo_landscape.png");
    }

    public static Bitmap getPortraitBitmap() {
        return load("logo_portrait.png");
    }

    private static Bitmap load(String name) {
        try (InputStream in = ImageProvider.class.getResourceAsStream(name)) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
