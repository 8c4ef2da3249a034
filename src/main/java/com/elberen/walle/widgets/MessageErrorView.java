/*
 * A RelativeLayout that inflates message_error_view into itself and asks whether a failed Message
 * should be retried. setMessage stores the message and shows the view only while one is set. The
 * yes button hands the stored message to the registered OnRetryMessageCallbacks. Both buttons then
 * clear the message, which hides the view, and with no listener set, yes just hides it.
 */
package com.elberen.walle.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elberen.walle.R;
import com.elberen.walle.data.model.Message;

public class MessageErrorView extends RelativeLayout {
    private static final String TAG = MessageErrorView.class.getSimpleName();

    private Message msg = null;
    private OnRetryMessageCallbacks listener = null;

    public MessageErrorView(Context context) {
        super(context);
        init(context);
    }

    public MessageErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MessageErrorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public MessageErrorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Every constructor runs this. Binding must follow inflation, because the button ids exist
     * only once the layout is inside this view.
     */
    private void init(Context context) {
        inflate(context, R.layout.message_error_view, this);
        ButterKnife.bind(this);
    }

    public void setMessage(Message msg) {
        this.msg = msg;
        // Null hides the view with GONE, so it takes no layout space; for example,
        // setMessage(null) after a button click removes it from the layout.
        setVisibility(msg != null ? RelativeLayout.VISIBLE : RelativeLayout.GONE);
    }

    @OnClick(R.id.btn_no)
    public void onClickNo(View v) {
        Log.d(TAG, "No");
        setMessage(null);
    }

    @OnClick(R.id.btn_yes)
    public void onClickYes(View v) {
        Log.d(TAG, "Yes");
        if (listener != null) {
            // The message is passed on before setMessage(null) clears it; in the reverse order the
            // listener would receive null.
            listener.onRetryMessage(msg);
        }
        setMessage(null);
    }

    public MessageErrorView.OnRetryMessageCallbacks getListener() {
        return listener;
    }

    public void setListener(MessageErrorView.OnRetryMessageCallbacks listener) {
        this.listener = listener;
    }

    public interface OnRetryMessageCallbacks {
        void onRetryMessage(Message msg);
    }

}
