/*
 * Extends the library request-builder type so chained calls keep returning
 * YKRequestBuilder<TranscodeType> rather than the base types. As in CustomRequestOptions, each
 * inherited single-letter override forwards to a named method, which calls the superclass version
 * and casts back. TranscodeType exists only in these signatures: the superclass is used raw, so
 * every cast back is unchecked and the type argument is never verified at runtime.
 * YKRequestManager creates builders through the package-private constructor.
 */
package com.obbelix.pellemex.http;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.e_2;
import com.bumptech.glide.i;
import com.bumptech.glide.k;
import com.bumptech.glide.l;
import com.bumptech.glide.load.b.j;
import com.bumptech.glide.load.g;
import com.bumptech.glide.load.m;

/**
 * @Description: Extension of RequestBuilder
 */

public class YKRequestBuilder<TranscodeType> extends k implements Cloneable {

    /**
     * Package-private, so only code in this package, such as YKRequestManager.asType, can
     * construct a builder.
     */
    YKRequestBuilder(e_2 glide, l requestManager,
                     Class transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    //Glide自身的链式调用方法返回父类类型, 这里转换回本类
    @Override
    public com.bumptech.glide.f.a_2 a(float sizeMultiplier) {
        // Forwarding to the named method, which calls super.a, keeps this override from calling
        // itself.
        return sizeMultiplier(sizeMultiplier);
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
    public com.bumptech.glide.f.a_2 a(j strategy) {
        return diskCacheStrategy(strategy);
    }

    @Override
    public com.bumptech.glide.f.a_2 a(com.bumptech.glide.load.d.a.j strategy) {
        return downsampleStrategy(strategy);
    }

    @Override
    public com.bumptech.glide.f.a_2 a(g format) {
        return encodedFormat(format);
    }

    @Override
    public com.bumptech.glide.f.a_2 a(com.bumptech.glide.load.i option, Object value) {
        return setOption(option, value);
    }

    @Override
    public com.bumptech.glide.f.a_2 a(m transformation) {
        return transformation(transformation);
    }

    @Override
    public com.bumptech.glide.f.a_2 a(Class resourceClass) {
        return decodedType(resourceClass);
    }

    @Override
    public com.bumptech.glide.f.a_2 a(boolean skip) {
        return skipMemoryCache(skip);
    }

    @Override
    public com.bumptech.glide.f.a_2 a(m[] transformations) {
        return transformations(transformations);
    }

    /**
     * a() and c() both end at cloneBuilder and so at super.a(). They differ only in their declared
     * return type.
     */
    @Override
    public k a() {
        return cloneBuilder();
    }

    /**
     * This override and b(a_2) below both go through apply, so both reach super.a(options).
     */
    @Override
    public k a(com.bumptech.glide.f.a_2 options) {
        return apply(options);
    }

    @Override
    public k a(com.bumptech.glide.f.g requestListener) {
        return requestListener(requestListener);
    }

    /**
     * a(Object) and a(String) map to the matching load overload. The compile-time type of the
     * argument decides which super.a runs.
     */
    @Override
    public k a(Object model) {
        return load(model);
    }

    @Override
    public k a(String model) {
        return load(model);
    }

    @Override
    public com.bumptech.glide.f.a_2 b(int errorId) {
        return errorResId(errorId);
    }

    @Override
    public com.bumptech.glide.f.a_2 b(int overrideWidth, int overrideHeight) {
        return overrideSize(overrideWidth, overrideHeight);
    }

    @Override
    public com.bumptech.glide.f.a_2 b(com.bumptech.glide.f.a_2 options) {
        return apply(options);
    }

    @Override
    public com.bumptech.glide.f.a_2 b(boolean onlyRetrieveFromCache) {
        return onlyRetrieveFromCache(onlyRetrieveFromCache);
    }

    /**
     * requestListener goes to super.a and addRequestListener goes to super.b, so the two overrides
     * stay on separate superclass paths.
     */
    @Override
    public k b(com.bumptech.glide.f.g requestListener) {
        return addRequestListener(requestListener);
    }

    @Override
    public com.bumptech.glide.f.a_2 c() {
        return cloneBuilder();
    }

    @Override
    public Object clone() {
        return cloneBuilder();
    }

    /**
     * Here f, g and h map to fitCenter, centerInside and circleCrop. In CustomRequestOptions, f is
     * centerCrop and i is circleCrop, so keep each class's own pairing.
     */
    @Override
    public com.bumptech.glide.f.a_2 f() {
        return fitCenter();
    }

    @Override
    public com.bumptech.glide.f.a_2 g() {
        return centerInside();
    }

    @Override
    public com.bumptech.glide.f.a_2 h() {
        return circleCrop();
    }

    /**
     * 以下复用父类的方法, 并将方法的返回值转换为本类
     */

    public YKRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier)
    {
        // Every named method below casts whatever the superclass call returns. If that result is
        // not a YKRequestBuilder, the cast throws ClassCastException.
        return (YKRequestBuilder)super.a(sizeMultiplier);
    }

    public YKRequestBuilder<TranscodeType> skipMemoryCache(boolean skip)
    {
        return (YKRequestBuilder)super.a(skip);
    }

    public YKRequestBuilder<TranscodeType> diskCacheStrategy(j strategy)
    {
        return (YKRequestBuilder)super.a(strategy);
    }

    public YKRequestBuilder<TranscodeType> priority(i priority)
    {
        return (YKRequestBuilder)super.a(priority);
    }

    public YKRequestBuilder<TranscodeType> placeholder(int replaceIndex)
    {
        return (YKRequestBuilder)super.a(replaceIndex);
    }

    public YKRequestBuilder<TranscodeType> errorResId(int errorId)
    {
        return (YKRequestBuilder)super.b(errorId);
    }

    public YKRequestBuilder<TranscodeType> onlyRetrieveFromCache(boolean onlyRetrieveFromCache)
    {
        return (YKRequestBuilder)super.b(onlyRetrieveFromCache);
    }

    public YKRequestBuilder<TranscodeType> overrideSize(int overrideWidth, int overrideHeight)
    {
        return (YKRequestBuilder)super.b(overrideWidth, overrideHeight);
    }

    public YKRequestBuilder<TranscodeType> encodedFormat(g format)
    {
        return (YKRequestBuilder)super.a(format);
    }

    public <T> YKRequestBuilder<TranscodeType> setOption(com.bumptech.glide.load.i<T> option, T value)
    {
        return (YKRequestBuilder)super.a(option, value);
    }

    public YKRequestBuilder<TranscodeType> decodedType(Class<?> resourceClass)
    {
        return (YKRequestBuilder)super.a(resourceClass);
    }

    public YKRequestBuilder<TranscodeType> downsampleStrategy(com.bumptech.glide.load.d.a.j strategy)
    {
        return (YKRequestBuilder)super.a(strategy);
    }

    public YKRequestBuilder<TranscodeType> fitCenter()
    {
        return (YKRequestBuilder)super.f();
    }

    public YKRequestBuilder<TranscodeType> centerInside()
    {
        return (YKRequestBuilder)super.g();
    }


    public YKRequestBuilder<TranscodeType> circleCrop()
    {
        return (YKRequestBuilder)super.h();
    }

    public YKRequestBuilder<TranscodeType> transformation(m<Bitmap> transformation)
    {
        return (YKRequestBuilder)super.a(transformation);
    }

    @SuppressWarnings("unchecked")
    public YKRequestBuilder<TranscodeType> transformations(m<Bitmap>... transformations)
    {
        return (YKRequestBuilder)super.a(transformations);
    }

    public YKRequestBuilder<TranscodeType> apply(com.bumptech.glide.f.a_2<?> options)
    {
        return (YKRequestBuilder)super.a(options);
    }

    public YKRequestBuilder<TranscodeType> requestListener(com.bumptech.glide.f.g<TranscodeType> requestListener)
    {
        return (YKRequestBuilder)super.a(requestListener);
    }

    public YKRequestBuilder<TranscodeType> addRequestListener(com.bumptech.glide.f.g<TranscodeType> requestListener)
    {
        return (YKRequestBuilder)super.b(requestListener);
    }


    public YKRequestBuilder<TranscodeType> load(Object model)
    {
        return (YKRequestBuilder)super.a(model);
    }

    public YKRequestBuilder<TranscodeType> load(String model)
    {
        return (YKRequestBuilder)super.a(model);
    }

    /**
     * The cast to the parameterized type only confirms that the object is a YKRequestBuilder. It
     * does not check its type argument.
     */
    public YKRequestBuilder<TranscodeType> cloneBuilder() {
        return (YKRequestBuilder<TranscodeType>) super.a();
    }
}
