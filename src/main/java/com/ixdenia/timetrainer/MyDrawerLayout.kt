/*
 * When isSwipeOpenEnabled is false and the start drawer is not visible, both touch hooks return
 * false, so DrawerLayout never sees the edge drag that would open it. Once the drawer is visible,
 * events reach the base class, so it can still be dragged or tapped closed.
 */
package com.ixdenia.timetrainer

import android.content.Context
import android.support.v4.widget.DrawerLayout
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent

/**
 * Drawer layout whose swipe-to-open gesture can be disabled.
 */
class MyDrawerLayout: DrawerLayout {
    /**
     * Defaults to true. It gates touch only, so opening the drawer from code still works.
     */
    var isSwipeOpenEnabled: Boolean = true
    constructor(ctx: Context): super(ctx)
    constructor(ctx: Context, atts: AttributeSet): super(ctx, atts)
    constructor(ctx: Context, atts: AttributeSet, style: Int): super(ctx, atts, style)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if(!isSwipeOpenEnabled) {
            if(!isDrawerVisible(Gravity.START)) {
                return false
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if(!isSwipeOpenEnabled) {
            if(!isDrawerVisible(Gravity.START)) {
                return false
            }
        }
        return super.onTouchEvent(ev)
    }
}
