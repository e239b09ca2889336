/*
 * Holds one focus link built by MenuAdapter: a view, the view reached by moving down, and the view
 * reached by moving up.
 */
package com.priredex.ui.widgets;

import android.view.View;

class MenuFocusData {
    final MenuAdapter adapter;
    final View current;
    final View next;
    final View previos;

    public MenuFocusData(MenuAdapter adapter, View current, View next, View previos) {
        this.adapter = adapter;
        this.current = current;
        this.next = next;
        this.previos = previos;
    }
}
