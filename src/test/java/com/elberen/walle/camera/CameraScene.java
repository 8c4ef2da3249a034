package com.elberen.walle.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.elberen.walle.widgets.WhiteBoard;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.CameraShadow;
import standin.Device;
import standin.server.Store;

/**
 * What the camera tests share: the device of alice, who signed up earlier, on the main screen's
 * camera page or in her conversation with bob, and what the camera and the editor show.
 */
final class CameraScene {

    static final String ME = "+12015550123";
    static final String BOB = "+12015550124";
    /** What the front camera (the first one used) and the back camera see. */
    static final int FRONT_SCENE = CameraShadow.SCENE[1];
    static final int BACK_SCENE = CameraShadow.SCENE[0];
    /** The toolbar's third colour, green, as the pen lays it: at alpha 235 over the front scene. */
    static final int GREEN_STROKE = 0xFF4F9D44;
    /** The colour of bob's picture. */
    static final int GREEN = 0xFF00FF00;

    final Device device;
    final Store store;
    Store.Conversation conversation;

    CameraScene() throws IOException {
        device = Device.boot();
        store = device.server.store;
        device.signedUp(ME, "alice_1");
    }

    /** Starts the app on the main screen's camera page; the first tap reads the page's hint away. */
    CameraScene onCameraPage() {
        device.launch();
        device.tap("coachmark_title");
        return this;
    }

    /**
     * Bob's conversation with alice holds his picture of that colour; the app starts, and alice
     * goes to the inbox and opens it.
     */
    CameraScene inThreadWithBobsPicture(int color) {
        store.createUser(BOB).username = "bob_2";
        conversation = new Store.Conversation();
        conversation.id = store.nextId();
        conversation.title = BOB + "," + ME;
        conversation.members.add(BOB);
        conversation.members.add(ME);
        conversation.createdAt = conversation.modifiedAt = Store.now();
        Store.Message m = new Store.Message();
        m.id = store.nextId();
        m.conversationId = conversation.id;
        m.fromUser = BOB;
        m.text = "look";
        m.type = m.attachmentType = "image";
        m.attachmentUrl = store.putFile(Device.png(color, 40, 30), "image/png", ".png");
        m.createdAt = m.modifiedAt = Store.now();
        synchronized (store) {
            store.conversations.put(conversation.id, conversation);
            store.messages.put(m.id, m);
        }
        device.launch();
        device.click("camera_conversation_button");
        device.clickItem("list", "0");
        return this;
    }

    /** Alice's messages in her conversation with bob on the server, oldest first. */
    List<Store.Message> sentToBob() {
        List<Store.Message> sent = new ArrayList<>();
        synchronized (store) {
            for (Store.Message m : store.messages.values()) {
                if (m.conversationId == conversation.id && ME.equals(m.fromUser)) {
                    sent.add(m);
                }
            }
        }
        return sent;
    }

    /** The picture a message on the server carries. */
    Bitmap picture(Store.Message message) {
        Store.File file = store.file(message.attachmentUrl.substring(message.attachmentUrl.lastIndexOf('/') + 1));
        return BitmapFactory.decodeByteArray(file.data, 0, file.data.length);
    }

    /**
     * Settles until the condition holds: the app decodes, saves and uploads on its own threads,
     * which settling alone does not wait for.
     */
    void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Still waiting; the screen:\n" + device.screen());
            }
            device.settle();
        }
    }

    /** Taps the shutter and waits for the editor. */
    void shoot() {
        device.click("camera_shutter_button");
        awaitEditor();
    }

    /** Waits for the editor to show its picture. */
    void awaitEditor() {
        await(() -> showsOnTop("editor_whiteboard")
                && ((WhiteBoard) device.find("editor_whiteboard")).getDrawable() != null);
    }

    /** Waits for alice's messages to bob on the server to come to so many. */
    List<Store.Message> awaitSentToBob(int count) {
        await(() -> sentToBob().size() >= count);
        return sentToBob();
    }

    /** Whether the screen on top (the activity, not those under it) shows a view with that id. */
    boolean showsOnTop(String idName) {
        View root = device.current().getWindow().getDecorView();
        View view = root.findViewById(root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName()));
        return view != null && view.isShown();
    }

    /** The picture the editor shows, as drawn on screen. */
    Bitmap editorPicture() {
        return ((WhiteBoard) device.find("editor_whiteboard")).getBitmap();
    }

    /** The bitmap an image view shows. */
    static Bitmap shown(View imageView) {
        return ((BitmapDrawable) ((ImageView) imageView).getDrawable()).getBitmap();
    }

    /** Whether two colours match within what JPEG and WEBP coding change. */
    static boolean near(int expected, int actual) {
        return Math.abs(((expected >> 16) & 0xff) - ((actual >> 16) & 0xff)) <= 6
                && Math.abs(((expected >> 8) & 0xff) - ((actual >> 8) & 0xff)) <= 6
                && Math.abs((expected & 0xff) - (actual & 0xff)) <= 6;
    }
}
