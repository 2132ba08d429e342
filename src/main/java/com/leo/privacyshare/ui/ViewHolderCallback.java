/*
 * Lets a caller fill a holder of type T for one position.
 */
package com.leo.privacyshare.ui;

import android.support.v7.widget.RecyclerView;

public interface ViewHolderCallback<T extends RecyclerView.ViewHolder> {
    void bind(T viewHolder, int position);
}
