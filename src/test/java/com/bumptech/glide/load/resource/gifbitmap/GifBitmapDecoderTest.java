/*
 * Checks that GifBitmapDecoder, given a still PNG stream, returns a wrapper holding a bitmap and
 * no GIF, with the source's size and colour. The decoder is wired from Glide's bitmap and GIF
 * decoders sharing one pool, run on Robolectric.
 */
package com.bumptech.glide.load.resource.gifbitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.model.ImageVideoWrapper;
import com.bumptech.glide.load.resource.bitmap.FileDescriptorBitmapDecoder;
import com.bumptech.glide.load.resource.bitmap.ImageVideoBitmapDecoder;
import com.bumptech.glide.load.resource.bitmap.StreamBitmapDecoder;
import com.bumptech.glide.load.resource.gif.GifResourceDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GifBitmapDecoderTest {
    @Test
    public void decodesAStillImageStreamToABitmap() throws Exception {
        Bitmap source = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the red survives and the quality value has no effect.
        source.compress(Bitmap.CompressFormat.PNG, 100, png);

        BitmapPool pool = new BitmapPoolAdapter();
        // Stream and file-descriptor bitmap decoders, the GIF decoder and the pool; the test only
        // feeds a stream.
        GifBitmapDecoder decoder = new GifBitmapDecoder(
                new ImageVideoBitmapDecoder(new StreamBitmapDecoder(pool, DecodeFormat.PREFER_ARGB_8888),
                        new FileDescriptorBitmapDecoder(pool, DecodeFormat.PREFER_ARGB_8888)),
                new GifResourceDecoder(RuntimeEnvironment.getApplication(), pool), pool);

        // No file descriptor is given, and the target size equals the source, 8 by 6.
        Resource<GifBitmapWrapper> result = decoder.decode(
                new ImageVideoWrapper(new ByteArrayInputStream(png.toByteArray()), null), 8, 6);

        assertNotNull(result);
        // A PNG must not come back as a GIF.
        assertNull(result.get().getGifResource());
        Bitmap bitmap = result.get().getBitmapResource().get();
        assertEquals(8, bitmap.getWidth());
        assertEquals(6, bitmap.getHeight());
        assertEquals(Color.RED, bitmap.getPixel(3, 3));
    }
}
