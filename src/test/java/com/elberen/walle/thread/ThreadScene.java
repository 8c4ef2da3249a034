package com.elberen.walle.thread;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elberen.walle.R;
import com.elberen.walle.data.provider.WalleContent.Dbmessages;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import standin.Device;
import standin.server.OtherUser;
import standin.server.Store;

/**
 * What the thread tests share: the device of alice, who signed up earlier, and bob, who writes to
 * her from his own phone through the server; a conversation's history on the server; and what the
 * thread screen shows.
 */
final class ThreadScene {

    static final String ME = "+12015550123";
    static final String BOB = "+12015550124";
    static final String BOB_SHOWN = "+1 201-555-0124";

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

    final Device device;
    final Store store;
    final OtherUser bob;
    long conversation;
    private String lastPicture;

    ThreadScene() throws IOException {
        device = Device.boot();
        store = device.server.store;
        device.signedUp(ME, "alice_1");
        bob = new OtherUser(device.server, BOB, "bob_2");
    }

    /** Bob starts his conversation with alice, titled by its numbers as the app titles them. */
    ThreadScene conversation() throws IOException {
        conversation = bob.conversation(BOB + "," + ME, ME);
        return this;
    }

    /**
     * A message of the conversation's history on the server, sent that many minutes ago: a
     * picture of that colour, or (colour 0) a text reply to the last picture, as the app sends it.
     */
    Store.Message said(String from, String text, int color, int minutesAgo) {
        Store.Message m = new Store.Message();
        m.id = store.nextId();
        m.conversationId = conversation;
        m.fromUser = from;
        m.text = text;
        m.type = color != 0 ? "image" : "text";
        m.attachmentType = "image";
        if (color != 0) {
            lastPicture = store.putFile(Device.png(color, 40, 30), "image/png", ".png");
        }
        m.attachmentUrl = lastPicture;
        m.createdAt = m.modifiedAt = OffsetDateTime.now(ZoneOffset.UTC).minusMinutes(minutesAgo).format(ISO);
        synchronized (store) {
            store.messages.put(m.id, m);
        }
        return m;
    }

    /** Starts the app, goes to the inbox and taps the conversation there (the newest, on top). */
    void openThread() {
        device.launch();
        device.click("camera_conversation_button");
        device.clickItem("list", "0");
    }

    RecyclerView messageList() {
        return (RecyclerView) device.find("list");
    }

    /** The row of the message list at that adapter position, as laid out on screen. */
    View messageRow(int position) {
        return messageList().getLayoutManager().findViewByPosition(position);
    }

    /**
     * The message rows on screen, top first, as "left" or "right" (the side of the bubble), the
     * name over it when shown, the text and "!" when the row shows the error mark.
     */
    List<String> bubbles() {
        RecyclerView list = messageList();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView message = row.findViewById(R.id.message);
            TextView name = row.findViewById(R.id.name);
            View error = row.findViewById(R.id.errorIcon);
            int[] at = new int[2];
            message.getLocationInWindow(at);
            boolean left = at[0] + message.getWidth() / 2 < list.getWidth() / 2;
            rows.add((left ? "left " : "right ")
                    + (name.getVisibility() == View.VISIBLE ? name.getText() + ": " : "")
                    + message.getText()
                    + (error != null && error.getVisibility() == View.VISIBLE ? " !" : ""));
        }
        return rows;
    }

    /** The rows of the members list, as "name number". */
    List<String> members() {
        ListView list = (ListView) device.find("list");
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.name);
            if (name != null) {
                rows.add(name.getText() + " " + ((TextView) row.findViewById(R.id.number)).getText());
            }
        }
        return rows;
    }

    /**
     * In the open contact picker, the user pulls the list, so that the address book goes up and
     * its users come back as friends, checks the friend of that name and taps the picker's button.
     */
    void pickFriend(String name) throws InterruptedException {
        device.pullDown("swipeToRefresh");
        for (int i = 0; i < 60 && !device.screen().contains('"' + name + '"'); i++) {
            Thread.sleep(250);
            device.settle();
        }
        device.clickItem("swipeToRefresh", name);
        device.click("new_contacts_button");
    }

    /** The colour at the middle of the picture the pager shows. */
    int pagerColor() {
        ImageView picture = (ImageView) device.find("background");
        Bitmap bitmap = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** Whether a view with that id is on screen. */
    boolean shows(String idName) {
        try {
            device.find(idName);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** The device's stored messages of a conversation, oldest first, as "from: text" (+ " !" when failed). */
    List<String> storedMessages(long conversationId) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = device.app.getContentResolver().query(Dbmessages.CONTENT_URI, null,
                Dbmessages.Columns.CONVERSATION_ID.getName() + "=?", new String[]{String.valueOf(conversationId)},
                Dbmessages.Columns.CREATED_TIME.getName() + " ASC")) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndex(Dbmessages.Columns.SENDER_ID.getName())) + ": "
                        + c.getString(c.getColumnIndex(Dbmessages.Columns.MESSAGE.getName()))
                        + (c.getInt(c.getColumnIndex(Dbmessages.Columns.ERROR_STATUS.getName())) != 0 ? " !" : ""));
            }
        }
        return rows;
    }

    /** The message the server got last. */
    Store.Message newestOnServer() {
        synchronized (store) {
            Store.Message newest = null;
            for (Store.Message m : store.messages.values()) {
                newest = m;
            }
            return newest;
        }
    }

    /** The server's messages of the conversation, oldest first, as "from: text". */
    List<String> serverMessages() {
        List<String> rows = new ArrayList<>();
        synchronized (store) {
            for (Store.Message m : store.messages.values()) {
                if (m.conversationId == conversation) {
                    rows.add(m.fromUser + ": " + m.text);
                }
            }
        }
        return rows;
    }
}
