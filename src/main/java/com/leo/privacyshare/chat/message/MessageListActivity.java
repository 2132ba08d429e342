/*
 * Hosts the message list: it sets its content layout and looks up the MessageFragment inside it,
 * implementing the empty interface that MessageFragment requires of its activity.
 */
package com.leo.privacyshare.chat.message;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.leo.privacyshare.ui.activity.BaseFragmentActivity;

public class MessageListActivity extends BaseFragmentActivity implements MessageFragment.OnFragmentInteractionListener {

    private MessageFragment messageFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2130903091);
        FragmentManager fm = getSupportFragmentManager();
        messageFragment = (MessageFragment) fm.findFragmentById(2131493148);
    }
}
