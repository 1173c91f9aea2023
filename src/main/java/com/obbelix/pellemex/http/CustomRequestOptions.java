/*
 * Subclasses the library request-options type so that every chained call returns a
 * CustomRequestOptions instead of the base type. Each override of an inherited single-letter
 * method forwards to a named method. That named method calls the superclass version of the same
 * letter and casts the result back to this class. Callers reach the same superclass logic through
 * either name and can keep chaining on this type without casts. YKRequestManager converts any
 * global options it is given into this type before storing them.
 */
package com.obbelix.pellemex.http;

import android.graphics.Bitmap;

import com.bumptech.glide.f.h;
import com.bumptech.glide.i;
import com.bumptech.glide.load.b.j;
import com.bumptech.glide.load.g;
import com.bumptech.glide.load.m;

/**
 * @Description: Extension of RequestOptions
 */
public final class CustomRequestOptions extends h implements Cloneable {

        //Glide自身的RequestOption的链式调用方法, 都返回了RequestOption,这里需要反转换回去
        @Override
        public com.bumptech.glide.f.a_2 a(float f) {
            // Forwarding to the named method, which calls super.a, keeps this override from
            // calling itself. A direct a(f) here would recurse until the stack overflows.
            return sizeMultiplier(f);
        }

        @Override
        public com.bumptech.glide.f.a_2 a(int replaceIndex) {
            return placeholder(replaceIndex);
        }

        @Override
        public com.bumptech.glide.f.a_2 a(i priority) {
            return priority(priority);
        }

        @Override
        public com.bumptech.glide.f.a_2 a(j diskCacheStrategy) {
            return diskCacheStrategy(diskCacheStrategy);
        }

        @Override
        public com.bumptech.glide.f.a_2 a(com.bumptech.glide.load.d.a.j downsampleStrategy) {
            return downsample(downsampleStrategy);
        }

        @Override
        public com.bumptech.glide.f.a_2 a(g format) {
            return encodeFormat(format);
        }

        /**
         * The raw option type lets any Object value through this override. The typed setOption
         * below ties value to the option's type parameter only for callers who use it directly.
         */
        @Override
        public com.bumptech.glide.f.a_2 a(com.bumptech.glide.load.i option, Object value) {
            return setOption(option, value);
        }

        @Override
        public com.bumptech.glide.f.a_2 a(m transformation) {
            return bitmapTransform(transformation);
        }

        @Override
        public com.bumptech.glide.f.a_2 a(Class resourceClass) {
            return decodeType(resourceClass);
        }

        @Override
        public com.bumptech.glide.f.a_2 a(boolean skip) {
            return skipMemoryCache(skip);
        }

        /**
         * The raw m[] from the inherited signature is passed to the varargs bitmapTransforms as
         * its array, so no new array is built.
         */
        @Override
        public com.bumptech.glide.f.a_2 a(m[] transformations) {
            return bitmapTransforms(transformations);
        }

        @Override
        public com.bumptech.glide.f.a_2 b(int errorIndex) {
            return errorResId(errorIndex);
        }

        @Override
        public com.bumptech.glide.f.a_2 b(int overrideWidth, int overrideHeight) {
            return overrideSize(overrideWidth, overrideHeight);
        }

        /**
         * Both b(a_2) and applyOptions end at super.b, so options passed either way are handled by
         * the same superclass code.
         */
        @Override
        public com.bumptech.glide.f.a_2 b(com.bumptech.glide.f.a_2 o) {
            return applyOptions(o);
        }

        @Override
        public com.bumptech.glide.f.a_2 b(boolean onlyRetrieveFromCache) {
            return onlyRetrieveFromCache(onlyRetrieveFromCache);
        }

        @Override
        public com.bumptech.glide.f.a_2 c() {
            return cloneOptions();
        }

        /**
         * clone() and c() both end at super.c() through cloneOptions, so either way returns the
         * result of that single call, cast to this class.
         */
        @Override
        public Object clone()  {
            return cloneOptions();
        }

