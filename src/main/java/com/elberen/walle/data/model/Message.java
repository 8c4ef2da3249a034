/*
 * Holds one chat message in three forms: as the server sends it (Gson field names), as a row of
 * the messages table (fromCursor and toContentValues), and as a Parceler bean moved between
 * components through its getters and setters. Media is split between mediaAttachment, which holds
 * the server URI and type, and localUri, a copy on the device. Most accessors prefer localUri when
 * it is non-empty. prepareAttachmentToSend and resizeBitmap shrink a local image to about 1.2
 * million pixels and re-encode it as JPEG before upload, while generateForwardAttachment produces
 * a device copy asynchronously.
 */
package com.elberen.walle.data.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.crashlytics.android.Crashlytics;
import com.google.gson.annotations.SerializedName;
import com.squareup.picasso.Picasso;
import com.elberen.walle.data.operations.OperationUtils;
import com.elberen.walle.data.provider.WalleContent.Dbmessages;
import com.elberen.walle.singletons.DiskManager;
import com.elberen.walle.singletons.OkHttpManager;
import com.elberen.walle.utils.IOUtils;
import com.elberen.walle.utils.MediaUtils;
import com.elberen.walle.utils.MessageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.parceler.Parcel;

import rx.Observable;
import rx.Subscriber;

@Parcel(Parcel.Serialization.BEAN)
public class Message extends BaseModel {

    public enum MessageType {
        IMAGE ("image"),
        LIKE ("like"),
        TEXT ("text"),
        VIDEO ("video");

        private final String mName;

        MessageType(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }

    private static final String TAG = Message.class.getName();

    @SerializedName("id")
    long id;
    @SerializedName("from_user")
    String fromUser;
    @SerializedName("conversation_id")
    long conversationId;
    @SerializedName("text")
    String text;
    @SerializedName("conversation")
    Conversation conversation;    
    @SerializedName("type")
    String type;
    @SerializedName("is_read")
    private boolean isRead;

    /**
     * Gson skips transient fields, so rowId (the table's _ID), the hidden flag and the error
     * status are set only from the database or in code.
     */
    private transient long rowId;
    private transient boolean isHidden = false;
    private transient int error = 0;
    
    /**
     * getMediaUri and getMediaType read this field and return null when it is absent; setMediaUri
     * and setMediaType create it on first use.
     */
    @SerializedName("attachment")
    Attachment mediaAttachment;
    private transient String localUri;
    /**
     * These caches serve getAttachment and getAssociatedAttachment. Once built they are never
     * rebuilt, so later changes to localUri or to the media fields do not show.
     */
    private transient Attachment attachment;
    private Attachment associatedAttachment;
    public Attachment outboundAttachment;

    public int layoutPosition = -1;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFromUser() {
        return fromUser;
    }

    public void setFromUser(String fromUser) {
        this.fromUser = fromUser;
    }

