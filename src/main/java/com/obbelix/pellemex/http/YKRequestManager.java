/*
 * Extends the library request-manager type so its entry points hand out YKRequestBuilder instances
 * and its global options are always stored as CustomRequestOptions. The single-letter overrides
 * forward to asType, loadUrl, asBitmap and asDrawable. Only asType builds a builder itself; the
 * others cast what the superclass returns.
 */
package com.obbelix.pellemex.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.c.h;
import com.bumptech.glide.c.m;
import com.bumptech.glide.e_2;
import com.bumptech.glide.k;
import com.bumptech.glide.l;

/**
 * @Description: Extension of RequestManager
 */
public class YKRequestManager extends l {

    @Override
    public k a(Class resourceType) {
        return asType(resourceType);
    }

    @Override
    public k a(String url) {
        return loadUrl(url);
    }

    @Override
    public k f() {
        return asBitmap();
    }

    @Override
    public k g() {
        return asDrawable();
    }

    public YKRequestManager(e_2 glide, h requestTracker, m treeNode, Context context) {
        super(glide, requestTracker, treeNode, context);
    }

    /**
     * 以下复用父类的方法, 并将方法的返回值转换为YKRequestBuilder
     */
    public <ResourceType> YKRequestBuilder<ResourceType> asType(Class<ResourceType> resourceType) {
        // Builds the builder directly from the inherited fields a and b and this manager, so
        // a(Class) never reaches the superclass version.
        return new YKRequestBuilder<>(a, this, resourceType, b);
    }


    public YKRequestBuilder<Bitmap> asBitmap() {
        return (YKRequestBuilder) super.f();
    }


    public YKRequestBuilder<Drawable> asDrawable() {
        return (YKRequestBuilder) super.g();
    }


    public YKRequestBuilder<Drawable> loadUrl(String url) {
        return (YKRequestBuilder) super.a(url);
    }

    /**
     * 设置全局options时，若参数不是CustomRequestOptions实例，
     * 则先转换成CustomRequestOptions再设置
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void a(com.bumptech.glide.f.h options) {
        // An object that already is a CustomRequestOptions is passed on as it is, without being
        // wrapped again.
        if (options instanceof CustomRequestOptions) {
            super.a(options);
        } else {
            super.a(new CustomRequestOptions().applyOptions(options));
        }
    }
}
