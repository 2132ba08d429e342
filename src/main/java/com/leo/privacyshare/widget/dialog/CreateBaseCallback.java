/*
 * Handles the result of BaseManager.createBase for CreateBaseDialog. On success it opens
 * BaseDetailActivity with the returned bean and a creation flag, records an event labelled by
 * group type, posts a Channel on RxBus and closes the dialog. On failure it re-enables the create
 * button, which the dialog disabled before sending, and records either the error message or the
 * info code.
 */
package com.leo.privacyshare.widget.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.leo.privacyshare.base.BaseManager;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.basedetail.BaseDetailActivity;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.rx.RxBus;
import com.leo.rx.model.Channel;

final class CreateBaseCallback implements BaseManager.CreateBaseCallback {
    final boolean openGroup;
    final CreateBaseDialog dialog;

    CreateBaseCallback(CreateBaseDialog dialog, boolean openGroup) {
        this.dialog = dialog;
        this.openGroup = openGroup;
    }

    @Override
    public void onResult(boolean ok, String info, MyBaseBean bean, Throwable throwable) {
        if (ok) {
            Intent intent = new Intent(dialog.context, BaseDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("baseInfo", bean);
            intent.putExtras(bundle);
            intent.putExtra("is_create", true);
            dialog.context.startActivity(intent);
            SdkWrapper.onEventWithLabel("newbase_suc", openGroup ? "open" : "secret");
            RxBus.getInstance().post(new Channel());
            dialog.dismiss();
        } else {
            if (throwable != null) {
                dialog.createButton.setEnabled(true);
                SdkWrapper.onEventWithLabel("newbase_create_fail", throwable.getMessage());
            } else {
                dialog.createButton.setEnabled(true);
                // This branch calls equals on info, so it expects a non-null info whenever
                // throwable is null; 401 gets its own toast, and any other value gets a general
                // one.
                if (info.equals("401")) {
                    Toast.makeText(dialog.context, 2131099734, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(dialog.context, 2131099814, Toast.LENGTH_SHORT).show();
                }
                SdkWrapper.onEventWithLabel("newbase_create_fail", info);
            }
        }
    }
}
