package com.obbelix.pellemex.http;

import okhttp3.OkHttpClient;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.model.GlideUrl;

import java.io.InputStream;

/**
 * @Description: 为 Glide 注册基于 OkHttp 的网络加载
 */
public final class YKAppGlideModule extends com.bumptech.glide.module.AppGlideModule {
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        //配置OkHttp
        OkHttpClient httpClient = new OkHttpClient.Builder().build();
        // The OkHttp-backed loader is registered for the GlideUrl model type with an InputStream result,
        // so those network loads go through httpClient.
        registry.replace(GlideUrl.class, InputStream.class, new com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader.Factory(httpClient));
        // The superclass call comes after the OkHttp registration.
        super.registerComponents(context, glide, registry);
    }
}
