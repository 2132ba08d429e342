/*
 * Wraps the platform Gallery so callers can register listeners that get only a position. Each
 * setter adapts an EcoGalleryAdapterView listener into the matching AdapterView listener and
 * installs it through the inherited setter, dropping the parent, view and id arguments. The three
 * constructors only pass through to Gallery.
 */
package com.leo.privacyshare.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

/**
 * Horizontally scrolling, centre-locking gallery that reports positions through
 * EcoGalleryAdapterView's callbacks.
 */
public class EcoGallery extends Gallery {
    public EcoGallery(Context context) {
        super(context);
    }

    public EcoGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EcoGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * This is an overload, not an override: the anonymous adapter goes to the inherited setter and
     * replaces any listener set before. A cleared selection reaches onNothingSelected, which does
     * nothing, so the wrapped listener hears only selections.
     */
    public void setOnItemSelectedListener(final EcoGalleryAdapterView.OnItemSelectedListener listener) {
        setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onGallerySelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Adapts the listener the same way as the selection setter: only the clicked position reaches
     * the wrapped listener.
     */
    public void setOnItemClickListener(final EcoGalleryAdapterView.OnItemClickListener listener) {
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onGalleryClick(position);
            }
        });
    }
}
