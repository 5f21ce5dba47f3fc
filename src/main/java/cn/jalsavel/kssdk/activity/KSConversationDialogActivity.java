package cn.jalsavel.kssdk.activity;

/** 聊天窗口 in a dialog; the manifest gives it a dialog theme. */
public class KSConversationDialogActivity extends KSConversationActivity {
}
