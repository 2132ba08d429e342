/*
 * Receives the position of an item the user has chosen.
 */
package com.leo.privacyshare.ui;

public interface PositionCallback {
    void onItemSelected(int position);
}
