/*
 * Collects a four-field base code, moves focus forward as characters are typed and back on delete,
 * and looks the code up through BaseManager when the last field gets input. codeIndex (the field
 * in use) and code (the joined text) are shared by the key listener, the text watcher and the
 * request callbacks. A successful lookup opens BaseDetailActivity with a MyBaseBean built from the
 * response. A failure or error clears all fields, refocuses the first and shows a toast. An
 * outside tap closes the screen except while a lookup is running.
 */
package com.leo.privacyshare.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;
import com.leo.network.response.BaseDetailDataResponse;
import com.leo.privacyshare.R;
import com.leo.privacyshare.basedetail.BaseDetailActivity;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.NetworkUtil;
import com.leo.privacyshare.utils.ToastUtils;

public class InputBaseCodeActivity extends Activity implements View.OnClickListener {
    private static final String TAG = InputBaseCodeActivity.class.getSimpleName();

    /**
     * Fields in entry order; the field at codeIndex is the one meant to have focus.
     */
    private EditText[] codeFields;
    private Animation animation;
    private EditText secondCodeInput;
    private EditText fourthCodeInput;
    private EditText thirdCodeInput;
    private EditText firstCodeInput;
    /**
     * Ranges over 0 to 3, matching positions in codeFields; reaching 3 and receiving an insertion
     * triggers the lookup.
     */
    private int codeIndex = 0;
    private RelativeLayout loadingLayout;
    /**
     * Built by appending every field at submit time, so it must be empty before each submit. Each
     * failure and no-network path resets it.
     */
    private String code = "";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_input_code_layout);
        setFinishOnTouchOutside(true);
        firstCodeInput = (EditText) findViewById(R.id.et_input_code_first);
        secondCodeInput = (EditText) findViewById(R.id.et_input_code_second);
        thirdCodeInput = (EditText) findViewById(R.id.et_input_code_third);
        fourthCodeInput = (EditText) findViewById(R.id.et_input_code_fourth);
        loadingLayout = (RelativeLayout) findViewById(R.id.ll_input_progress);

        findViewById(R.id.ll_title_bar).setOnClickListener(this);

        AppLog.verbose(TAG, "new mCodeArrays");
        codeFields = new EditText[]{firstCodeInput, secondCodeInput, thirdCodeInput, fourthCodeInput};
        AppLog.verbose(TAG, "mCodeArrays.length :" + codeFields.length);
        // Must run after codeFields is assigned, because it iterates that array.
        bindListeners();

        animation = AnimationUtils.loadAnimation(this, R.anim.editbox_shake_animation);
        LinearInterpolator lir = new LinearInterpolator();
        animation.setInterpolator(lir);
    }

    private void bindListeners() {
        if (codeFields != null) {
            for (int i = 0; i < codeFields.length; i++) {
                // Every field shares one key listener and one watcher, so the handlers rely on
                // codeIndex and field contents rather than on which view fired.
                codeFields[i].setOnKeyListener(keyListener);
                codeFields[i].addTextChangedListener(textWatcher);
            }
        }
    }

    View.OnKeyListener keyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Acts only on the delete key's ACTION_UP, so it runs once per press. It clears the
            // last non-empty field among third, second and first, checked in that order, and sets
            // codeIndex to that field. For example, with "1","2","","" the second field is cleared
            // and codeIndex becomes 1. If all three are empty, codeIndex is unchanged and its
            // field regains focus.
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    AppLog.verbose(TAG, "KEYCODE_DEL");
                    if (TextUtils.isEmpty(thirdCodeInput.getText().toString())) {
                        if (TextUtils.isEmpty(secondCodeInput.getText().toString())) {
                            if (!TextUtils.isEmpty(firstCodeInput.getText().toString())) {
                                firstCodeInput.setText("");
                                code = "";
                                codeIndex = 0;
                            }
                        } else {
                            secondCodeInput.setText("");
                            codeIndex = 1;
                        }
                    } else {
                        thirdCodeInput.setText("");
                        codeIndex = 2;
                    }
                    codeFields[codeIndex].requestFocus();
                    AppLog.verbose(TAG, "mCount == " + codeIndex);
                }
            }
            // Returning false leaves the key event unconsumed, so the EditText still handles it
            // normally.
            return false;
        }
    };

    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // before == 0 means no existing characters were replaced, so this handles insertions
            // only. Clearing a filled field has before > 0 and is ignored.
            if (before == 0) {
                AppLog.verbose(TAG, "mCodeArrays.length :" + codeFields.length);
                AppLog.verbose(TAG, "mCount :" + codeIndex);
                // Below the last index, an insertion advances focus, but only when the first field
                // has text. Typing into fields 0, 1 and 2 moves codeIndex 0→1→2→3; the next
                // insertion, at index 3, submits.
                if (codeIndex < codeFields.length - 1) {
                    if (!TextUtils.isEmpty(firstCodeInput.getText().toString())) {
                        codeFields[++codeIndex].requestFocus();
                    }
                } else {
                    // Appends the fields in order: "A","B","C","D" gives "ABCD" when code starts
                    // empty.
                    for (int i = 0; i < codeFields.length; i++) {
                        code += codeFields[i].getText().toString();
                    }
                    // Reset before the request so the next round of typing starts from the first
                    // field.
                    codeIndex = 0;
                    loadingLayout.setVisibility(View.VISIBLE);
                    // Stops an outside tap from closing the screen during the lookup; each outcome
                    // below turns it back on.
                    setFinishOnTouchOutside(false);
                    if (NetworkUtil.isNetworkConnected()) {
                        BaseManager.getInstance().getBaseDetailByCode2(code, new XbaseSubscriber() {
                            @Override
                            public void onNext(final Object json) {
                                OkJson okJson = (OkJson) json;
                                super.onNext(okJson);
                                // response.info is wrapped in a MyBaseBean and passed as the
                                // Serializable extra "baseInfo". This screen then finishes, so
                                // going back skips it.
                                if (okJson.ok) {
                                    BaseDetailDataResponse response = (BaseDetailDataResponse) okJson.data;
                                    MyBaseBean base = new MyBaseBean(response.info);
                                    Intent intent = new Intent(InputBaseCodeActivity.this, BaseDetailActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("baseInfo", base);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    finish();
                                    SdkWrapper.onEvent("dis_code_enter");
                                } else {
                                    // Returns to a fresh entry state: fields empty, index and code
                                    // reset, focus on the first field, outside tap closes again.
                                    loadingLayout.setVisibility(View.GONE);
                                    firstCodeInput.setText("");
                                    secondCodeInput.setText("");
                                    thirdCodeInput.setText("");
                                    fourthCodeInput.setText("");
                                    codeIndex = 0;
                                    code = "";
                                    firstCodeInput.setFocusable(true);
                                    firstCodeInput.setFocusableInTouchMode(true);
                                    firstCodeInput.requestFocus();
                                    setFinishOnTouchOutside(true);
                                    ToastUtils.showToast(R.string.invalid_base_code);
                                    SdkWrapper.onEvent("dis_code_fail");
                                }
                            }

                            @Override
                            public void onError(final Throwable throwable) {
                                super.onError(throwable);
                                loadingLayout.setVisibility(View.GONE);
                                firstCodeInput.setText("");
                                secondCodeInput.setText("");
                                thirdCodeInput.setText("");
                                fourthCodeInput.setText("");
                                codeIndex = 0;
                                code = "";
                                firstCodeInput.setFocusable(true);
                                firstCodeInput.setFocusableInTouchMode(true);
                                firstCodeInput.requestFocus();
                                setFinishOnTouchOutside(true);
                                ToastUtils.showToast(R.string.invalid_base_code);
                                SdkWrapper.onEvent("dis_code_fail");
                            }
                        });
                    } else {
                        // Without a connection the loading state and code are reset and a toast is shown.
                        loadingLayout.setVisibility(View.GONE);
                        code = "";
                        // The fields keep their text on this path while codeIndex is already 0.
                        setFinishOnTouchOutside(true);
                        ToastUtils.showToast(R.string.network_error);
                    }
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, 2130968587);
    }

    @Override
    public void onClick(final View v) {
        // The title bar is the only view with this listener; tapping it closes the screen.
        switch (v.getId()) {
            case R.id.ll_title_bar:
                finish();
                break;
        }
    }
}
