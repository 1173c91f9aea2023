/*
 * Installs app-wide defaults for the SmartRefreshLayout library once, from a static initializer.
 * It sets the label text on the classic header and footer and registers three lambdas that the
 * library calls to configure each layout and to build its default header and footer. The settings
 * take effect only once this class has been initialized.
 */
package com.obbelix.pellemex.util;

import android.support.v7.app.AppCompatDelegate;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.obbelix.pellemex.R;

public class RefreshConfig {

    static {
        initRefreshDefaults();
    }

    private static void initRefreshDefaults() {
        // Turns on AppCompat's support for vector drawables loaded from resources; this switch
        // applies to the whole process.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // These are static fields, so the new strings apply to every ClassicsHeader and
        // ClassicsFooter in the process.
        ClassicsHeader.REFRESH_HEADER_PULLING = "下拉刷新";
        ClassicsHeader.REFRESH_HEADER_RELEASE = "松手刷新";
        ClassicsHeader.REFRESH_HEADER_REFRESHING = "正在刷新";
        ClassicsFooter.REFRESH_FOOTER_PULLING = "上拉加载";
        ClassicsFooter.REFRESH_FOOTER_RELEASE = "松手加载";
        ClassicsFooter.d_3 = "正在加载";
        //全局默认的 SmartRefreshLayout 配置
        SmartRefreshLayout.setDefaultRefreshInitializer((context, layout) -> {
            layout.b(R.color.transparent, R.color.refresh_theme_color);
            layout.c(false);
            layout.b(false);
            layout.h(true);
            layout.d(true);
            layout.g(true);
            layout.f(true);
            layout.j(false);
            layout.j(false);
            layout.e(true);
        });
        //全局设置默认头部
        SmartRefreshLayout.setDefaultRefreshHeaderCreator((context, layout) -> {
            // Each call builds a new header for the given context; the footer creator below
            // follows the same pattern with its own colors.
            ClassicsHeader h = new ClassicsHeader(context);
            h.b(false);
            h.d(R.drawable.ic_refresh_arrow);
            h.c(R.drawable.ic_refreshing);
            h.a(12.0F);
            h.c(12.0F);
            h.b(6.0F);
            h.d(12.0F);
            return h;
        });
        //全局设置默认尾部
        SmartRefreshLayout.setDefaultRefreshFooterCreator((context, layout) -> {
            ClassicsFooter f = new ClassicsFooter(context);
            f.f(R.color.transparent);
            f.g(R.color.refresh_theme_color);
            f.d(R.drawable.ic_refresh_arrow);
            f.c(R.drawable.ic_refreshing);
            f.c(12.0F);
            f.a(12.0F);
            f.b(6.0F);
            f.d(12.0F);
            return f;
        });
    }
}
