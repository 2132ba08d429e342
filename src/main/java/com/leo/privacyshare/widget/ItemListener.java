/*
 * Callback contract for item taps and long presses, each identified by position.
 */
package com.leo.privacyshare.widget;

import android.view.View;

public interface ItemListener {
    void onItemClick(int position);

    void onItemLongClick(int position, View view);
}
