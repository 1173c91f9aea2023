package com.scwang.smartrefresh.layout.listener;

/**
 * 基于中间内容的滚动的监听
 */
public interface ContentScrollListener {
}
