/*
 * Stand-in for the PullToRefresh library 2.1.1 (com.handmark.pulltorefresh.library), which no
 * Maven repository serves: the loading header's interface, with only the member the app calls.
 */
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {

    /** Shows the label (for example the time of the last refresh) under the header's text. */
    void setLastUpdatedLabel(CharSequence label);
}
