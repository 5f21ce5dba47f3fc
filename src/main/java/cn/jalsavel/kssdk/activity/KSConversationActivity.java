/*
 * A conversation screen that sets its title in onCreate to the name of the company KSManager holds
 * as current at that moment; with none, the default title stays.
 */
package cn.jalsavel.kssdk.activity;

import android.app.Activity;
import android.os.Bundle;

import cn.jalsavel.KSData;
import cn.jalsavel.core.KSManager;

/** 聊天窗口: shows the current company's name as its title. */
public class KSConversationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KSData mKsData = KSManager.getInstance(this).getKsData();
        if (mKsData != null) {
            setTitle(mKsData.getCompName());
        }
    }
}
