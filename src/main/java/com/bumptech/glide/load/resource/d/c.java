package com.bumptech.glide.load.resource.d;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.j;
import com.bumptech.glide.load.resource.bitmap.ImageHeaderParser;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.IOException;
import java.io.InputStream;

public class c implements com.bumptech.glide.load.d<com.bumptech.glide.load.b.g, com.bumptech.glide.load.resource.d.a_2> {
    private static final b a = new b();
    private static final a_2 b = new a_2();
    private String h;
    private final com.bumptech.glide.load.d<com.bumptech.glide.load.b.g, Bitmap> c;
    private final com.bumptech.glide.load.engine.a.c e;
    private final com.bumptech.glide.load.d<InputStream, com.bumptech.glide.load.resource.c.b> d;
    private final a_2 g;
    private final b f;

    static class a_2 {
        a_2() {
        }

        public InputStream a(InputStream toDecode, byte[] bytesForHeaderParser) {
            return new RecyclableBufferedInputStream(toDecode, bytesForHeaderParser);
        }
    }

    static class b {
        b() {
        }

        public ImageHeaderParser.ImageType a(InputStream is) throws IOException {
            return new ImageHeaderParser(is).b();
        }
    }

    public c(com.bumptech.glide.load.d<com.bumptech.glide.load.b.g, Bitmap> bitmapDecoder, com.bumptech.glide.load.d<InputStream, com.bumptech.glide.load.resource.c.b> gifDecoder, com.bumptech.glide.load.engine.a.c bitmapPool) {
        this(bitmapDecoder, gifDecoder, bitmapPool, a, b);
    }

    c(com.bumptech.glide.load.d<com.bumptech.glide.load.b.g, Bitmap> bitmapDecoder, com.bumptech.glide.load.d<InputStream, com.bumptech.glide.load.resource.c.b> gifDecoder, com.bumptech.glide.load.engine.a.c bitmapPool, b parser, a_2 streamFactory) {
        this.c = bitmapDecoder;
        this.d = gifDecoder;
        this.e = bitmapPool;
        this.f = parser;
        this.g = streamFactory;
    }

    @Override
    public j<com.bumptech.glide.load.resource.d.a_2> a(com.bumptech.glide.load.b.g source, int width, int height) throws IOException {
        com.bumptech.glide.h.a_2 pool = com.bumptech.glide.h.a_2.a();
        byte[] tempBytes = pool.b();
        try {
            com.bumptech.glide.load.resource.d.a_2 wrapper = a(source, width, height, tempBytes);
            if (wrapper != null) {
                return new com.bumptech.glide.load.resource.d.b(wrapper);
            }
            return null;
        } finally {
            pool.a(tempBytes);
        }
    }

    private com.bumptech.glide.load.resource.d.a_2 a(com.bumptech.glide.load.b.g source, int width, int height, byte[] bytes) throws IOException {
        if (source.a() != null) {
            return b(source, width, height, bytes);
        }
        return b(source, width, height);
    }

    private com.bumptech.glide.load.resource.d.a_2 b(com.bumptech.glide.load.b.g source, int width, int height, byte[] bytes) throws IOException {
        com.bumptech.glide.load.resource.d.a_2 result = null;
        InputStream bis = this.g.a(source.a(), bytes);
        bis.mark(2048);
        ImageHeaderParser.ImageType type = this.f.a(bis);
        bis.reset();
        if (type == ImageHeaderParser.ImageType.GIF) {
            result = a(bis, width, height);
        }
        if (result == null) {
            result = b(new com.bumptech.glide.load.b.g(bis, source.b()), width, height);
        }
        return result;
    }

    private com.bumptech.glide.load.resource.d.a_2 a(InputStream bis, int width, int height) throws IOException {
        com.bumptech.glide.load.resource.d.a_2 result = null;
        j<com.bumptech.glide.load.resource.c.b> gifResource = this.d.a(bis, width, height);
        if (gifResource != null) {
            com.bumptech.glide.load.resource.c.b drawable = gifResource.b();
            if (drawable.e() > 1) {
                result = new com.bumptech.glide.load.resource.d.a_2(null, gifResource);
            } else {
                j<Bitmap> bitmapResource = new com.bumptech.glide.load.resource.bitmap.c(drawable.b(), this.e);
                result = new com.bumptech.glide.load.resource.d.a_2(bitmapResource, null);
            }
        }
        return result;
    }

    private com.bumptech.glide.load.resource.d.a_2 b(com.bumptech.glide.load.b.g toDecode, int width, int height) throws IOException {
        com.bumptech.glide.load.resource.d.a_2 result = null;
        j<Bitmap> bitmapResource = this.c.a(toDecode, width, height);
        if (bitmapResource != null) {
            result = new com.bumptech.glide.load.resource.d.a_2(bitmapResource, null);
        }
        return result;
    }

    @Override
    public String a() {
        if (this.h == null) {
            this.h = this.d.a() + this.c.a();
        }
        return this.h;
    }
}
