/*
 * Hosts a camera child fragment and stacks an image editor, a video editor or a contact picker
 * over it in one container of the child fragment manager. onActivityCreated either reattaches a
 * restored editor, opens a preselected image, or posts a delayed camera start; camera callbacks
 * for a photo, a video or a gallery pick then push an editor under the editor back stack tag. An
 * editor result goes straight to the parent's OnCameraEvent, or through the contact picker when
 * the arguments ask for contacts. A back stack that empties on its own counts as a cancel and
 * brings the camera back. The arguments bundle doubles as mutable state, and onAttach must resolve
 * the parent callback before onActivityCreated uses it.
 */
package com.elberen.walle;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.elberen.walle.camera.WalleCameraFragment;
import com.elberen.walle.data.model.Attachment;
import com.elberen.walle.data.model.Sticker;
import com.elberen.walle.dialogs.LoadingDialogFragment;
import com.elberen.walle.events.PhotoSelectedEvent;
import com.elberen.walle.image_editor.ImageEditorFragment;
import com.elberen.walle.singletons.DiskManager;
import com.elberen.walle.utils.FragmentUtils;
import com.elberen.walle.utils.MediaUtils;
import com.elberen.walle.video.VideoEditorFragment;

import de.greenrobot.event.EventBus;

import hugo.weaving.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import me.iwf.photopicker.utils.PhotoPickerIntent;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class CameraHolderFragment extends ButterFragment implements
        WalleCameraFragment.OnFragmentInteractionListener, ImageEditorFragment.OnEditorAction, FragmentManager.OnBackStackChangedListener
{
    private static final String TAG = CameraHolderFragment.class.getSimpleName();

    /**
     * Keys into the arguments bundle, which is also written later: KEY_START_EDITOR_URI is present
     * only while a gallery image is being scaled, and KEY_SHOW_CONVERSATION_ICON can change at
     * runtime.
     */
    private static final String KEY_SHOW_CONVERSATION_ICON = "keyShowConversationIcon";
    private static final String KEY_PRESELECTED_IMAGE_URI = "keyPreselectedImageUri";
    private static final String KEY_NEEDS_CONTACTS = "keyNeedsContacts";
    private static final String KEY_CONVERSATION_ID = "conversationId";
    private static final String KEY_START_EDITOR_URI = "keyStartEditorUri";

    /**
     * Serves as both the fragment tag and the back stack name; image and video editors share it,
     * so a lookup by this tag finds whichever editor is shown.
     */
    private static final String TAG_EDITOR_BACKSTACK = "editor";
    private static final String TAG_CAMERA_FRAGMENT = "camera";
    private static final String SAVED_STATE_SELECTED_URI = "keySelectedUri";

    /**
     * Set in onAttach and used without a null check in onActivityCreated, startEditor and the
     * finish and cancel paths.
     */
    private OnCameraEvent mCameraEventCallback;

    /**
     * Holds the disk write started from the bitmap finish path; onStop unsubscribes and nulls it
     * and onStart creates a new one.
     */
    private CompositeSubscription compositeSubscription = new CompositeSubscription();

    /**
     * True from the moment an image contact picker is opened until the edited bitmap has been
     * written to disk; while true, a second bitmap finish opens nothing.
     */
    private boolean contactPickerWasStarted = false;
    private static final int REQUEST_ATTACH_EXISTING = 1066;
    private static final int REQUEST_ATTACH_EXISTING_INTERNAL = 1067;

    /**
     * Saved in onSaveInstanceState and restored in onActivityCreated, so the scaled gallery image
     * survives recreation.
     */
    private Uri imageSelectedUri = null;

    /**
     * Raised just before a programmatic pop so that onBackStackChanged does not read the change as
     * a cancel.
     */
    private boolean clearingBackstack = false;
    /**
     * One shared instance, so removeCallbacks in startOrResetCamera can drop a start that is still
     * pending.
     */
    private Runnable startCameraRunnable = new StartCameraRunnable();
    /**
     * Fallback for the camera preference; with nothing stored the front camera is used.
     */
    private String mDefaultCamera = "ffc";
    /**
     * True while an editor is displayed,
     * false once the camera is shown.
     */
    private boolean isDisplayImage = false;
    /**
     * Milliseconds, as passed to Handler.postDelayed.
     */
    private static final int TIME_DELAY_CAMERA_RESTART = 50;
    private static final int TIME_DELAY_CAMERA_RESTART_EXTRA = 3000;
    /**
     * Normally 50 ms; setHigherCameraRestartDelay raises it to 3000 for a single start, and
     * StartCameraRunnable lowers it again after it runs.
     */
    private int mTimeDelayCameraRestart = TIME_DELAY_CAMERA_RESTART;
    private final Handler handler = new Handler();

    public static CameraHolderFragment newInstance(boolean showConversationIcon, String preselectedImageUri,
                                                   boolean launchGallery, boolean needsContacts,
                                                   @Nullable String conversationId)
    {
        CameraHolderFragment f = new CameraHolderFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_SHOW_CONVERSATION_ICON, showConversationIcon);
        args.putString(KEY_PRESELECTED_IMAGE_URI, preselectedImageUri);
        args.putBoolean("launchGallery", launchGallery);
        args.putBoolean(KEY_NEEDS_CONTACTS, needsContacts);
        // Stored only when non-null; startEditor reads it back with a null default, so an absent
        // id reaches the editor as null.
        if (conversationId != null) {
            args.putString(KEY_CONVERSATION_ID, conversationId);
        }
        f.setArguments(args);
        return f;
    }

    @Override
    @DebugLog
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // savedInstanceState is non-null only on recreation, so a fresh fragment starts with no
        // selected image.
        if (savedInstanceState != null) {
            // restore the selected image uri
            String strUri = savedInstanceState.getString(SAVED_STATE_SELECTED_URI, null);
            if (strUri != null) {
                imageSelectedUri = Uri.parse(strUri);
            }
        }
        // Registered before any editor transaction, so every later push and pop reaches
        // onBackStackChanged.
        getChildFragmentManager().addOnBackStackChangedListener(this);
        // A preselected image skips the camera. An editor restored on recreation is kept and wired
        // back, unless a contact picker, whose listener is lost, lay over it.
        Fragment editor = savedInstanceState != null
                ? getChildFragmentManager().findFragmentByTag(TAG_EDITOR_BACKSTACK) : null;
        if (editor != null
                && getChildFragmentManager().findFragmentByTag("it.trump.FRAG_TAG.CONTACT_PICKER") == null) {
            if (editor instanceof ImageEditorFragment) {
                ((ImageEditorFragment) editor).setOnEditorActionCallback(this);
            }
            isDisplayImage = true;
            // The parent hears about the restored editor just as it would about a newly opened
            // one.
            mCameraEventCallback.onEditorDisplayed();
        } else if (getPreselectedImageUri() != null) {
            startEditor(getPreselectedImageUri());
        } else {
            // The camera is not created here but posted with the current restart delay.
            startOrResetCamera();
        }
    }

    @Override
    @DebugLog
    public void cameraPicSuccess(Bitmap bitmap, Map<Long, Sticker> stickers) {
        Log.v(TAG, "(52q22p) cameraPicSuccess");
        // A camera photo opens the editor from the bitmap; the stickers are previewed only if the
        // map is non-empty.
        startEditor(bitmap, null, stickers);
    }

    @Override
    public synchronized void onEditorFinished(Attachment attachment) {
        // Synchronized with the bitmap overload, which calls into this method.
        if (getArguments().getBoolean(KEY_NEEDS_CONTACTS, false)) {
            startContactPicker(attachment);
        } else {
            FragmentManager fm = getChildFragmentManager();
            Fragment editorFrag = fm.findFragmentByTag(TAG_EDITOR_BACKSTACK);
            if (editorFrag != null) {
                // The editor's back stack entry is popped and the fragment is also removed
                // explicitly before the parent receives the attachment.
                fm.popBackStack();
                fm.beginTransaction().remove(editorFrag).commit();
            }

            mCameraEventCallback.onEditorFinished(attachment);
        }
    }

    @Override
    public synchronized void onEditorFinished(Bitmap bitmap) {
        // With contacts required, the picker opens at once with a null attachment, which
        // startContactPicker treats as an image. The bitmap is then written on a new thread, and
        // once the uri arrives this class calls itself again with a real attachment. The picker
        // already exists by then, so it only receives the attachment, and the flag drops back to
        // false.
        if (getArguments().getBoolean(KEY_NEEDS_CONTACTS, false)){
            if (!contactPickerWasStarted) {
                Attachment attachment = null;
                onEditorFinished(attachment);
                compositeSubscription.add(DiskManager.getInstance(getActivity())
                        .writeImageFile(bitmap)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(uri -> {
                            Log.d(TAG, "Image save finished");
                            onEditorFinished(new Attachment("image", uri));
                            contactPickerWasStarted = false;
                        }, throwable -> Log.e(TAG, throwable.getLocalizedMessage(), throwable)));
            }
        } else {
            // Without contacts, the parent takes the bitmap and the editor is popped 10 ms later.
            mCameraEventCallback.onEditorFinished(bitmap);
            clearBackstack();
        }
    }

    @Override
    public void onVideoRecorded(Uri uri){
        startVideoEditor(uri);
    }

    /**
     * Schedules the backstack to be popped shortly.
     */
    private void clearBackstack() {
        // Posting the pop lets the current callback return first; the flag set inside keeps
        // onBackStackChanged from calling onEditCancelled for this pop.
        handler.postDelayed(() -> {
                    clearingBackstack = true;
                    try
                    {
                        getChildFragmentManager().popBackStack();
                    }
                    catch (IllegalStateException e) {
                        Log.e(TAG, "cannot pop backstack after 'onSaveInstanceState");
                    }
                }
                , 10);
    }

    @Override
    public void onEditCancelled() {
        Log.v(TAG, "onEditCancelled");

        // The parent is told first; only then is the camera restarted or created.
        mCameraEventCallback.onEditorCancelled();
        // Cancelling restarts the existing camera's preview and clears its recorded-video state.
        // A page that opened on a preselected image has no camera yet, so one starts.
        Fragment f = getChildFragmentManager().findFragmentByTag(TAG_CAMERA_FRAGMENT);
        // An existing camera keeps its fragment and only restarts its preview and forgets any
        // recorded video.
        if (f != null) {
            WalleCameraFragment fragment = (WalleCameraFragment) f;
            fragment.startCameraSource();
            fragment.setHasRecordedVideo(false);
        } else {
            startOrResetCamera();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Looked up only when not already set, so a callback from an earlier attach is reused.
        if (mCameraEventCallback == null) {
            mCameraEventCallback = FragmentUtils.getParent(this, OnCameraEvent.class);
        }
    }

    @Override
    @DebugLog
    public void onResume() {
        super.onResume();
        // The key is present only while a gallery image is still being scaled, so resuming in that
        // window shows a non-cancelable loading dialog tagged "dialog", which startEditor later
        // dismisses.
        if (getArguments().containsKey(KEY_START_EDITOR_URI)) {
            LoadingDialogFragment ldf = LoadingDialogFragment.newInstance(getString(R.string.loading));
            ldf.setCancelable(false);
            ldf.show(getChildFragmentManager(), "dialog");
        }
    }

    @Override
    @DebugLog
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult");
        // Logs each returned extra with its value and class name; a null value is logged with an
        // empty class name.
        if (data != null && data.getExtras() != null) {
            for (String key : data.getExtras().keySet()) {
                Object o = data.getExtras().get(key);
                String simpleName = "";
                if (o != null) {
                    simpleName = o.getClass().getSimpleName();
                }
                Log.d(TAG, key + ":\t" + data.getExtras().get(key) + "\t" + simpleName);
            }
        }
        // attach existing from gallery
        if (requestCode == REQUEST_ATTACH_EXISTING) {
            // -1 is Activity.RESULT_OK; a cancelled pick does nothing.
            if (resultCode == -1) {
                Log.d(TAG, "Returned from PhotoPicker: " + imageSelectedUri);
                if (isEditingEnabled()) {
                    // The scaled copy's uri is kept in imageSelectedUri so it is saved with the
                    // instance state.
                    imageSelectedUri = MediaUtils.scalePicToScreen(getActivity(), data.getData());
                    startEditor(imageSelectedUri);
                } else {
                    // Without editing, the picked uri goes out as a PhotoSelectedEvent 100 ms
                    // later.
                    postEventDelayed(new Attachment("image", data.getData().toString()));
                }
            }
        } else if (requestCode == REQUEST_ATTACH_EXISTING_INTERNAL) {
            if (resultCode == -1) {
                Log.d(TAG, "Returned from PhotoPicker");
                if (data != null) {
                    // The picker allows one photo, so only the first path is used.
                    ArrayList<String> photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
                    // Marks scaling in progress so that onResume shows the loading dialog until
                    // the subscriber removes the key.
                    getArguments().putString(KEY_START_EDITOR_URI, photos.get(0));
                    // defer postpones the scaling until subscription, so it runs on the new
                    // thread; Observable.just alone would evaluate its argument at once on the
                    // calling thread.
                    Observable.defer(() ->
                            Observable.just(MediaUtils.scalePicToScreen(getActivity(), Uri.fromFile(new File(photos.get(0))))))
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(uri -> {
                                getArguments().remove(KEY_START_EDITOR_URI);
                                startEditor(uri);
                            });
                }
            }
        }

    }

    @DebugLog
    public void postEventDelayed(Attachment attachment) {
        // The Handler is built on the calling thread's looper, and the event is posted on EventBus
        // after 100 ms.
        new Handler().postDelayed(() -> EventBus.getDefault().post(new PhotoSelectedEvent(attachment)), 100);
    }

    public void setHigherCameraRestartDelay() {
        Log.v(TAG, "setHigherCameraRestartDelay");
        // Affects only the next camera start, which waits 3000 ms instead of 50; the runnable
        // resets the delay afterwards.
        mTimeDelayCameraRestart = TIME_DELAY_CAMERA_RESTART_EXTRA;
    }

    @DebugLog
    private void startOrResetCamera() {
        // Cancelling the pending start first folds quick repeated calls into one: two camera
        // switches within 50 ms replace the camera fragment once.
        handler.removeCallbacks(startCameraRunnable);
        handler.postDelayed(startCameraRunnable, mTimeDelayCameraRestart);
        Log.v(TAG, "mTimeDelayCameraRestart: " + mTimeDelayCameraRestart);
    }

    @Nullable
    @Override
    @DebugLog
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_camera_holder, container, false);
        setUnbinder(ButterKnife.bind(this, root));
        return root;
    }

    @Override
    @DebugLog
    public void switchCamera(boolean isFrontFacing) {
        Log.d(TAG, "switchCamera: " + isFrontFacing);
        // Toggles the stored preference, and startOrResetCamera reads it back when the camera is
        // rebuilt; isFrontFacing is only logged. With nothing stored, the default "ffc" is read,
        // "rfc" is written and the next camera is not front-facing. Any other stored value is left
        // unchanged.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String lastUsedCamera = prefs.getString("lastUsedCamera", mDefaultCamera);
        if (lastUsedCamera.equals("ffc")) {
            prefs.edit().putString("lastUsedCamera", "rfc").apply();
        } else if (lastUsedCamera.equals("rfc")) {
            prefs.edit().putString("lastUsedCamera", "ffc").apply();
        }
        startOrResetCamera();
    }

    private boolean isEditingEnabled() {
        return true;
    }

    @Override
    public void startGalleryChooser() {
        // One photo, no camera tile, GIFs allowed and no preview; the result arrives under the
        // internal request code.
        PhotoPickerIntent intent = new PhotoPickerIntent(getActivity());
        intent.setPhotoCount(1);
        intent.setShowCamera(false);
        intent.setShowGif(true);
        intent.setPreviewEnabled(false);
        startActivityForResult(intent, REQUEST_ATTACH_EXISTING_INTERNAL);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the selected uri is saved; onActivityCreated parses it back.
        if (imageSelectedUri != null) {
            outState.putString(SAVED_STATE_SELECTED_URI, imageSelectedUri.toString());
        }
    }

    private void startEditor(@NonNull Uri imageUri) {
        startEditor(null, imageUri, null);
    }

    @DebugLog
    private void startEditor(@Nullable Bitmap bitmap, @Nullable Uri imageUri,
                             @Nullable Map<Long, Sticker> stickers) {
        // At least one source is required; if both are given, the bitmap is used.
        if (bitmap == null && imageUri == null) {
            throw new IllegalArgumentException("We need something to edit");
        }

        // Dismisses the loading dialog that onResume may have shown.
        DialogFragment df = (DialogFragment) getChildFragmentManager().findFragmentByTag("dialog");
        if (df != null) {
            df.dismiss();
        }
        mCameraEventCallback.onEditorDisplayed();
        ImageEditorFragment imageEditorFragment;
        if (bitmap != null) {
            // bitmap is only from camera
            imageEditorFragment = ImageEditorFragment.newInstance();
            imageEditorFragment.setBitmap(bitmap);
        } else {
            // Built from the uri string and the conversation id, which may be null.
            imageEditorFragment = ImageEditorFragment.newInstance(imageUri.toString(),
                    getArguments().getString(KEY_CONVERSATION_ID, null));
        }

        // A page opened on a preselected image starts the editor with its stickers shown.
        if (getPreselectedImageUri() != null) {
            imageEditorFragment.setStickersOnLaunch(true);
        }

        if (stickers != null && stickers.size() > 0) {
            imageEditorFragment.previewStickers = stickers;
        }
        imageEditorFragment.setOnEditorActionCallback(this);

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        // add rather than replace leaves the camera underneath; the back stack entry lets Back
        // return to it, and an emptied stack triggers onEditCancelled through onBackStackChanged.
        ft.add(R.id.container, imageEditorFragment, TAG_EDITOR_BACKSTACK);
        ft.addToBackStack(TAG_EDITOR_BACKSTACK);
        // Allows state loss because this can run from async subscribers and onActivityResult,
        // possibly after the state was saved.
        ft.commitAllowingStateLoss();

        isDisplayImage = true;
    }

    @DebugLog
    private void startVideoEditor(Uri uri){
        DialogFragment df = (DialogFragment) getChildFragmentManager().findFragmentByTag("dialog");
        if (df != null) {
            df.dismiss();
        }
        mCameraEventCallback.onEditorDisplayed();
        VideoEditorFragment videoEditorFragment = VideoEditorFragment.newInstance(uri);
        // This fragment receives the video editor's results through the same
        // ImageEditorFragment.OnEditorAction methods.
        videoEditorFragment.callbacks = this;

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        ft.add(R.id.container, videoEditorFragment, TAG_EDITOR_BACKSTACK);
        ft.addToBackStack(TAG_EDITOR_BACKSTACK);
        // Plain commit, which throws if called after the state was saved.
        ft.commit();
        isDisplayImage = true;
    }

    @Override
    public void onBackStackChanged() {
        Log.d(TAG, "onBackStackChanged");
        // A programmatic pop is skipped here; the flag is reset every time, so only the one change
        // that follows it is skipped.
        if (!clearingBackstack) {
            FragmentManager childFragmentManager = getChildFragmentManager();
            Log.d(TAG, "BackStack count: " + childFragmentManager.getBackStackEntryCount());
            // Zero entries means every editor and picker has been popped and only the camera
            // remains, which counts as a cancel.
            if (childFragmentManager.getBackStackEntryCount() == 0) {
                onEditCancelled();
            }
        }
        clearingBackstack = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Recreates the container that onStop nulled, so the next disk write has somewhere to be
        // held.
        if (compositeSubscription == null) {
            compositeSubscription = new CompositeSubscription();
        }
    }

    @Override
    public void onStop() {
        // Unsubscribing cancels a pending disk write. An unsubscribed CompositeSubscription also
        // unsubscribes anything added later, so it is replaced rather than reused.
        if (compositeSubscription != null && !compositeSubscription.isUnsubscribed()) {
            compositeSubscription.unsubscribe();
            compositeSubscription = null;
        }
        super.onStop();
    }

    private void startContactPicker(Attachment attachment) {
        final FragmentManager fm = getChildFragmentManager();

        final boolean isImageAttachment;
        // A null attachment, as sent first by the bitmap finish path, counts as an image.
        if (attachment == null || "image".equals(attachment.getType())) {
            isImageAttachment = true;
        } else {
            isImageAttachment = false;
        }

        Fragment frag = fm.findFragmentByTag("it.trump.FRAG_TAG.CONTACT_PICKER");
        // If a picker is already shown, it only receives the attachment; this is how the saved
        // image's uri reaches it.
        if (frag != null) {
            ContactPickerFragment contactPicker = (ContactPickerFragment) frag;
            contactPicker.setAttachment(attachment);
        } else if (!isImageAttachment || !contactPickerWasStarted) {
            contactPickerWasStarted = isImageAttachment;
            ContactPickerFragment contactPickerFragment = ContactPickerFragment.newInstance("", attachment, false);
            contactPickerFragment.setOnContactsSelectedListener((phoneNumbers, smsNumbers, message, conversationIds) -> {
                // we assume we are in the editor

                // pop editor off stack
                fm.popBackStack(TAG_EDITOR_BACKSTACK, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                FragmentTransaction ft = fm.beginTransaction();

                // remove contact picker
                Fragment fragment = fm.findFragmentByTag("it.trump.FRAG_TAG.CONTACT_PICKER");
                ft.remove(fragment);

                // remove editor
                fragment = fm.findFragmentByTag(TAG_EDITOR_BACKSTACK);
                ft.remove(fragment);
                ft.commit();

                ContactPickerFragment.OnContactsSelectedListener callbacks
                        = FragmentUtils.getParent(this, ContactPickerFragment.OnContactsSelectedListener.class);
                if (callbacks != null) {
                    // The camera is reset before the parent is given the selected contacts and
                    // message.
                    fragment = fm.findFragmentByTag(TAG_CAMERA_FRAGMENT);
                    if (fragment != null) {
                        ((WalleCameraFragment) fragment).resetState();
                    }
                    callbacks.onContactsSelected(phoneNumbers, smsNumbers, message, conversationIds);
                }
            });
            contactPickerFragment.setCallbacks(() -> {
                // The invite callback opens ContactInviteActivity from the application context.
                Intent contactInviteIntent = new Intent(getActivity().getApplicationContext(), ContactInviteActivity.class);
                startActivity(contactInviteIntent);
            });

            // The picker goes on top of the editor in the same container, with its own back stack
            // entry.
            fm.beginTransaction()
                    .add(R.id.container, contactPickerFragment, "it.trump.FRAG_TAG.CONTACT_PICKER")
                    .addToBackStack("it.trump.FRAG_TAG.CONTACT_PICKER")
                    .commit();
        }
    }

    public boolean shouldShowConversationButton() {
        return getArguments().getBoolean(KEY_SHOW_CONVERSATION_ICON);
    }

    public void setShowConversationButton(boolean showConversationButton) {
        // Written into the arguments so cameras created later show the same setting, and applied
        // at once to any live camera.
        getArguments().putBoolean(KEY_SHOW_CONVERSATION_ICON, showConversationButton);
        WalleCameraFragment f = (WalleCameraFragment) getChildFragmentManager().findFragmentByTag(TAG_CAMERA_FRAGMENT);
        if (f != null) {
            f.setConversationIconVisibility(showConversationButton);
        }
    }

    public Uri getPreselectedImageUri() {
        final Uri uri;
        // Null when no preselected image was given, which sends onActivityCreated to the camera
        // path.
        String uriString = getArguments().getString(KEY_PRESELECTED_IMAGE_URI, null);
        if (uriString != null) {
            uri = Uri.parse(uriString);
        } else {
            uri = null;
        }
        return uri;
    }

    private class StartCameraRunnable implements Runnable {
        @Override
        public void run() {
            // Without a view, for example when the fragment was torn down before the delay ran
            // out, nothing happens and the raised delay stays in place.
            if (getView() != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // Only the stored value "ffc" selects the front camera.
                final boolean useFrontFacingCamera = prefs.getString("lastUsedCamera", mDefaultCamera).equals("ffc");

                boolean launchGallery = getArguments().getBoolean("launchGallery", false);
                // The gallery flag is used once, so later camera restarts do not reopen the
                // gallery.
                getArguments().remove("launchGallery");

                WalleCameraFragment camera = WalleCameraFragment.newInstance(useFrontFacingCamera, shouldShowConversationButton(), launchGallery);
                camera.setListener(CameraHolderFragment.this);
                // replace removes whatever the container holds, editors included, and the flag
                // records that the camera is showing.
                isDisplayImage = false;

                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                if (ft != null) {
                    ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out_long);
                    ft.replace(R.id.container, camera, TAG_CAMERA_FRAGMENT);

                    ft.commitAllowingStateLoss();
                } else {
                    Log.e(TAG, "FragmentTransaction is null");
                }
                // Restores the short delay once a camera has actually been created.
                mTimeDelayCameraRestart = TIME_DELAY_CAMERA_RESTART;
            }
        }
    }

    /**
     * Interface that notifies the parent about the editor's state.
     */
    public interface OnCameraEvent {
        /**
         * Called by CameraHolderFragment when the user returns from an editing session without
         * completing it.
         */
        void onEditorCancelled();

        /**
         * Called when an image is edited.
         * @param bitmap the resulting image.
         */
        void onEditorFinished(Bitmap bitmap);

        /**
         * Called when editing finishes with an attachment.
         *
         * @param attachment the resulting attachment.
         */
        void onEditorFinished(Attachment attachment);

        /**
         * Called right before the image/video editor is displayed.
         */
        void onEditorDisplayed();
    }
}
