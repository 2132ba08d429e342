package com.leo.privacyshare.basedetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.leo.privacyshare.R;
import com.leo.privacyshare.ShadowGifViewUtils;
import com.leo.privacyshare.TestServer;
import com.leo.privacyshare.base.Bases;
import com.leo.privacyshare.base.MyBaseBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The base detail jobs, run against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGifViewUtils.class)
public class BaseDetailJobsTest {

    /** Opens the detail screen with the intent CreateBaseCallback and the lists build: the base under "baseInfo". */
    static BaseDetailActivity open(MyBaseBean base) {
        Intent intent = new Intent().putExtra("baseInfo", base);
        return Robolectric.buildActivity(BaseDetailActivity.class, intent).setup().get();
    }

    @Test
    public void detailScreenShowsTheBaseAndItsTabs() throws Exception {
        TestServer.signUp();
        MyBaseBean base = Bases.create("Trips", true, true);
        Bases.upload(base.getId());
        BaseDetailActivity detail = open(base);
        TextView stats = (TextView) detail.findViewById(R.id.share_counter_view);
        TestServer.await(() -> stats.getText().toString().contains(base.getSpaceCode()));
        assertEquals("Trips", ((TextView) detail.findViewById(R.id.title_textview)).getText().toString());
        assertEquals("about Trips", ((TextView) detail.findViewById(R.id.description_textview)).getText().toString());
    }
}
