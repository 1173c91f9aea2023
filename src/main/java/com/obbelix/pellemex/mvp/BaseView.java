/*
 * Empty marker type that views extend so BasePresenter can hold them.
 */
package com.obbelix.pellemex.mvp;

public interface BaseView {

}
