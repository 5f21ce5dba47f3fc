/*
 * A ClickableSpan that passes each click, with the URL and Context it was built with, to one
 * OnClickInterface; the span itself opens nothing.
 */
package cn.jalsavel.kssdk;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.view.View;

/** A link whose click goes to the given OnClickInterface instead of a browser. */
public class CustomUrlSpan extends ClickableSpan {

    private final Context mContext;
    private final String mUrl;
    private final OnClickInterface mOnClickInterface;

    public CustomUrlSpan(Context context, String url, OnClickInterface onClickInterface) {
        mContext = context;
        mUrl = url;
        mOnClickInterface = onClickInterface;
    }

    @Override
    public void onClick(View widget) {
        // The clicked view comes first, then the stored URL and context.
        mOnClickInterface.onClick(widget, mUrl, mContext);
    }

    /**
     * Implementers decide what a link click does, since the span calls this on every click.
     */
    public interface OnClickInterface {
        void onClick(View v, String url, Context mContext);
    }
}
