/*
 * Compound LinearLayout that shows one username with cancel and add buttons, inflating its layout
 * and binding its views in every constructor through init. Its visibility follows its text:
 * setUsername with a name shows the widget, and with null it clears the text and hides it. Cancel
 * deletes the friend request whose id is held in the view tag, or just hides the widget when there
 * is no tag. Add posts the current username as a contact, then fetches the contact list, and
 * clears the widget once that list arrives on the main thread.
 */
package com.elberen.walle.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elberen.walle.R;
import com.elberen.walle.singletons.TrumpitRequestManager;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class UsernameSearchWidget extends LinearLayout {

    private static final String TAG = UsernameSearchWidget.class.getSimpleName();

    @BindView(R.id.username)
    TextView username;

    @BindView(R.id.cancel_button)
    ImageView cancelButton;

    public UsernameSearchWidget(Context context) {
        super(context);
        init(context);
    }

    public UsernameSearchWidget(Context context,
                                AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UsernameSearchWidget(Context context,
                                AttributeSet attrs,
                                int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public UsernameSearchWidget(Context context,
                                AttributeSet attrs,
                                int defStyleAttr,
                                int defStyleRes) {
        super(context,
                attrs,
                defStyleAttr,
                defStyleRes);
        init(context);
    }


    private void init(Context context) {
        inflate(context, R.layout.widget_username_search, this);
        // Binding has to follow inflate, because the bound views exist only once the layout is
        // attached to this.
        ButterKnife.bind(this);
    }

    @OnClick(R.id.cancel_button)
    public void onClickCancel(View view) {
        Object tag = getTag();
        if (tag != null) {
            // The tag has to be a Long, since any other type throws ClassCastException at this
            // cast.
            Long requestId = (Long) tag;
            // The delete runs on the io scheduler, and both success and error are only logged on
            // the main thread.
            TrumpitRequestManager.getInstance(view.getContext())
                    .userFriendRequestDelete(requestId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            success -> Log.d(TAG, "Request Deleted"),
                            error -> Log.d(TAG, "Error", error));
        } else {
            setUsername(null);
        }
    }

    @OnClick(R.id.add_button)
    public void onClickAdd(View addButton) {
        if (getUsername() != null) {
            // flatMap replaces the post result with a fresh contact-list request, and doOnNext
            // clears the widget only after that second call emits, so a failure in either call
            // leaves the username shown.
            TrumpitRequestManager.getInstance(addButton.getContext())
                    .userContactUsernamePost(getUsername())
                    .flatMap(
                            contact -> TrumpitRequestManager.getInstance(addButton.getContext())
                                    .userContactGet())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(contacts -> setUsername(null))
                    .subscribe(
                            user -> Log.d(TAG, "Added User"),
                            error -> Log.d(TAG, "Error", error));
        } else {
            Log.d(TAG, "No username to add");
        }
    }

    public void setUsername(String username) {
        if (username != null) {
            this.username.setText(username);
            setVisibility(VISIBLE);
        } else {
            this.username.setText(null);
            setVisibility(GONE);
        }
    }

    public String getUsername() {
        // Null text and empty text both give null, so onClickAdd treats an empty field as no
        // username.
        return username.getText() != null &&
                !username.getText().toString().isEmpty() ?
                this.username.getText().toString() : null;
    }
}