    public long getConversationId() {
        return conversationId;
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * The kind is video only when the message type is "video"; anything else becomes image. The
     * URI is localUri when it is non-empty (isRemote false), otherwise the server URI (isRemote
     * true). type must be set, and mediaAttachment must exist when localUri is empty.
     */
    public Attachment getAttachment() {
        if (attachment == null) {
            boolean isRemoteUri;
            String type;
            if (this.type.equals(MessageType.VIDEO.getName())) {
                type = MessageType.VIDEO.getName();
            } else {
                type = MessageType.IMAGE.getName();
            }

            String myUri;
            if (localUri != null && localUri.length() > 0) {
                myUri = localUri;
                isRemoteUri = false;
            } else {
                myUri = mediaAttachment.getUri();
                isRemoteUri = true;
            }
            attachment = new Attachment(type, myUri);
            attachment.isRemote = isRemoteUri;
        }
        return attachment;
    }

    /**
     * Unlike getAttachment, the kind comes from the media type and the URI is always the server
     * one, so the result is always marked remote.
     */
    public Attachment getAssociatedAttachment() {
        if (associatedAttachment == null) {
            String type;
            if (MessageType.VIDEO.getName().equals(this.getMediaType())) {
                type = MessageType.VIDEO.getName();
            } else {
                type = MessageType.IMAGE.getName();
            }

            associatedAttachment = new Attachment(type, this.getMediaUri());
            associatedAttachment.isRemote = true;
        }
        return associatedAttachment;
    }

    /**
     * A non-empty localUri is used as it is. Otherwise a video is downloaded to a new file, and an
     * image is loaded through Picasso and written by DiskManager. The work inside
     * Observable.create runs synchronously on whichever thread subscribes, so the caller picks the
     * scheduler.
     */
    public Observable<Attachment> generateForwardAttachment(final Context context) {
        Observable<String> myObteainer;
        if (localUri == null || localUri.isEmpty()) {
            if (MessageType.VIDEO.getName().equals(this.getMediaType())) {
                myObteainer = Observable.create(new Observable.OnSubscribe<String>() {
                    @Override
                    public void call(Subscriber<? super String> subscriber) {
                        OkHttpClient client = OkHttpManager.getCachingClient(context);
                        Request request = new Request.Builder().url(getMediaUri()).build();
                        try {
                            Response response = client.newCall(request).execute();
                            try {
                                // A non-2xx response becomes an IOException and takes the same
                                // path as a network failure; the inner finally still closes the
                                // response.
                                if (!response.isSuccessful()) {
                                    throw new IOException("Download failed: " + getMediaUri());
                                }

                                File newFile = MediaUtils.createVideoFile(context);
                                BufferedSink sink = Okio.buffer(Okio.sink(newFile));
                                try {
                                    // Streams the body straight into the file instead of holding
                                    // the whole video in memory; the sink is closed even if the
                                    // write fails.
                                    sink.writeAll(response.body().source());
                                } finally {
                                    sink.close();
                                }
                                subscriber.onNext(Uri.fromFile(newFile).toString());
                                subscriber.onCompleted();
                            } finally {
                                response.close();
                            }
                        } catch (IOException ex) {
                            Log.e(TAG, ex.getLocalizedMessage(), ex);
                            subscriber.onError(new IOException());
                        }
                    }
                });
            } else {
                myObteainer = Observable.create(new Observable.OnSubscribe<Bitmap>() {
                    @Override
                    public void call(Subscriber<? super Bitmap> subscriber) {
                        try {
                            Bitmap bitmap = Picasso.with(context).load(getMediaUri()).get();
                            subscriber.onNext(bitmap);
                            subscriber.onCompleted();
                        } catch (IOException ex) {
                            subscriber.onError(ex);
                        }
                    }})
                        .flatMap(bitmap ->
                            DiskManager.getInstance(context).writeImageFile(bitmap));
            }
        } else {
            myObteainer = Observable.just(localUri);
        }
        // The kind follows the media type, so a message with only a localUri and no media type
        // yields an image attachment. Every attachment emitted here has old set to true.
        return myObteainer.map(newUri -> {
            Attachment attachment = null;
            if (MessageType.VIDEO.getName().equals(getMediaType())) {
                attachment = new Attachment(MessageType.VIDEO.getName(), newUri);
            } else {
                attachment = new Attachment(MessageType.IMAGE.getName(), newUri);
            }
            attachment.old = true;
            return attachment;
        });
    }

    public String getMediaUri() {
        return mediaAttachment != null ? mediaAttachment.getUri() : null;
    }

    public void setMediaUri(String mediaUri) {
        if (mediaAttachment == null) {
            mediaAttachment = new Attachment();
        }
        mediaAttachment.setUri(mediaUri);
    }

    public String getMediaType() {
        return mediaAttachment != null ? mediaAttachment.getType() : null;
    }

    public void setMediaType(String mediaType) {
        if (mediaAttachment == null) {
            mediaAttachment = new Attachment();
        }
        mediaAttachment.setType(mediaType);
    }

    /**
     * Columns are looked up by name, so their order in the projection does not matter, but every
     * column read here must be present in it.
     */
    public static Message fromCursor(Cursor cursor) {
        Message message = new Message();
        message.setId(cursor.getLong(cursor.getColumnIndex(Dbmessages.Columns.SERVER_MESSAGE_ID.getName())));
        message.setRowId(cursor.getLong(cursor.getColumnIndex(Dbmessages.Columns._ID.getName())));
        message.setFromUser(cursor.getString(cursor.getColumnIndex(Dbmessages.Columns.SENDER_ID.getName())));
        message.setConversationId(cursor.getLong(cursor.getColumnIndex(Dbmessages.Columns.CONVERSATION_ID.getName())));
        message.setText(cursor.getString(cursor.getColumnIndex(Dbmessages.Columns.MESSAGE.getName())));
        message.setType(cursor.getString(cursor.getColumnIndex(Dbmessages.Columns.TYPE.getName())));
        // A mediaAttachment is always created, even when both media columns are null, so
        // getMediaUri returns the column value instead of null for a missing object.
        Attachment attachment = new Attachment();

        attachment.setUri(cursor.getString(cursor.getColumnIndex(Dbmessages.Columns.MEDIA_URL.getName())));
        attachment.setType(cursor.getString(cursor.getColumnIndex(Dbmessages.Columns.MEDIA_TYPE.getName())));
        message.mediaAttachment = attachment;
        message.setLocalUri(cursor.getString(cursor.getColumnIndex(Dbmessages.Columns.LOCAL_MEDIA_URI.getName())));
        // The table stores an unread flag, so the meaning is inverted: 0 in IS_UNREAD means read.
        message.setRead(cursor.getInt(cursor.getColumnIndex(Dbmessages.Columns.IS_UNREAD.getName())) == 0);
        message.setHidden(cursor.getInt(cursor.getColumnIndex(Dbmessages.Columns.IS_HIDDEN.getName())) == 1);
        message.setError(cursor.getInt(cursor.getColumnIndex(Dbmessages.Columns.ERROR_STATUS.getName())));
        message.setModifiedAt(cursor.getString(cursor.getColumnIndex(Dbmessages.Columns.MODIFIED_TIME.getName())));
        message.setCreatedAt(cursor.getString(cursor.getColumnIndex(Dbmessages.Columns.CREATED_TIME.getName())));

        return message;
    }

    /**
     * Mirrors fromCursor, but leaves rowId out and stores isRead inverted as IS_UNREAD.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(Dbmessages.Columns.SERVER_MESSAGE_ID.getName(), getId());
        cv.put(Dbmessages.Columns.SENDER_ID.getName(), getFromUser());
        cv.put(Dbmessages.Columns.CONVERSATION_ID.getName(), getConversationId());
        cv.put(Dbmessages.Columns.MESSAGE.getName(), getText());
        cv.put(Dbmessages.Columns.TYPE.getName(), getType());
        cv.put(Dbmessages.Columns.MEDIA_URL.getName(), getMediaUri());
        cv.put(Dbmessages.Columns.MEDIA_TYPE.getName(), getMediaType());
        cv.put(Dbmessages.Columns.LOCAL_MEDIA_URI.getName(), getLocalUri());
        cv.put(Dbmessages.Columns.IS_UNREAD.getName(), !isRead());
        cv.put(Dbmessages.Columns.IS_HIDDEN.getName(), isHidden());
        cv.put(Dbmessages.Columns.ERROR_STATUS.getName(), getError());
        cv.put(Dbmessages.Columns.CREATED_TIME.getName(), getCreatedAt());
        cv.put(Dbmessages.Columns.MODIFIED_TIME.getName(), getModifiedAt());
        return cv;
    }

    public Conversation getConversation() {
        return conversation;
    }

    /**
     * Keeps conversationId in step by parsing the conversation's string id; a null or non-numeric
     * id throws NumberFormatException. A null conversation leaves conversationId unchanged.
     */
    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
        if (conversation != null) {
            this.setConversationId(Long.valueOf(conversation.getId()));
        }
    }