        /**
         * Here f, g, h, i and j map to centerCrop, fitCenter, centerInside, circleCrop and
         * dontTransform. YKRequestBuilder pairs f, g and h with fitCenter, centerInside and
         * circleCrop instead, so keep each class's own pairing when editing.
         */
        @Override
        public com.bumptech.glide.f.a_2 f() {
            return centerCrop();
        }

        @Override
        public com.bumptech.glide.f.a_2 g() {
            return fitCenter();
        }

        @Override
        public com.bumptech.glide.f.a_2 h() {
            return centerInside();
        }

        @Override
        public com.bumptech.glide.f.a_2 i() {
            return circleCrop();
        }

        @Override
        public com.bumptech.glide.f.a_2 j() {
            return dontTransform();
        }


        /**
         * 以下复用父类的方法, 并将方法的返回值转换为本类
         */
        public CustomRequestOptions sizeMultiplier(float sizeMultiplier)
        {
            // Each named method below has this shape. The cast assumes the superclass call returns
            // a CustomRequestOptions and throws ClassCastException otherwise. The super prefix
            // keeps these calls out of the overrides above.
            return (CustomRequestOptions)super.a(sizeMultiplier);
        }

        public CustomRequestOptions skipMemoryCache(boolean skip)
        {
            return (CustomRequestOptions)super.a(skip);
        }

        public CustomRequestOptions diskCacheStrategy(j strategy)
        {
            return (CustomRequestOptions)super.a(strategy);
        }

        public CustomRequestOptions priority(i priority)
        {
            return (CustomRequestOptions)super.a(priority);
        }

        public CustomRequestOptions placeholder(int replaceIndex)
        {
            return (CustomRequestOptions)super.a(replaceIndex);
        }

        public CustomRequestOptions errorResId(int errorId)
        {
            return (CustomRequestOptions)super.b(errorId);
        }

        public CustomRequestOptions onlyRetrieveFromCache(boolean onlyRetrieveFromCache)
        {
            return (CustomRequestOptions)super.b(onlyRetrieveFromCache);
        }

        public CustomRequestOptions overrideSize(int width, int height)
        {
            return (CustomRequestOptions)super.b(width, height);
        }

        public CustomRequestOptions encodeFormat(g format)
        {
            return (CustomRequestOptions)super.a(format);
        }

        public CustomRequestOptions cloneOptions()
        {
            return (CustomRequestOptions)super.c();
        }

        public <Y> CustomRequestOptions setOption(com.bumptech.glide.load.i<Y> option, Y value)
        {
            return (CustomRequestOptions)super.a(option, value);
        }

        public CustomRequestOptions decodeType(Class<?> clazz)
        {
            return (CustomRequestOptions)super.a(clazz);
        }

        public CustomRequestOptions downsample(com.bumptech.glide.load.d.a.j strategy)
        {
            return (CustomRequestOptions)super.a(strategy);
        }

        public CustomRequestOptions centerCrop()
        {
            return (CustomRequestOptions)super.f();
        }

        public CustomRequestOptions fitCenter()
        {
            return (CustomRequestOptions)super.g();
        }

        public CustomRequestOptions centerInside()
        {
            return (CustomRequestOptions)super.h();
        }

        public CustomRequestOptions bitmapTransform(m<Bitmap> transformation)
        {
            return (CustomRequestOptions)super.a(transformation);
        }

        @SafeVarargs
        public final CustomRequestOptions bitmapTransforms(m<Bitmap>... transformations)
        {
            return (CustomRequestOptions)super.a(transformations);
        }

        public CustomRequestOptions applyOptions(com.bumptech.glide.f.a_2<?> options)
        {
            return (CustomRequestOptions)super.b(options);
        }

        public CustomRequestOptions circleCrop()
        {
            return (CustomRequestOptions)super.i();
        }

        public CustomRequestOptions dontTransform()
        {
            return (CustomRequestOptions)super.j();
        }
    }
