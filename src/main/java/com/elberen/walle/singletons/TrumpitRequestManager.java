/*
 * Wraps the app's REST calls in RxJava observables that keep the local content provider in step
 * with the server. conversationPost and messagePost first write or update a local row inside
 * Observable.create, then flatMap into the TrumpitRestClient call; on error they flag that row,
 * and on success they overwrite it with the server's copy. The read paths (friend requests,
 * contacts, stickers) store server results through doOnNext side effects before subscribers see
 * them. Most calls send failures through globalError, which turns a 403 with a minimum_app_version
 * detail into an EventBus event. One instance holds the application context and a map that lets
 * concurrent syncStickers callers share one cached request.
 */
package com.elberen.walle.singletons;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.elberen.walle.MainActivity;
import com.elberen.walle.R;
import com.elberen.walle.analytics.LocalyticsUtils;
import com.elberen.walle.data.factory.ConversationFactory;
import com.elberen.walle.data.factory.FriendRequestFactory;
import com.elberen.walle.data.factory.MessageFactory;
import com.elberen.walle.data.model.Category;
import com.elberen.walle.data.model.Contact;
import com.elberen.walle.data.model.Conversation;
import com.elberen.walle.data.model.FriendRequest;
import com.elberen.walle.data.model.Message;
import com.elberen.walle.data.model.Sticker;
import com.elberen.walle.data.model.request.Username;
import com.elberen.walle.data.operations.ContactReadOperation;
import com.elberen.walle.data.operations.OperationUtils;
import com.elberen.walle.data.provider.WalleContent;
import com.elberen.walle.data.provider.tables.DbCategories;
import com.elberen.walle.data.provider.tables.DbFriendRequests;
import com.elberen.walle.data.provider.tables.DbStickers;
import com.elberen.walle.data.response.UserConfirmCodePostResponse;
import com.elberen.walle.data.response.UserContactUsernameGetResponse;
import com.elberen.walle.events.DelayedMessageEvent;
import com.elberen.walle.events.VersionNotSupportedEvent;
import com.elberen.walle.retrofit.TrumpitRestClient;
import com.elberen.walle.utils.CollectionUtils;
import com.elberen.walle.utils.DeviceUtils;
import com.elberen.walle.utils.MessageUtils;
import com.elberen.walle.utils.PhoneUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

/**
 * Process-wide singleton obtained through getInstance. Every public request method is synchronized
 * on the instance. That only serializes building the observable chains, not the network or
 * database work they do once subscribed.
 */
public class TrumpitRequestManager {

    private static String TAG = TrumpitRequestManager.class.getName();

    /**
     * Created lazily in getInstance and kept for the life of the process; it holds only the
     * application context.
     */
    private static TrumpitRequestManager instance = null;
    private Context context;

    /**
     * Shared in-flight requests keyed by Type. syncStickers puts its cached chain here and removes
     * it on completion or error. The synchronized wrapper matters because those removals run on Rx
     * threads, outside the synchronized methods.
     */
    private Map<Type, Observable> requests = Collections.synchronizedMap(
            new HashMap<Type, Observable>());

    /**
     * Keys for the requests map; SETTINGS_STICKERS_GET identifies the shared sticker sync.
     */
    public enum Type {
        MESSAGE_POST
        , SETTINGS_STICKERS_GET
        ;
    }

    private TrumpitRequestManager(Context c) {
        // Keeps the application context rather than the caller's, so the long-lived singleton does
        // not hold an Activity.
        this.context = c.getApplicationContext();
    }

    /**
     * Synchronized on the class so two threads racing on first use cannot create two instances.
     * The context passed on later calls is ignored.
     */
    public static synchronized TrumpitRequestManager getInstance(Context c) {
        if (instance == null) {
            instance = new TrumpitRequestManager(c);
        }
        return instance;
    }

