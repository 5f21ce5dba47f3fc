package cn.jalsavel.kssdk;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

public class AutoLinKTextViewUtil {
    // 实例变量
    private static volatile AutoLinKTextViewUtil autoLinKTextViewUtil;
    // 私有构造方法
    private AutoLinKTextViewUtil() {}

    /**
     * 获取单例
     */
    public static AutoLinKTextViewUtil getInstance() {
        // Double-checked locking: the outer check skips the lock once the instance is built, and
        // the inner one stops two racing threads from each creating an instance.
        if (autoLinKTextViewUtil == null) {
            synchronized (AutoLinKTextViewUtil.class) {
                if (autoLinKTextViewUtil == null) {
                    autoLinKTextViewUtil = new AutoLinKTextViewUtil();
                }
            }
        }
        return autoLinKTextViewUtil;
    }

    /**
     * 拦截超链接
     */
    public void interceptHyperLink(TextView view){
        // 响应点击事件
        view.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence text = view.getText();
        // Plain String text carries no spans, so nothing is rewritten.
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable sp = (Spannable) view.getText();
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
            if (urls.length == 0)
                return;
            // The copy keeps every existing span; each http URLSpan is removed below and replaced.
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            for (URLSpan url : urls) {
                String urlStr = url.getURL();
                // http 链接替换为自定义的点击 span
                if (urlStr.indexOf("http://") == 0) {
                    style.removeSpan(url);
                    // Offsets come from sp because url was just removed from style, where
                    // getSpanStart would return -1.
                    style.setSpan(new CustomUrlSpan(view.getContext(), urlStr, new CustomUrlSpan.OnClickInterface() {
                        @Override
                        public void onClick(View v, String url, Context mContext) {
                            TextUtils.isEmpty(url);
                        }
                    }), sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
            view.setText(style);
        }
    }

}
