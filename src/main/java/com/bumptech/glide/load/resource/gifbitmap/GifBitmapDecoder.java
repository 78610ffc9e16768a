/*
 * Decodes an image source into either an animated GIF or a single bitmap, choosing by the type
 * found in the stream's header. The public decode borrows a scratch array from the shared byte
 * pool, uses it as the buffer of a wrapping stream, and gives it back when done. With a stream,
 * the header is parsed between mark and reset, and GIF data goes to the GIF decoder. A one-frame
 * GIF is turned into a plain bitmap resource. Anything else, or a GIF the GIF decoder can't
 * produce, falls to the bitmap decoder. A source without a stream goes straight to the bitmap
 * decoder.
 */
package com.bumptech.glide.load.resource.gifbitmap;

import android.graphics.Bitmap;

import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.model.ImageVideoWrapper;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.util.ByteArrayPool;
import com.bumptech.glide.load.resource.bitmap.ImageHeaderParser;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.IOException;
import java.io.InputStream;

public class GifBitmapDecoder implements ResourceDecoder<ImageVideoWrapper, GifBitmapWrapper> {
    /**
     * Both defaults hold no state, so every instance built with the public constructor shares
     * them.
     */
    private static final ImageTypeParser DEFAULT_PARSER = new ImageTypeParser();
    private static final BufferedStreamFactory DEFAULT_STREAM_FACTORY = new BufferedStreamFactory();
    /**
     * Built on the first getId call and kept from then on.
     */
    private String id;
    private final ResourceDecoder<ImageVideoWrapper, Bitmap> bitmapDecoder;
    private final BitmapPool bitmapPool;
    private final ResourceDecoder<InputStream, GifDrawable> gifDecoder;
    private final BufferedStreamFactory streamFactory;
    private final ImageTypeParser parser;

    /**
     * Wraps the source stream in a buffered stream that uses the pooled bytes as its buffer, so
     * mark and reset work even when the source stream can't rewind.
     */
    static class BufferedStreamFactory {
        BufferedStreamFactory() {
        }

        public InputStream build(InputStream toDecode, byte[] bytesForHeaderParser) {
            return new RecyclableBufferedInputStream(toDecode, bytesForHeaderParser);
        }
    }

    /**
     * Reading the header consumes bytes from the stream, which is why decodeStream marks the
     * stream before calling it and resets it afterwards.
     */
    static class ImageTypeParser {
        ImageTypeParser() {
        }

        public ImageHeaderParser.ImageType parse(InputStream is) throws IOException {
            return new ImageHeaderParser(is).getType();
        }
    }

    public GifBitmapDecoder(ResourceDecoder<ImageVideoWrapper, Bitmap> bitmapDecoder, ResourceDecoder<InputStream, GifDrawable> gifDecoder, BitmapPool bitmapPool) {
        this(bitmapDecoder, gifDecoder, bitmapPool, DEFAULT_PARSER, DEFAULT_STREAM_FACTORY);
    }

    /**
     * Lets a caller supply the parser and stream factory in place of the shared defaults.
     */
    GifBitmapDecoder(ResourceDecoder<ImageVideoWrapper, Bitmap> bitmapDecoder, ResourceDecoder<InputStream, GifDrawable> gifDecoder, BitmapPool bitmapPool, ImageTypeParser parser, BufferedStreamFactory streamFactory) {
        this.bitmapDecoder = bitmapDecoder;
        this.gifDecoder = gifDecoder;
        this.bitmapPool = bitmapPool;
        this.parser = parser;
        this.streamFactory = streamFactory;
    }

    @Override
    public Resource<GifBitmapWrapper> decode(ImageVideoWrapper source, int width, int height) throws IOException {
        // The borrowed array is used as the buffered stream's buffer for the whole decode; the
        // finally block returns it to the pool on success, on a null result and on an exception.
        ByteArrayPool pool = ByteArrayPool.get();
        byte[] tempBytes = pool.getBytes();
        try {
            GifBitmapWrapper wrapper = decode(source, width, height, tempBytes);
            if (wrapper != null) {
                return new GifBitmapWrapperResource(wrapper);
            }
            // Null means neither the GIF path nor the bitmap path produced a resource.
            return null;
        } finally {
            pool.releaseBytes(tempBytes);
        }
    }

    private GifBitmapWrapper decode(ImageVideoWrapper source, int width, int height, byte[] bytes) throws IOException {
        // Only sources with a stream get their type sniffed; a source that has just a file
        // descriptor skips straight to the bitmap decoder.
        if (source.getStream() != null) {
            return decodeStream(source, width, height, bytes);
        }
        return decodeBitmapWrapper(source, width, height);
    }

    private GifBitmapWrapper decodeStream(ImageVideoWrapper source, int width, int height, byte[] bytes) throws IOException {
        GifBitmapWrapper result = null;
        InputStream bis = this.streamFactory.build(source.getStream(), bytes);
        // The mark limit is 2048 bytes, so reset can rewind only if the header parser reads no
        // more than that.
        bis.mark(2048);
        ImageHeaderParser.ImageType type = this.parser.parse(bis);
        // Rewinds to the first byte so the chosen decoder sees the whole image, header included.
        bis.reset();
        if (type == ImageHeaderParser.ImageType.GIF) {
            result = decodeGifWrapper(bis, width, height);
        }
        // Also catches a GIF that the GIF decoder returned null for, so that data still gets a
        // bitmap attempt.
        if (result == null) {
            // Passes on the buffered stream, not the raw one, because the bytes read during header
            // parsing now sit in its buffer.
            result = decodeBitmapWrapper(new ImageVideoWrapper(bis, source.getFileDescriptor()), width, height);
        }
        return result;
    }

    private GifBitmapWrapper decodeGifWrapper(InputStream bis, int width, int height) throws IOException {
        GifBitmapWrapper result = null;
        Resource<GifDrawable> gifResource = this.gifDecoder.decode(bis, width, height);
        if (gifResource != null) {
            GifDrawable drawable = gifResource.get();
            // Two or more frames keep the animated resource. A GIF with exactly one frame is
            // handed back as a pooled bitmap of that frame, so it is shown like any still image.
            if (drawable.getFrameCount() > 1) {
                result = new GifBitmapWrapper(null, gifResource);
            } else {
                Resource<Bitmap> bitmapResource = new BitmapResource(drawable.getFirstFrame(), this.bitmapPool);
                result = new GifBitmapWrapper(bitmapResource, null);
            }
        }
        return result;
    }

    private GifBitmapWrapper decodeBitmapWrapper(ImageVideoWrapper toDecode, int width, int height) throws IOException {
        GifBitmapWrapper result = null;
        Resource<Bitmap> bitmapResource = this.bitmapDecoder.decode(toDecode, width, height);
        if (bitmapResource != null) {
            result = new GifBitmapWrapper(bitmapResource, null);
        }
        return result;
    }

    @Override
    public String getId() {
        if (this.id == null) {
            // For example, ids "gif" and "bmp" give "gifbmp", so the id changes if either
            // decoder's id does.
            this.id = this.gifDecoder.getId() + this.bitmapDecoder.getId();
        }
        return this.id;
    }
}
