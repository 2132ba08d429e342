/*
 * Groups the two callback interfaces that EcoGallery adapts to. The private constructor prevents
 * instances, so the class only serves as their namespace.
 */
package com.leo.privacyshare.widget;

/**
 * Position-only selection and click callbacks of EcoGallery.
 */
public final class EcoGalleryAdapterView {
    private EcoGalleryAdapterView() {
    }

    public interface OnItemSelectedListener {
        void onGallerySelected(int position);
    }

    public interface OnItemClickListener {
        void onGalleryClick(int position);
    }
}
