/*
 * A Glide module that changes only decoding: bitmaps prefer 16-bit RGB_565, which uses half the
 * memory per pixel of ARGB_8888 and has no alpha. It registers no components.
 */
package common;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class CustomGlideModule implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_RGB_565);
    }
    
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
