/*
 * Form dialog for creating a base from a name, a description, a type choice and a member choice,
 * sent through BaseManager.createBase. Three flags track whether a non-blank name has been typed
 * and whether each choice has been picked. The create button is enabled whenever one flag becomes
 * true while the other two already are, and it is disabled whenever the name turns blank. Each
 * choice opens a ListPopup under its TextView, and the picked item sets openGroup or inviteAll.
 * CreateBaseCallback reads the package-private createButton and context fields to report the
 * result.
 */
package com.leo.privacyshare.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.leo.privacyshare.base.BaseManager;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.utils.DensityUtils;
import com.leo.privacyshare.utils.ToastUtils;
import com.leo.privacyshare.widget.ListPopup;

import java.util.ArrayList;
import java.util.List;

public class CreateBaseDialog extends BaseDialog implements View.OnClickListener {
    private static final String TAG = CreateBaseDialog.class.getSimpleName();

    /**
     * Nothing here resets these flags, so a choice once made stays counted for the life of the
     * dialog, while hasName follows the text.
     */
    private boolean hasName = false;
    private boolean hasOpenChoice = false;
    private boolean hasMemberChoice = false;

    private TextView typeText, memberText;
    private EditText nameInput, descInput;
    /**
     * Both stay false until a choice sets them; they are read only when create is tapped.
     */
    private boolean openGroup, inviteAll;
    private ListPopup listPopup;
    Button createButton;
    /**
     * The caller's context as given; CreateBaseCallback starts BaseDetailActivity and shows toasts
     * with it.
     */
    Context context;

