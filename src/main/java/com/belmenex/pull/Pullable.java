/*
 * Reports whether a view can be pulled down or up right now.
 */
package com.belmenex.pull;

public interface Pullable {

	boolean canPullDown();

	boolean canPullUp();

}
