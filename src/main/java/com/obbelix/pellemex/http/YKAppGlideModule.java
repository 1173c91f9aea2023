package com.obbelix.pellemex.http;

import a.v;

import android.content.Context;

import com.bumptech.glide.e_2;
import com.bumptech.glide.j;
import com.bumptech.glide.load.c.g;

import java.io.InputStream;

/**
 * @Description: 为 Glide 注册基于 OkHttp 的网络加载
 */
public final class YKAppGlideModule extends com.bumptech.glide.d.a_2 {
    @Override
    public void a(Context context, e_2 glide, j registry) {
        //配置OkHttp
        v httpClient = new v.a_2().a();
        // The OkHttp-backed loader is registered for the g model type with an InputStream result,
        // so those network loads go through httpClient.
        registry.b(g.class, InputStream.class, new com.bumptech.glide.integration.okhttp3.c.a_2(httpClient));
        // The superclass call comes after the OkHttp registration.
        super.a(context, glide, registry);
    }
}