    public String getLocalUri() {
        return localUri;
    }

    public void setLocalUri(String localUri) {
        this.localUri = localUri;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public void setHidden(boolean isHidden) {
        this.isHidden = isHidden;
    }

    public boolean isOutbound(Context c) {
        return getFromUser().equals(OperationUtils.getPhoneNumber(c));
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public String getDisplayUrl() {
        return getDisplayUrl(false);
    }

    public String getDisplayUrl(boolean preferRemote) {
        String url = getMediaUri();
        if (!preferRemote && getLocalUri() != null && getLocalUri().length() > 0) {
            url = getLocalUri();
        }
        return url;
    }

    public String getVideoUri() {
        String uri = localUri;
        if (localUri == null || localUri.isEmpty()) {
            uri = getMediaUri();
        }
        return uri;
    }

    /**
     * If a server URI exists, localUri becomes the local mapping that MessageUtils gives for it.
     * Otherwise, for an image with a localUri, the image is taken from resizeBitmap. When
     * resizeBitmap returns null and the file is not known to be JPEG, the image is decoded whole
     * instead. The result is written as a quality-90 JPEG temp file in the cache directory, and
     * localUri is pointed at that file. A JPEG that needs no resizing keeps its localUri, and an
     * IOException leaves localUri unchanged.
     */
    public boolean prepareAttachmentToSend(Context context) {
        boolean result = false;
        if (this.getMediaUri() != null) {
            this.localUri = MessageUtils.getLocalUriForUrl(context, this.getMediaUri());
        } else if (localUri != null && MessageType.IMAGE.getName().equals(type)) {
            try {
                Log.d(TAG, "local URI: " + localUri.trim());
    
                Uri fileUri = Uri.parse(localUri.trim());
    
    
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap = resizeBitmap(context, fileUri, options);  
    
                if (bitmap == null) {
                    String mimeType = null;
                    String extension = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());
                    if (extension != null) {
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    }
    
                    // When the extension is unknown, mimeType stays null and the file is decoded
                    // like any non-JPEG.
                    if (!"image/jpeg".equals(mimeType)) {
                        InputStream imageStream = context.getContentResolver().openInputStream(fileUri);
                        bitmap = BitmapFactory.decodeStream(imageStream);
                        imageStream.close();
                    }
                }
    
                if (bitmap != null) {
                    File newFile = File.createTempFile("upload", ".jpeg", context.getCacheDir());
                    FileOutputStream stream = new FileOutputStream(newFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                    IOUtils.close(stream);
    
                    this.localUri = Uri.fromFile(newFile).toString();
                    Log.d(TAG, "New local URI: " + localUri.trim());
    
                    // The JPEG file now holds the image, so the pixel memory is freed at once.
                    bitmap.recycle();
                    System.gc();
                }
            } catch (IOException ex) {
                Log.e(TAG, ex.getLocalizedMessage(), ex);
            }
        }
        return result;
    }

    /**
     * Returns a bitmap of about 1.2 million pixels when the source is larger. It returns null when
     * the source is already at or below that size or when decoding fails; failures go to the log
     * and Crashlytics. The stream is opened twice because the bounds-only pass consumes it.
     */
    private Bitmap resizeBitmap(Context context, Uri uri, BitmapFactory.Options options) {
        ContentResolver cr = context.getContentResolver();
        InputStream in = null;
        Bitmap bitmap = null;
        try {
            in = cr.openInputStream(uri);
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            in = null;

            int scale = 1;
            double finalSize = 1200000;
            int originalSize = options.outWidth * options.outHeight;

            // Finds the smallest integer scale whose square brings the pixel count to at most
            // 1.2M. Example: 4000x3000 is 12,000,000 pixels; scale 3 leaves about 1,333,333, still
            // too many, while scale 4 leaves 750,000, so the loop stops at 4.
            while ((originalSize * (1/Math.pow(scale,2))) > finalSize) {
                scale++;
            }
            Log.d(TAG, "scale = " + scale + ", orig-width: " + options.outWidth + ", orig-height: "
                    + options.outHeight);

            in = cr.openInputStream(uri);
            // scale stays 1 only when the image already fits, in which case nothing is decoded and
            // null is returned.
            if (scale > 1) {
                scale--;
                // scale to max possible inSampleSize that still yields an image larger than
                // target
                options = new BitmapFactory.Options();
                options.inSampleSize = scale;
                bitmap = BitmapFactory.decodeStream(in, null, options);

                // resize to desired dimensions
                int height = bitmap.getHeight();
                int width = bitmap.getWidth();
                Log.d(TAG, "1th scale operation dimenions - width: " + width + ", height: " + height);

                // Picks the dimensions that keep the decoded aspect ratio and whose product is
                // finalSize: y = sqrt(area / (w/h)) and x = y * w/h. Example: a 4:3 bitmap gives y
                // ≈ 948.7 and x ≈ 1264.9, so it is scaled to 1264x948, about 1.2M pixels.
                double y = Math.sqrt(finalSize / (((double) width) / height));
                double x = (y / height) * width;

                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) x, (int) y, true);
                bitmap.recycle();
                bitmap = scaledBitmap;

                System.gc();
            }
            in.close();

            if (bitmap != null) {
                Log.d(TAG, "bitmap size - width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            Crashlytics.logException(e);
        } catch(Exception e) {
            Crashlytics.logException(e);
            Log.d(TAG, "Exception", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
        
        return bitmap;
    }
}
