/*
 * A compose bar that collects text and an optional attachment, builds a Message from them and
 * hands it to an OnActionCallbacks listener. init inflates and binds the layout, then registers
 * this view for the edit text's editor actions and text changes. The send routes (IME send key,
 * pressSendButton and the sendMessage variants) all reach onSendMesssageBtnClicked. That handler
 * checks there is something to send, calls onClickSend, and clears the text and attachment only
 * when the listener returns true. A text watcher swaps the sticker and send buttons, and the
 * attachment is carried across state save and restore in a Bundle.
 */
package com.elberen.walle.widgets;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elberen.walle.R;
import com.elberen.walle.data.factory.MessageFactory;
import com.elberen.walle.data.model.Attachment;
import com.elberen.walle.data.model.Message;
import com.elberen.walle.utils.MediaUtils;

import org.parceler.Parcels;

public class ResponseBar extends LinearLayoutCompat implements TextView.OnEditorActionListener,
        TextWatcher {

    public static final int REQUEST_ATTACH_EXISTING = 9385;

    private static final String TAG = ResponseBar.class.getSimpleName();

    /**
     * The super state and the attachment go under separate Bundle keys so that restore can pull
     * out each one.
     */
    private static final String STATE_SUPER = "superState";
    private static final String STATE_ATTACHMENT = "attachmentState";

    /**
     * Pending attachment; null means text only. When it is non-null, a send goes through even with
     * empty text.
     */
    private Attachment attachment = null;
    private boolean isAttachAllowed = true;

    @BindView(R.id.stickerBtn) protected TintableImageButton mStickerButton;
    @BindView(R.id.lpnSendBar_editText) protected EditText mEditText;
    @BindView(R.id.responseSendBtn) protected TintableImageButton mResponseSendButton;
    @BindView(R.id.cameraBtn) protected TintableImageButton mCameraButton;

    /**
     * Fallback callbacks that stay in place until setOnActionCallbacks or setListener replaces
     * them. Send only logs and returns true, so the bar still clears after a send. Camera and
     * stickers show a short toast.
     */
    private OnActionCallbacks DUMMY_CALLBACKS = new OnActionCallbacks() {

        @Override
        public boolean onClickSend(View view, @NonNull Message msg) {
            Log.e(TAG, "Dummy Callback. onClickSend");
            return true;
        }

        @Override
        public void onClickCamera(View view) {
            Toast.makeText(getContext(), "Camera ", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onClickStickers(View view) {
            Toast.makeText(getContext(), "Stickers", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * When true, camera clicks go to mOnMmsResponseCallback instead of mCallbacks.
     * disableCameraForMms sets it and enableCameraForTrumpit clears it.
     */
    private boolean mIsMms;

    private OnMmsResponseCallback mOnMmsResponseCallback;

    public interface OnActionCallbacks {
        void onClickStickers(View view);
        void onClickCamera(View view);
        /**
         * Return true once the message is accepted. Returning false keeps the text and attachment
         * in the bar and shows an error toast.
         */
        boolean onClickSend(View view, @NonNull Message msg);
    }

    private OnActionCallbacks mCallbacks = DUMMY_CALLBACKS;

    /**
     * One-shot flag that lets the next send pass even with empty text and no attachment. It is
     * reset after every send attempt.
     */
    private boolean mForceSend = false;

    public ResponseBar(Context context) {
        super(context);
        init(context);
    }

    public ResponseBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ResponseBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The listeners are added only after ButterKnife.bind, because mEditText stays null until
     * binding assigns it.
     */
    protected void init(Context context) {
        inflate(context, R.layout.response_bar, this);
        ButterKnife.bind(this);
        mEditText.setOnEditorActionListener(this);
        mEditText.addTextChangedListener(this);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only the send action is consumed; other actions, such as IME_ACTION_DONE, return false
        // so the default IME handling runs.
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            // performClick goes through the button's click listener, so this takes the same path
            // as a tap.
            mResponseSendButton.performClick();
            lowerKeyboard();
            handled = true;
        }
        return handled;
    }

    private void lowerKeyboard() {
        InputMethodManager imm = (InputMethodManager)
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    @OnClick(R.id.cameraBtn)
    protected void onClickCameraButton(View view) {

        // With mIsMms set, mCallbacks is not consulted and the keyboard is left as it is.
        if (mIsMms) {
            mOnMmsResponseCallback.onCameraButtonClick();
        } else {
            mCallbacks.onClickCamera(view);
            hideSoftKeyboard(getContext());
        }
    }

    @OnClick(R.id.stickerBtn)
    protected void onClickStickersButton(View view) {
        mCallbacks.onClickStickers(view);
    }

    public void setOnActionCallbacks(OnActionCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * Calls the send handler directly rather than through performClick. The lookup covers a field
     * that is still null, and nothing happens if the id cannot be found.
     */
    public void sendMessage() {
        if (mResponseSendButton == null) {
            mResponseSendButton = (TintableImageButton) ButterKnife.findById(this, R.id.responseSendBtn);
        }
        if (mResponseSendButton != null) {
            onSendMesssageBtnClicked(mResponseSendButton);
        }
    }

    public void sendMessageWithText(String text) {
        if (mEditText != null) mEditText.setText(text);
        sendMessage();
    }

    /**
     * A null string sends without changing the attachment. Any other string is first parsed as a
     * Uri and set as an image attachment.
     */
    public void sendMessage(String imageUri) {
        if (imageUri != null) {
            Uri uri = Uri.parse(imageUri);
            setImageAttachment(uri);
        }
        sendMessage();
    }

    public void setImageAttachment(Uri attachmentUri) {
        Log.d(TAG, "onActivityResult REQUEST_ATTACH_EXISTING");
        // The type is the literal "image", so setAttachment leaves the sticker button as it is.
        Attachment attachment = new Attachment("image", attachmentUri.toString());
        MediaUtils.getImageDimensions(getContext(), attachmentUri);
        setAttachment(attachment);
    }

    /**
     * Puts a message back into the bar for another try: its local URI becomes an image attachment
     * and its text returns to the field. The field is assigned directly, so the sticker-button
     * check in setAttachment does not run. setText still fires afterTextChanged, which updates the
     * buttons.
     */
    public void resetAttachment(Message message) {
        attachment = new Attachment("image", message.getLocalUri());
        mEditText.setText(message.getText());
    }

    public void setForceSend(boolean forceSend) {
        mForceSend = forceSend;
    }

    @OnClick(R.id.responseSendBtn)
    protected void onSendMesssageBtnClicked(View view) {
        Log.d(TAG, "onSendMessageBtnClicked");
        // The text is trimmed before the check, so a message of only spaces counts as empty; for
        // example, "  " with no attachment and mForceSend false is refused.
        if (getResponseBarText().length() <= 0
                && attachment == null
                && !mForceSend) {
            Log.w(TAG, "Message isn't ready yet");
        } else {
            Message msg = generateMessage();

            // setOnActionCallbacks or setListener can set this to null. In that case the message
            // is built but handed to nobody, and the bar keeps its content.
            if (mCallbacks != null) {
                if (mCallbacks.onClickSend(view, msg)) {
                    // Clearing the text fires afterTextChanged, which hides the send button and
                    // shows the sticker button again when attachments are allowed.
                    mEditText.setText("");
                    setAttachment(null);
                } else {
                    Log.w(TAG, "Associated message hasn't been sent yet");
                    Toast.makeText(getContext(), R.string.err_associated_message_unsent, Toast.LENGTH_SHORT).show();
                }
            }
        }
        // The flag is reset on every path, refused or sent, so a force request applies to one
        // attempt only.
        mForceSend = false;
    }

    public void showSoftKeyboard(Context context) {
        mEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideSoftKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    /**
     * Trimmed text, used for the emptiness checks in onSendMesssageBtnClicked and hasMessage.
     */
    private String getResponseBarText() {
        return mEditText.getText().toString().trim();
    }

    /**
     * Same readiness test as the send handler, but without mForceSend.
     */
    public boolean hasMessage() {
        String msg = getResponseBarText();
        return msg.length() > 0 || attachment != null;
    }

    /**
     * From now on camera clicks go to mmsResponseCallback; the camera button's visibility and
     * enabled state are not changed here.
     */
    public void disableCameraForMms(OnMmsResponseCallback mmsResponseCallback) {
        Log.v(TAG, "disableCameraForMms");

        mOnMmsResponseCallback = mmsResponseCallback;
        mIsMms = true;
    }

    public void enableCameraForTrumpit() {
        Log.v(TAG, "enableCameraForTrumpit");

        mIsMms = false;
    }

    public void setText(String text) {
        if (mEditText != null) mEditText.setText(text);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        Bundle bundle = new Bundle();
        bundle.putParcelable(STATE_SUPER, superState);
        if (attachment != null) bundle.putParcelable(STATE_ATTACHMENT, Parcels.wrap(attachment));

        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A state not built by onSaveInstanceState here is passed to the parent unchanged.
        if (state instanceof Bundle) {
            Bundle savedStateWrapper = (Bundle) state;

            if (savedStateWrapper.containsKey(STATE_ATTACHMENT)) {
                // Parceler unwraps the Parcelable back into an Attachment. Going through
                // setAttachment also reapplies the sticker-button rule.
                setAttachment(
                        (Attachment) Parcels.unwrap(
                                savedStateWrapper.getParcelable(STATE_ATTACHMENT)
                        )
                );
            }

            // The parent gets back its own state rather than the Bundle that wraps it.
            super.onRestoreInstanceState(savedStateWrapper.getParcelable(STATE_SUPER));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    private Attachment getAttachment() {
        return attachment;
    }

    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
        // Only non-image attachments hide the sticker button. Null and image attachments leave its
        // visibility unchanged, so clearing the attachment after a send does not show it again
        // here.
        if (attachment != null && !"image".equals(attachment.getType())) {
            mStickerButton.setVisibility(INVISIBLE);
        }
        Log.v(TAG, "set Attachment");
    }

    public String getText() {
        return mEditText.getText().toString().trim();
    }

    public void setListener(OnActionCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    @NonNull
    public Message generateMessage() {

        Message msg;

        // Picks the MessageFactory overload by whether an attachment is pending; the text is
        // trimmed either way.
        if (attachment != null) {
            msg = MessageFactory.generateMessage(getContext(), "-1", getText(), attachment);
        } else {
            msg = MessageFactory.generateMessage(getContext(), "-1", getText());
        }
        return msg;
    }

    public void pressSendButton() {
        if (mResponseSendButton != null) {
            mResponseSendButton.performClick();
        }
    }

    public boolean isAttachAllowed() {
        return isAttachAllowed;
    }

    /**
     * Passing false hides the sticker and camera buttons and forces the send button visible.
     * Passing true changes only the flag, so buttons hidden earlier stay hidden.
     */
    public void setAttachAllowed(boolean attachAllowed) {
        isAttachAllowed = attachAllowed;
        if (!attachAllowed) {
            mStickerButton.setVisibility(INVISIBLE);
            mCameraButton.setVisibility(GONE);
            mResponseSendButton.setVisibility(VISIBLE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // When attachments are disallowed, the buttons keep the layout set by
        // setAttachAllowed(false). Otherwise typing shows send and hides stickers, and an empty
        // field does the reverse; for example, deleting the last character hides send.
        if (isAttachAllowed()) {
            if (s.length() > 0) {
                mStickerButton.setVisibility(View.INVISIBLE);
                mResponseSendButton.setVisibility(View.VISIBLE);
            } else {
                mStickerButton.setVisibility(View.VISIBLE);
                mResponseSendButton.setVisibility(View.GONE);
            }
        }
    }

    public static interface OnMmsResponseCallback {
        void onCameraButtonClick();
    }
}