    /**
     * Creates a conversation on the server, storing a local copy first
     */
    public synchronized Observable<String> conversationPost(
            List<String> members
            , String title
            , @Nullable final String localConversationId
            , @Nullable final Message msg) {
        // Unique member list
        HashSet<String> memberSet = new HashSet<>(members);
        // Deduplication happens on the raw strings before formatting, so two entries that differ
        // in raw form but format to the same E.164 number both survive. The HashSet also drops the
        // caller's ordering.
        List<String> uniqueMembers = new ArrayList<>(memberSet);
        // Convert phone numbers to E.164 format
        List<String> formattedMembers = new ArrayList<>(uniqueMembers.size());
        // Each member goes through PhoneUtils.getE164FormattedNumber, so this list has the same
        // size as the deduplicated one.
        for (String uniqueMember : uniqueMembers) {
            formattedMembers.add(
                    PhoneUtils.getE164FormattedNumber(context, uniqueMember));
        }
        final String listAsString;
        // Without an explicit title, the conversation is named by the members joined with
        // CollectionUtils.getListAsString and a null second argument. That same string is later
        // sent to the server as the title.
        if (title == null) {
            listAsString = CollectionUtils.getListAsString(formattedMembers, null);
        } else {
            listAsString = title;
        }
        // Build up any local data objects
        Observable<Uri> observable =
                Observable.create(new Observable.OnSubscribe<Uri>() {
                    @Override
                    public void call(Subscriber<? super Uri> subscriber) {
                        // Runs on subscription, not when conversationPost is called, so nothing
                        // touches the database until the caller subscribes.
                        Uri insertedUri;
                        // A non-null localConversationId means a conversation already stored
                        // locally is being sent again. Its row URI is rebuilt and its error flag
                        // cleared, instead of inserting a second row.
                        if (localConversationId != null) {
                            // Uri of the updated DB object
                            insertedUri = WalleContent.Dbconversation
                                    .CONTENT_URI.buildUpon()
                                    .appendPath(localConversationId)
                                    .build();
                            // Update error status of object to false
                            ContentValues cv = new ContentValues();
                            cv.put(WalleContent.Dbmessages.Columns.ERROR_STATUS.getName(), false);
                            context.getContentResolver()
                                    .update(insertedUri, cv, null, null);
                        } else {
                            // On a first attempt, a placeholder conversation is generated from the
                            // title and members and inserted. Its URI is the row that later steps
                            // update in place.
                            Conversation fakeConv =
                                    ConversationFactory.generateConversation(
                                            context
                                            , listAsString
                                            , CollectionUtils.getListAsString(formattedMembers));
                            // The pending message is attached to the placeholder so the failure
                            // path can store it against this conversation.
                            if (msg != null) {
                                msg.setConversation(fakeConv);
                            }
                            insertedUri = ConversationFactory
                                    .insertConversationIntoDb(context, fakeConv);
                        }
                        // Emits exactly one URI and completes, so the flatMap below issues one
                        // server request per subscription. The chain is not cached, so each new
                        // subscription repeats both the local write and the request.
                        subscriber.onNext(insertedUri);
                        subscriber.onCompleted();
                    }
                });
        return observable.flatMap(new Func1<Uri, Observable<String>>() {
            @Override
            public Observable<String> call(final Uri insertedUri) {
                // Common params are built inside flatMap, at subscription time, rather than when
                // conversationPost is called.
                HashMap<String, String> params = OperationUtils.commonParams(context);
                return TrumpitRestClient.getInstance(context)
                        .conversationPost(params, CollectionUtils.getListAsString(formattedMembers), listAsString)
                        .doOnError(new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // On failure, the conversation row is marked as errored and any
                                // waiting message is stored with error 1. doOnError does not
                                // consume the throwable, so the subscriber still receives it.
                                Log.e(TAG, throwable.getLocalizedMessage(), throwable);
                                ContentValues cv = new ContentValues();
                                cv.put(
                                        WalleContent.Dbconversation.Columns.ERROR_STATUS.getName()
                                        , true);
                                context.getContentResolver().update(insertedUri, cv, null, null);
                                if (msg != null) {
                                    msg.setError(1);
                                    MessageFactory.insertMessageIntoDb(context, msg);
                                }
                            }
                        })
                        .flatMap(new Func1<Conversation, Observable<String>>() {
                            @Override
                            public Observable<String> call(Conversation conv) {
                                // Query for the original conversation associated w/ this
                                Cursor c = context.getContentResolver()
                                        .query(insertedUri, null, null, null, null);
                                // A null cursor or an empty result skips the id remapping, but the
                                // conversation row is still overwritten below.
                                if (null != c) {
                                    if (c.moveToFirst()) {
                                        // Example: if the placeholder's SERVER_ID holds a local
                                        // value L and the server returns conversation 42, every
                                        // message and member row with CONVERSATION_ID = L is moved
                                        // to 42.
                                        String ogConvId = c.getString(
                                                c.getColumnIndex(
                                                        WalleContent.Dbconversation.Columns.SERVER_ID.getName()));
                                        // Update any DB messages w/ the new convId
                                        ContentValues msgUpdateCv = new ContentValues();
                                        msgUpdateCv.put(
                                                WalleContent.Dbmessages.Columns.CONVERSATION_ID.getName()
                                                , conv.getId());
                                        // This has to run before the conversation row is
                                        // overwritten below, because that overwrite replaces
                                        // SERVER_ID and the old id could no longer be read.
                                        context.getContentResolver()
                                                .update(WalleContent.Dbmessages.CONTENT_URI
                                                        , msgUpdateCv
                                                        , WalleContent.Dbmessages.Columns.CONVERSATION_ID.getName() + "=?"
                                                        , new String[]{ogConvId});
                                        // Update any DB members w/ the new convId
                                        ContentValues membersCv = new ContentValues();
                                        membersCv.put(
                                                WalleContent.DbConversationMembers.Columns.CONVERSATION_ID.getName()
                                                , conv.getId());
                                        context.getContentResolver()
                                                .update(WalleContent.DbConversationMembers.CONTENT_URI
                                                        , membersCv
                                                        , WalleContent.DbConversationMembers.Columns.CONVERSATION_ID.getName() + "=?"
                                                        , new String[]{ogConvId});
                                    }
                                    // Closed inside the null check, after the remapping, whether
                                    // or not a row was found.
                                    c.close();
                                }
                                // Update the conversation locally with the server's copy
                                context.getContentResolver()
                                        .update(insertedUri, conv.toContentValues(), null, null);
                                // Emits the server-assigned id, not the local URI that was created
                                // first.
                                return Observable.just(conv.getId());
                            }
                        });
            }
        });
    }

    /**
     * Registers this device with the server
     *
     * @return The response observable
     */
    public synchronized Observable<Void> devicePost() {
        HashMap<String, String> params = OperationUtils.commonParams(context);

        // Registers using the common params only. On failure, globalError checks for the
        // unsupported-version response and the error still reaches the subscriber.
        return TrumpitRestClient.getInstance(context)
                .devicePost(params)
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        globalError(throwable);
                    }
                });
    }

    /**
     * Produces the sticker with localUri pointing at a file under filesDir/stickers named by the
     * sticker id. It downloads only when that file is absent and inserts the sticker's values into
     * DbStickers in either case. The download blocks on whatever scheduler the caller subscribes
     * on; syncStickers uses a single-thread executor.
     */
    private synchronized Observable<Sticker> downloadStickerResources(final Sticker sticker) {
        return Observable.create(new Observable.OnSubscribe<Sticker>() {
            @Override
            public void call(Subscriber<? super Sticker> subscriber) {
                // Download the resource and update the sticker record
                File outputFile;
                // The shared client from OkHttpManager; the request below runs synchronously
                // through execute().
                OkHttpClient client = OkHttpManager.getClient();
                ContentResolver resolver = context.getContentResolver();

                Request request = new Request.Builder()
                        .url(sticker.getUrl()).build();

                try {
                    // Where to store the file
                    File dir = new File(context.getFilesDir().getAbsolutePath(), "stickers");
                    //noinspection ResultOfMethodCallIgnored
                    dir.mkdir();
                    // Files are keyed by sticker id: sticker 17 goes to filesDir/stickers/17. A
                    // changed URL for the same id therefore resolves to the same file.
                    outputFile = new File(dir.getPath(), Long.toString(sticker.getId()));
                    // An existing file counts as already downloaded, so no request is made.
                    if (outputFile.exists()) {
                        Log.v(TAG, "File already exists: " + outputFile.getPath());
                    } else {
                        Log.v(TAG, "Downloading sticker: " + sticker);
                        // Stream the file contents to storage
                        Response response = client.newCall(request).execute();
                        try {
                            // Only a 200 writes the file. Any other code becomes an IOException,
                            // so it goes through the retry logic below.
                            if (response.code() == 200) {
                                BufferedSink sink = Okio.buffer(Okio.sink(outputFile));
                                try {
                                    // writeAll streams the body to disk without holding it all in
                                    // memory. The sink is closed in finally even if the stream
                                    // fails.
                                    sink.writeAll(response.body().source());
                                } finally {
                                    sink.close();
                                }
                            } else {
                                throw new IOException("Unexpected response code " + response.code());
                            }
                        } finally {
                            // The response body is closed on every path, including the non-200
                            // throw, which releases the connection.
                            response.body().close();
                        }
                    }
                    // Update the sticker
                    sticker.localUri = Uri.fromFile(outputFile).toString();
                    // localUri is set to a file URI before the row is written, so the stored
                    // sticker points at the local copy.
                    resolver.insert(DbStickers.CONTENT_URI, sticker.toContentValues());

                    subscriber.onNext(sticker);
                } catch (IOException e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                    Log.e(TAG, sticker.getUrl());
                    // Download and write failures are logged with the URL and reported through
                    // onError, which retryWhen intercepts.
                    subscriber.onError(e);
                }
                subscriber.onCompleted();
            }
        }).retryWhen(new Func1<Observable<? extends Throwable>, Observable<?>>() {
            // Each error is paired with the next number in 1..5 and delayed by 5^n seconds: 5, 25,
            // 125, 625, then 3125 seconds, or 3905 seconds in total. After the fifth retry the
            // range runs out and zipWith completes. The retry stream completing ends this sticker
            // observable without an error.
            @Override
            public Observable<?> call(Observable<? extends Throwable> attempts) {
                // Retry up to five times with a growing delay
                return attempts
                        .zipWith(Observable.range(1, 5), new Func2<Throwable, Integer, Integer>() {
                            @Override
                            public Integer call(Throwable throwable, Integer i) {
                                // Only the attempt number is kept; the Throwable is discarded, so
                                // every IOException is retried alike.
                                return i;
                            }
                        })
                        .flatMap(new Func1<Integer, Observable<?>>() {
                            @Override
                            public Observable<?> call(Integer retryCount) {
                                // Math.pow returns a double that is cast to long. For retryCount
                                // 3, the timer waits 125 seconds, and then the whole OnSubscribe
                                // body runs again from the file-exists check.
                                return Observable.timer((long) Math.pow(5, retryCount), TimeUnit.SECONDS);
                            }
                        });
            }
        })
        .doOnCompleted(new Action0() {
            @Override
            public void call() {
                Log.v(TAG, "#downloadStickerResources completed");
            }
        });
    }

    /**
     * Reads the push token saved under gcmToken in default preferences. It is null when none has
     * been saved, and that value is passed as is to userConfirmCode.
     */
    private String getGcmToken() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        return prefs.getString("gcmToken", null);
    }

    /**
     * Shared error hook for most requests. Only an HttpException with status 403 is inspected: its
     * error body is read as UTF-8 JSON, and a detail of minimum_app_version posts a
     * VersionNotSupportedEvent on the default EventBus. Other codes and exception types pass
     * through untouched, and callers still receive the error.
     */
    final void globalError(Throwable throwable) {
        if (throwable instanceof HttpException) {
            HttpException httpException = (HttpException) throwable;
            if (httpException.code() == 403) {
                try {
                    // readUtf8 consumes the error body's source. A body that is not valid JSON
                    // ends in the catch and is only logged.
                    BufferedSource source = httpException.response().errorBody().source();
                    JSONObject detail = new JSONObject(source.readUtf8());
                    if (detail.has("detail")) {
                        String s = detail.getString("detail");
                        if ("minimum_app_version".equals(s)) {
                            EventBus.getDefault().post(new VersionNotSupportedEvent());
                        }
                    }
                } catch (JSONException |IOException e) {
                    Log.e(TAG, throwable.getLocalizedMessage(), e);
                }
            }
        }
    }

    /**
     * Generate a file upload for a message
     * Returns null if the upload is not possible
     */
    private MultipartBody.Part generateMessageBody(Message message) {
        // Only image and video messages with a local URI produce a part. Other types, and files
        // that cannot be read, yield null, which messagePost hands to the client unchanged.
        MultipartBody.Part body = null;
        if (message.getLocalUri() != null
                && (
                Message.MessageType.IMAGE.getName().equals(message.getType())
                        || Message.MessageType.VIDEO.getName().equals(message.getType()))
                ) {
            // Make the file for uploading
            File tempFile = new File(Uri.parse(message.getLocalUri()).getPath());
            // The local URI's path is used as a plain file path; canRead returns false for a
            // missing or unreadable file, leaving the part null.
            if (tempFile.canRead()) {
                RequestBody requestFile =
                        RequestBody.create(
                                MediaType.parse("multipart/form-data")
                                , tempFile);
                // The form field name is the message type string itself, and the filename is the
                // file's own name.
                body = MultipartBody.Part
                        .createFormData(
                                message.getType()
                                , tempFile.getName()
                                , requestFile);
            }
        }
        return body;
    }

    /**
     * True only when the conversation's member rows hold exactly one distinct phone number and it
     * equals our own number from OperationUtils.getPhoneNumber. Example: members {own} give true;
     * {own, other} or no member rows give false.
     */
    private boolean isMessageToSelf(Message message) {
        boolean isMessageToSelf = false;
        String ourPhoneNumber = OperationUtils.getPhoneNumber(context);
        HashSet<String> members = new HashSet<>(2);
        Cursor cursor = context.getContentResolver().query(
                WalleContent.DbConversationMembers.CONTENT_URI
                , null
                , WalleContent.DbConversationMembers.Columns.CONVERSATION_ID.getName() + "=?"
                , new String[]{String.valueOf(message.getConversationId())}
                , null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    members.add(cursor.getString(
                            cursor.getColumnIndex(
                                    WalleContent.DbConversationMembers.Columns.PHONE_NUMBER.getName())));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        if (members.size() == 1 && members.contains(ourPhoneNumber)) {
            isMessageToSelf = true;
        }
        return isMessageToSelf;
    }

    /**
     * Same member query as isMessageToSelf. It is true whenever the member set contains one fixed
     * phone number literal, however many other members there are.
     */
    private boolean isMessageToJane(Message message) {
        boolean isMessageToSelf = false;
        HashSet<String> members = new HashSet<>(2);
        Cursor cursor = context.getContentResolver().query(
                WalleContent.DbConversationMembers.CONTENT_URI
                , null
                , WalleContent.DbConversationMembers.Columns.CONVERSATION_ID.getName() + "=?"
                , new String[]{String.valueOf(message.getConversationId())}
                , null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    members.add(cursor.getString(
                            cursor.getColumnIndex(
                                    WalleContent.DbConversationMembers.Columns.PHONE_NUMBER.getName())));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        if (members.contains("+15555550123")) {
            isMessageToSelf = true;
        }
        return isMessageToSelf;
    }

    /**
     * Sends a message, storing it locally first
     */
    public synchronized Observable<Uri> messagePost(@NonNull final Message outboundMessage) {
        // Headers and params are read here, when messagePost is called, not at subscription.
        HashMap<String, String> commonHeaders = OperationUtils.commonHeaders(context);
        HashMap<String, String> params = OperationUtils.commonParams(context);
        // Outgoing messages are marked read and error-free before being stored, so sending a
        // previously failed message clears its error flag.
        outboundMessage.setRead(true);
        outboundMessage.setError(0);
        // Both membership checks run synchronously on the calling thread with content-provider
        // queries, before anyone subscribes. Their results choose the analytics event names and
        // whether the delayed-message path runs.
        final boolean isMessageToSelf = isMessageToSelf(outboundMessage);
        final boolean isMessageToJane = isMessageToJane(outboundMessage);
        // Build up any local data objects
        Observable<Uri> insertObservable =
                Observable.create(new Observable.OnSubscribe<Uri>() {
                    @Override
                    public void call(Subscriber<? super Uri> subscriber) {
                        // prepareAttachmentToSend runs before the local URI check, so the branch
                        // below sees whatever URI it leaves on the message.
                        outboundMessage.prepareAttachmentToSend(context);

                        // Picture events are tagged on subscription, before the server call, so
                        // they are recorded even when the send later fails.
                        if (outboundMessage.getLocalUri() != null) {
                            if (isMessageToSelf) {
                                LocalyticsUtils.tagDay0Event(context, "Picture_Sent_Self");
                            } else if (isMessageToJane) {
                                LocalyticsUtils.tagDay0Event(context, "Picture_Sent_Jane");
                            } else {
                                LocalyticsUtils.tagDay0Event(context, "Picture_Sent");
                            }
                            if (outboundMessage.getText() != null &&
                                    outboundMessage.getText().length() > 0) {
                                LocalyticsUtils.tagFirstTimeEvent(context, "Picture_Sent_With_Text");
                            }
                        }

                        Uri insertedRow;
                        // A nonzero row id means the message already has a local row, so that row
                        // is updated in place rather than duplicated.
                        if (outboundMessage.getRowId() != 0) {
                            insertedRow = WalleContent.Dbmessages
                                    .CONTENT_URI.buildUpon()
                                    .appendPath(Long.toString(outboundMessage.getRowId()))
                                    .build();
                            context.getContentResolver().update(
                                    insertedRow
                                    , outboundMessage.toContentValues()
                                    , null
                                    , null);
                        } else {
                            insertedRow = MessageFactory
                                    .insertMessageIntoDb(context, outboundMessage);
                        }
                        // Emits one row URI; the flatMap below sends one request for it.
                        subscriber.onNext(insertedRow);
                        subscriber.onCompleted();
                    }
                });

        // Every scalar form field below is sent as a part with this media type.
        final MediaType mediaType = MediaType.parse("multipart/form-data");
        return insertObservable.flatMap(new Func1<Uri, Observable<Uri>>() {
            @Override
            public Observable<Uri> call(final Uri insertedRow) {
                // Argument order must match TrumpitRestClient.messagePost. Null text, a missing
                // attachment URL and a missing file part are all passed as null.
                return TrumpitRestClient.getInstance(context)
                        .messagePost(
                                commonHeaders
                                , RequestBody.create(mediaType, params.get("app_version"))
                                , RequestBody.create(mediaType, Long.toString(outboundMessage.getConversationId()))
                                , RequestBody.create(mediaType, params.get("device_gcm_token"))
                                , RequestBody.create(mediaType, params.get("locale"))
                                , outboundMessage.getText() != null ? RequestBody.create(mediaType, outboundMessage.getText()) : null
                                , RequestBody.create(mediaType, outboundMessage.getType())
                                , getAttachmentUrl(outboundMessage, mediaType)
                                , generateMessageBody(outboundMessage)
                        )
                        .doOnError(new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // On failure, the in-memory message gets error 1 and is written
                                // back to its row by _ID, taken from the inserted URI's last
                                // segment. The conversations-with-messages URI is then notified so
                                // observers reload.
                                outboundMessage.setError(1);
                                context.getContentResolver()
                                        .update(WalleContent.Dbmessages.CONTENT_URI
                                                , outboundMessage.toContentValues()
                                                , WalleContent.Dbmessages.Columns._ID.getName() + "=?"
                                                , new String[]{insertedRow.getLastPathSegment()});
                                context.getContentResolver()
                                        .notifyChange(WalleContent.Dbconversation.CONTENT_URI_WITH_MESSAGES, null);
                            }
                        })
                        .map(new Func1<Message, Uri>() {
                            @Override
                            public Uri call(Message msg) {
                                // First-time send events follow the same order as the picture
                                // events: self first, then isMessageToJane, else the plain event.
                                if (isMessageToSelf) {
                                    LocalyticsUtils.tagFirstTimeEvent(context, "Message_Sent_Self");
                                } else if (isMessageToJane) {
                                    LocalyticsUtils.tagFirstTimeEvent(context, "Message_Sent_Jane");
                                } else {
                                    LocalyticsUtils.tagFirstTimeEvent(context, "Message_Sent");
                                }

                                // The server's copy overwrites the local row, but it is forced to
                                // read and keeps the local file URI whenever the outbound message
                                // had one.
                                msg.setRead(true);
                                if (outboundMessage.getLocalUri() != null) {
                                    msg.setLocalUri(outboundMessage.getLocalUri());
                                }
                                context.getContentResolver()
                                        .update(insertedRow, msg.toContentValues(), null, null);
                                // A message to oneself is handed to MessageUtils.setDelayedMessage
                                // and announced with a DelayedMessageEvent. Any other successful
                                // send sets hasReceivedInitialMessage to true.
                                if (isMessageToSelf) {
                                    MessageUtils.setDelayedMessage(context, msg);
                                    EventBus.getDefault().post(new DelayedMessageEvent(msg));
                                } else {
                                    // Track if we sent at least one message
                                    SharedPreferences prefs = PreferenceManager
                                            .getDefaultSharedPreferences(context);
                                    prefs.edit().putBoolean(
                                            "hasReceivedInitialMessage"
                                            , true).apply();
                                }
                                // Notified after the row update, so observers reload with the
                                // server's copy.
                                context.getContentResolver().notifyChange(
                                        WalleContent.Dbconversation.CONTENT_URI_WITH_MESSAGES
                                        , null);
                                // Returns the same local row URI that was emitted before the
                                // request, not a server URI.
                                return insertedRow;
                            }
                        });
            }
        });
    }

    @Nullable
    private RequestBody getAttachmentUrl(@NonNull Message outboundMessage, MediaType mediaType) {
        if (outboundMessage.getAssociatedAttachment() != null &&
                outboundMessage.getAssociatedAttachment().getUri() != null) {
            return RequestBody.create(
                    mediaType, outboundMessage.getAssociatedAttachment().getUri());
        } else {
            return null;
        }
    }

    /**
     * Get all stickers
     */
    public synchronized Observable<Sticker> syncStickers(boolean canCreateNew, boolean notify) {
        // Shares one sync among concurrent callers: while a sync is in flight, its cached
        // observable is returned to every caller. With none in flight, canCreateNew decides
        // between building a new chain and returning an empty observable. notify is captured only
        // by the chain built in this call, so callers that join an existing sync cannot change it.
        Observable<Sticker> observable = requests.get(Type.SETTINGS_STICKERS_GET);
        if (observable != null) {
            Log.v(TAG, "Found existing syncStickers request");
        } else if (canCreateNew) {
            // A single-thread executor runs every sticker download of this sync one at a time. It
            // is shut down on completion or error.
            final ExecutorService executor = Executors.newFixedThreadPool(1);
            final Scheduler scheduler = Schedulers.from(executor);
            observable = TrumpitRestClient.getInstance(context)
                    .getSettingsStickersCategories(OperationUtils.commonHeaders(context))
                    .doOnNext(new Action1<List<Category>>() {
                        @Override
                        public void call(List<Category> categories) {
                            // Each category is inserted into DbCategories before the stickers are
                            // requested.
                            for (Category category : categories) {
                                context.getContentResolver().insert(
                                        DbCategories.CONTENT_URI
                                        , category.toContentValues());
                            }
                        }
                    })
                    .doOnError(new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // Clearing the entry on a category failure lets the next call start
                            // fresh. The later doOnError also runs for the same error, and
                            // removing an absent key does nothing.
                            requests.remove(Type.SETTINGS_STICKERS_GET);
                        }
                    })
                    .flatMap(new Func1<List<Category>, Observable<List<Sticker>>>() {
                        @Override
                        public Observable<List<Sticker>> call(List<Category> categories) {
                            // Now we have an updated list of categories, pull the stickers
                            return TrumpitRestClient.getInstance(context).getSettingsStickers(
                                    OperationUtils.commonParams(context, false));
                        }

                    })
                    .doOnNext(new Action1<List<Sticker>>() {
                        @Override
                        public void call(List<Sticker> stickers) {
                            // hasFeatured ends true if any sticker in the list is featured: once
                            // true, the else branch keeps it true. Example: featured flags [no,
                            // yes, no] give false, true, true.
                            boolean hasFeatured = false;
                            // Starts with every stored sticker keyed by URL. Each URL the server
                            // still returns is removed, leaving only stickers absent from the
                            // server's list.
                            HashMap<String, Sticker> orphanedStickers = getExistingStickers();
                            for (Sticker sticker : stickers) {
                                orphanedStickers.remove(sticker.getUrl());
                                context.getContentResolver().insert(
                                        DbStickers.CONTENT_URI
                                        , sticker.toContentValues());
                                if (!hasFeatured && !sticker.isFeatured()) {
                                    hasFeatured = false;
                                } else {
                                    hasFeatured = true;
                                }
                            }
                            // Update those which we've orphaned
                            for (Sticker orphanedSticker : orphanedStickers.values()) {
                                // Orphans stay in the table but are marked inactive, matched by
                                // URL.
                                orphanedSticker.setActive(false);
                                context.getContentResolver()
                                        .update(DbStickers.CONTENT_URI, orphanedSticker.toContentValues()
                                        , DbStickers.Columns.URL.getName() + "=?"
                                        , new String[]{orphanedSticker.getUrl()});
                            }

                            // The notification id 4 and the request code 4 are fixed, so a later
                            // new-stickers notification replaces the earlier one.
                            // FLAG_CANCEL_CURRENT drops any earlier pending intent.
                            if (notify && hasFeatured) {
                                NotificationManagerCompat mNotificationManager =
                                        NotificationManagerCompat.from(context);

                                Intent conversationIntent = new Intent(context, MainActivity.class);
                                // Hint that we're coming from the sticker notification
                                conversationIntent.putExtra("fromStickerNotification", true);

                                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                                        .setSmallIcon(R.drawable.ic_launcher)
                                        .setContentTitle(context.getString(R.string.notification_new_stickers_title))
                                        .setContentText(context.getString(R.string.notification_new_stickers_text))
                                        .setAutoCancel(true);
                                builder.setDefaults(NotificationCompat.DEFAULT_ALL);
                                PendingIntent contentIntent =
                                        PendingIntent.getActivity(
                                                context
                                                , 4
                                                , conversationIntent
                                                , PendingIntent.FLAG_CANCEL_CURRENT);
                                builder.setContentIntent(contentIntent);

                                mNotificationManager.notify(4, builder.build());
                            }
                        }
                    })
                    .flatMap(new Func1<List<Sticker>, Observable<List<Sticker>>>() {
                        @Override
                        public Observable<List<Sticker>> call(List<Sticker> stickers) {
                            // Load the stored stickers of these categories
                            return Sticker.getAllStickers(
                                    context
                                    , new String[]{"wearable", "emojis", "general", "seasonal"},
                                    null);
                        }
                    })
                    .flatMap(new Func1<List<Sticker>, Observable<Sticker>>() {
                        @Override
                        public Observable<Sticker> call(List<Sticker> stickers) {
                            // Flattens the list so each sticker is downloaded through its own
                            // observable.
                            return Observable.from(stickers);
                        }
                    })
                    .flatMap(new Func1<Sticker, Observable<Sticker>>() {
                        @Override
                        public Observable<Sticker> call(Sticker sticker) {
                            // subscribeOn the shared single-thread scheduler runs the blocking
                            // downloads one after another, off the caller's thread. flatMap still
                            // merges their results as each finishes.
                            return downloadStickerResources(sticker)
                                    .subscribeOn(scheduler);
                        }
                    })
                    .doOnError(new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // An error anywhere upstream clears the shared entry and stops the
                            // executor, so the next call can start a new sync.
                            requests.remove(Type.SETTINGS_STICKERS_GET);
                            executor.shutdown();
                            Log.e(TAG, "Error", throwable);
                        }
                    })
                    .doOnCompleted(new Action0() {
                        @Override
                        public void call() {
                            // Completion clears the shared entry; subscribers that attached
                            // earlier still get the cached replay.
                            requests.remove(Type.SETTINGS_STICKERS_GET);
                            executor.shutdown();
                        }
                    })
                    .cache();
            // cache() runs the whole chain once, on first subscription, and replays its stickers
            // to later subscribers. Storing it before anyone subscribes is what lets a second call
            // reuse it.
            requests.put(Type.SETTINGS_STICKERS_GET, observable);
        } else {
            // Completes immediately, with no network or database work.
            observable = Observable.empty();
        }
        return observable;
    }

    /**
     * Reads every DbStickers row into a map keyed by URL. When two rows share a URL, the later row
     * in cursor order wins.
     */
    private HashMap<String, Sticker> getExistingStickers() {
        HashMap<String, Sticker> existingStickers = new HashMap<>();
        Cursor oldStickers = context.getContentResolver()
                .query(DbStickers.CONTENT_URI, null, null, null, null);
        if (oldStickers != null) {
            if (oldStickers.moveToFirst()) {
                do {
                    Sticker s = Sticker.fromCursor(oldStickers);
                    existingStickers.put(s.getUrl(), s);
                } while (oldStickers.moveToNext());
            }
            oldStickers.close();
        }
        return existingStickers;
    }

    /**
     * Confirms the verification code and stores the returned credentials
     */
    public synchronized Observable<UserConfirmCodePostResponse> userConfirmCodePost(String code) {
        HashMap<String, String> params = OperationUtils.commonParams(context);
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Defaults to -1 when no userId has been saved; it is sent as a string, e.g. "-1".
        Long serverUserId = prefs.getLong("userId", -1);

        // Device details come from Build and DeviceUtils, with a fixed platform string.
        return TrumpitRestClient.getInstance(context).userConfirmCode(
                        params
                        , serverUserId.toString()
                        , code
                        , OperationUtils.getAppVersion(context)
                        , getGcmToken()
                        , DeviceUtils.getDeviceId(context)
                        , Build.MANUFACTURER
                        , "Android"
                        , Build.VERSION.RELEASE
                        , Build.MODEL)
                .doOnNext(new Action1<UserConfirmCodePostResponse>() {
                    @Override
                    public void call(UserConfirmCodePostResponse userConfirmCodePostResponse) {
                        SharedPreferences.Editor edit = prefs.edit();
                        // Only non-null fields overwrite the saved auth token and username, so an
                        // absent field keeps the previous value. apply writes asynchronously.
                        if (userConfirmCodePostResponse.authToken != null) {
                            edit.putString("deviceAuthToken", userConfirmCodePostResponse.authToken);
                        }
                        if (userConfirmCodePostResponse.username != null) {
                            edit.putString("userUsername", userConfirmCodePostResponse.username);
                        }
                        edit.apply();
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        globalError(throwable);
                    }
                })
                ;
    }

    /**
     * Sets the user's username
     */
    public synchronized Observable<Void> userUsernamePost(String username) {
        HashMap<String, String> headers = OperationUtils.commonHeaders(context);
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        // Same -1 default as userConfirmCodePost when no userId is stored.
        Long serverUserId = prefs.getLong("userId", -1);

        return TrumpitRestClient.getInstance(context).userUsernameCreate(
                        headers
                        , serverUserId
                        , new Username(username))
                .doOnNext(new Action1<Void>() {
                    @Override
                    public void call(Void success) {
                        // The name passed in is saved as userUsername only once the request emits,
                        // so a failed request leaves the stored name unchanged.
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString("userUsername", username);
                        edit.apply();
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        globalError(throwable);
                    }
                })
                ;
    }

    /**
     * Adds a contact by username
     */
    public synchronized Observable<Void> userContactUsernamePost(String username) {
        HashMap<String, String> headers = OperationUtils.commonHeaders(context);

        return TrumpitRestClient.getInstance(context).userContactUsername(
                headers
                , new Username(username))
                .doOnNext(new Action1<Void>() {
                    @Override
                    public void call(Void s) {
                        // Only logs on success; nothing is stored locally.
                        Log.d(TAG, "Added user as friend");
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        globalError(throwable);
                    }
                })
                ;
    }

    /**
     * Fetches the user's friend requests and replaces the stored ones
     */
    public synchronized Observable<List<FriendRequest>> userFriendRequestGet() {
        HashMap<String, String> headers = OperationUtils.commonHeaders(context);
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        Long serverUserId = prefs.getLong("userId", -1);

        return TrumpitRestClient.getInstance(context).userFriendRequest(
                headers
                , serverUserId)
                .doOnNext(new Action1<List<FriendRequest>>() {
                    @Override
                    public void call(List<FriendRequest> friendRequests) {
                        // Each emitted list replaces the stored friend requests wholesale: the
                        // table is cleared, then the list is batch-inserted. Requests missing from
                        // the response disappear locally, and an empty list leaves the table
                        // empty.
                        context.getContentResolver().delete(
                                DbFriendRequests.CONTENT_URI, null, null);
                        FriendRequestFactory.batchInsertFriendRequestsIntoDb(
                                context, friendRequests);
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        globalError(throwable);
                    }
                });
    }

    /**
     * Deletes a friend request
     */
    public synchronized Observable<Void> userFriendRequestDelete(final Long requestId) {
        HashMap<String, String> headers = OperationUtils.commonHeaders(context);
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        Long serverUserId = prefs.getLong("userId", -1);

        return TrumpitRestClient.getInstance(context).userFriendRequestDelete(
                headers
                , serverUserId
                , requestId)
                .doOnNext(
                        new Action1<Void>() {
                            @Override
                            public void call(Void s) {
                                // The local row whose SERVER_ID matches requestId is removed only
                                // after the server call emits, so on failure the local request
                                // stays.
                                context.getContentResolver().delete(
                                        DbFriendRequests.CONTENT_URI
                                        , DbFriendRequests.Columns.SERVER_ID.getName() + "=?"
                                        , new String[]{String.valueOf(requestId)});
                            }
                        })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        globalError(throwable);
                    }
                });
    }

    /**
     * Looks up a contact by username
     */
    public synchronized Observable<UserContactUsernameGetResponse> userContactUsernameGet(String username) {
        HashMap<String, String> headers = OperationUtils.commonHeaders(context);

        return TrumpitRestClient.getInstance(context).userContactUsername(
                headers
                , username)
                .doOnNext(new Action1<UserContactUsernameGetResponse>() {
                    @Override
                    public void call(UserContactUsernameGetResponse user) {
                        // The lookup result is only logged here; the response itself still reaches
                        // the subscriber.
                        Log.d(TAG, "username found: " + user.getUsername());
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        globalError(throwable);
                    }
                })
                ;
    }

    /**
     * Fetches the user's contacts
     */
    public synchronized Observable<List<Contact>> userContactGet() {
        HashMap<String, String> headers = OperationUtils.commonHeaders(context);
        return TrumpitRestClient.getInstance(context).userContact(
                headers)
                .doOnNext(new Action1<List<Contact>>() {
                    @Override
                    public void call(List<Contact> contacts) {
                        // The contact list is passed to ContactReadOperation.processContactsList
                        // before subscribers receive it.
                        ContactReadOperation.processContactsList(context, contacts);
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        globalError(throwable);
                    }
                })
                ;
    }

}