    public CreateBaseDialog(Context context) {
        super(context, 2131231110);
        this.context = context;

        View view = LayoutInflater.from(this.context).inflate(2130903130, null);

        view.findViewById(2131493330).setOnClickListener(this);
        nameInput = (EditText) view.findViewById(2131493033);

        typeText = (TextView) view.findViewById(2131493331);
        typeText.setOnClickListener(this);
        memberText = (TextView) view.findViewById(2131493332);
        memberText.setOnClickListener(this);
        descInput = (EditText) view.findViewById(2131493043);

        createButton = (Button) view.findViewById(2131493333);
        createButton.setOnClickListener(this);

        this.setContentView(view);
        getWindow().setContentView(view);
        setCanceledOnTouchOutside(true);

        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only spaces are removed before the emptiness test, so three spaces count as
                // blank and disable create, while a tab or newline counts as a name.
                if (TextUtils.isEmpty(s.toString().replace(" ", ""))) {
                    hasName = false;
                    createButton.setEnabled(false);
                } else {
                    hasName = true;
                    // Typing a name enables create only if both choices were already made;
                    // otherwise the later choice handler enables it.
                    if (hasOpenChoice && hasMemberChoice) {
                        createButton.setEnabled(true);
                    }
                }
            }
        });

        this.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Key code 4 is KEYCODE_BACK; consuming it means back never closes this dialog,
                // leaving the view wired to dismiss and outside touches.
                return keyCode == 4;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case 2131493330:
                dismiss();
                break;

            case 2131493333:
                // Disabled before sending so repeated taps cannot start a second request;
                // CreateBaseCallback re-enables it only on failure.
                createButton.setEnabled(false);
                SdkWrapper.onEvent("newbase_create");
                // The name is sent as typed, with any surrounding spaces, and the description may
                // be empty.
                String baseName = nameInput.getText().toString();
                String baseDesc = descInput.getText().toString();
                if (!TextUtils.isEmpty(baseDesc)) {
                    SdkWrapper.onEvent("newbase_des");
                }

                // The callback captures openGroup as it is now, for its success event label.
                BaseManager.getInstance().createBase(baseName, baseDesc, inviteAll, openGroup, new CreateBaseCallback(this, openGroup));
                break;

            case 2131493331:
                // List positions 0 and 1 map to cases 0 and 1 in the handler below, so this order
                // must match.
                List<String> typeChoices = new ArrayList<>();
                typeChoices.add(context.getString(2131099960));
                typeChoices.add(context.getString(2131099975));
                showChoices(typeText, typeChoices, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // Position 0 sets openGroup true and position 1 sets it false; either one
                        // marks the type choice as made and recolours the label.
                        switch (position) {
                            case 0:
                                SdkWrapper.onEvent("newbase_open");
                                hasOpenChoice = true;
                                openGroup = true;
                                if (hasName && hasMemberChoice) {
                                    createButton.setEnabled(true);
                                }
                                typeText.setText(context.getString(2131099960));
                                typeText.setTextColor(getContext().getResources().getColor(2131361825));
                                // listPopup is read when the item is tapped, and each showChoices
                                // call replaces it, so this dismisses the popup shown most
                                // recently.
                                listPopup.dismiss();

                                break;

                            case 1:
                                SdkWrapper.onEvent("newbase_private");
                                hasOpenChoice = true;
                                openGroup = false;
                                if (hasName && hasMemberChoice) {
                                    createButton.setEnabled(true);
                                }
                                typeText.setText(context.getString(2131099975));
                                typeText.setTextColor(getContext().getResources().getColor(2131361825));
                                listPopup.dismiss();
                                break;
                            default:
                                break;
                        }
                    }
                });
                // One icon shows while the list is open, and the dismiss listener restores the
                // other icon however the list closes.
                setDrawableRight(typeText, 2130838081);
                // Set after showChoices because that call creates the ListPopup this listener is
                // attached to.
                listPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        setDrawableRight(typeText, 2130837732);
                    }
                });
                break;

            case 2131493332:
                List<String> memberChoices = new ArrayList<>();
                memberChoices.add(context.getString(2131099967));
                memberChoices.add(context.getString(2131099968));
                showChoices(memberText, memberChoices, new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // Here position 0 sets inviteAll false and position 1 sets it true, the
                        // reverse of the type list's mapping to its flag.
                        switch (position) {
                            case 0:
                                SdkWrapper.onEvent("newbase_admin");
                                hasMemberChoice = true;
                                inviteAll = false;
                                if (hasName && hasOpenChoice) {
                                    createButton.setEnabled(true);
                                }
                                memberText.setText(context.getString(2131099967));
                                memberText.setTextColor(getContext().getResources().getColor(2131361825));
                                listPopup.dismiss();
                                break;

                            case 1:
                                SdkWrapper.onEvent("newbase_all");
                                hasMemberChoice = true;
                                inviteAll = true;
                                if (hasName && hasOpenChoice) {
                                    createButton.setEnabled(true);
                                }
                                memberText.setText(context.getString(2131099968));
                                memberText.setTextColor(getContext().getResources().getColor(2131361825));
                                listPopup.dismiss();
                                break;
                            default:
                                break;
                        }
                    }
                });
                setDrawableRight(memberText, 2130838081);
                listPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        setDrawableRight(memberText, 2130837732);
                    }
                });
                break;
        }
    }

    /**
     * Builds a new ListPopup on each call and stores it in listPopup, which the item handlers and
     * dismiss listeners rely on; the popup is shown at the width DensityUtils.dpToPx gives for
     * 160.
     */
    private void showChoices(View anchor, List<String> lists, AdapterView.OnItemClickListener clickListener) {
        listPopup = new ListPopup(anchor, lists);
        listPopup.setOnItemClickListener(clickListener);
        listPopup.showAtWidth(DensityUtils.dpToPx(context, 160.0F));
    }

    private void setDrawableRight(TextView textView, int drawable_id) {
        Drawable drawable = context.getResources().getDrawable(drawable_id);
        // setCompoundDrawables uses the drawable's existing bounds, so they are set to its
        // intrinsic size first; otherwise the icon could have empty bounds and not show.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());
        // Only the right slot is set; passing null clears any left, top or bottom drawable.
        textView.setCompoundDrawables(null, null, drawable, null);
    }

    public final void showKeyboard() {
        // nameInput is assigned in the constructor, so the toast branch runs only if the layout
        // lacked that view.
        if (nameInput != null) {
            nameInput.setFocusable(true);
            nameInput.setFocusableInTouchMode(true);
            nameInput.requestFocus();
            InputMethodManager inputManager = (InputMethodManager) nameInput
                    .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(nameInput, 0);
        } else {
            ToastUtils.showToast(2131099892);
        }
    }
}
