package com.leo.privacyshare.widget.dialog;

/**
 * Built with a null context and theme 0. Only subclasses or classes in this package can construct
 * it.
 */
public class EmptyDialog extends BaseDialog {

	public static final String TAG = EmptyDialog.class.getSimpleName();

	protected EmptyDialog() {
		super(null, 0);
	}
}
