package com.elberen.walle.camera;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elberen.walle.R;
import com.elberen.walle.adapters.WalleContactsArrayAdapter.ContactPickerItem;
import com.elberen.walle.utils.MediaUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.DeviceTestRunner;
import standin.server.OtherUser;
import standin.server.Store;

import static com.elberen.walle.camera.CameraScene.BOB;
import static com.elberen.walle.camera.CameraScene.FRONT_SCENE;
import static com.elberen.walle.camera.CameraScene.GREEN;
import static com.elberen.walle.camera.CameraScene.GREEN_STROKE;
import static com.elberen.walle.camera.CameraScene.ME;
import static com.elberen.walle.camera.CameraScene.near;
import static com.elberen.walle.camera.CameraScene.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 5 and 6: a new picture from the main screen goes to the friends and contacts picked for
 * it; from a thread, the camera and edit buttons send into that conversation.
 */
@RunWith(DeviceTestRunner.class)
public class SendPictureTest {

    private static final String ERIN = "+12015550105";

    private CameraScene scene;

    @After
    public void tearDown() {
        scene.device.server.stop();
    }

    @Test
    public void newPictureGoesToThePickedFriendAndThePickedContactIsInvited() throws Exception {
        scene = new CameraScene();
        new OtherUser(scene.device.server, BOB, "bob_2");
        scene.device.contacts.add("Bob Stone", "(201) 555-0124");
        scene.device.contacts.add("Erin Green", "(201) 555-0105");
        scene.onCameraPage();
        scene.shoot();
        scene.device.click("displayImage_draw_button");
        scene.device.click("color_btn_g");
        scene.device.drag("editor_whiteboard", 40, 150, 280, 150);

        scene.device.click("displayImage_next_button");
        scene.await(() -> ((ImageView) scene.device.find("attachedImage")).getDrawable() instanceof BitmapDrawable);
        Bitmap attached = shown(scene.device.find("attachedImage"));
        assertTrue(near(GREEN_STROKE, attached.getPixel(attached.getWidth() / 2, attached.getHeight() * 150 / 470)));
        ListView list = (ListView) ((ViewGroup) scene.device.find("swipeToRefresh")).getChildAt(1);
        scene.device.pullDown("swipeToRefresh");
        scene.await(() -> rows(list).equals(Arrays.asList("Friends", "Bob Stone", "Contacts", "Erin Green")));
        // The only friend comes checked; sent unchecked, the picture and text stay for a later send.
        assertTrue(list.isItemChecked(1));
        tapRow(scene, list, 1);
        scene.device.type("lpnSendBar_editText", "Look!");
        scene.device.click("responseSendBtn");
        assertEquals("Please select at least one contact", ShadowToast.getTextOfLatestToast());
        assertTrue(scene.store.conversations.isEmpty() && scene.device.smsSent().isEmpty());
        tapRow(scene, list, 1);
        tapRow(scene, list, 3);
        scene.device.click("responseSendBtn");

        scene.await(() -> scene.store.conversationWith(Arrays.asList(BOB, ME)) != null);
        scene.conversation = scene.store.conversationWith(Arrays.asList(BOB, ME));
        Store.Message sent = scene.awaitSentToBob(1).get(0);
        assertEquals("Look!", sent.text);
        Bitmap picture = scene.picture(sent);
        assertTrue(near(GREEN_STROKE, picture.getPixel(picture.getWidth() / 2, picture.getHeight() * 150 / 470)));
        assertTrue(near(FRONT_SCENE, picture.getPixel(picture.getWidth() / 2, picture.getHeight() * 300 / 470)));
        assertEquals(Collections.singletonList(ERIN + ": " + scene.device.app.getString(R.string.trumpit_invite)),
                scene.device.smsSent());
        scene.device.click("camera_conversation_button");
        scene.await(() -> "Bob".equals(((TextView) scene.device.find("title")).getText().toString()));
    }

    @Test
    public void aPictureSentBeforeItIsWrittenWaitsAndThenGoes() throws Exception {
        scene = new CameraScene();
        new OtherUser(scene.device.server, BOB, "bob_2");
        scene.device.contacts.add("Bob Stone", "(201) 555-0124");
        scene.onCameraPage();
        scene.shoot();
        String sending = scene.device.app.getString(R.string.sending);
        // The picture's file is made under this lock, so its write waits until send is tapped.
        synchronized (MediaUtils.class) {
            scene.device.click("displayImage_next_button");
            ListView list = (ListView) ((ViewGroup) scene.device.find("swipeToRefresh")).getChildAt(1);
            scene.device.pullDown("swipeToRefresh");
            scene.await(() -> rows(list).contains("Bob Stone"));
            scene.device.type("lpnSendBar_editText", "Look!");
            scene.device.click("responseSendBtn");
            assertTrue(scene.device.screen().contains(sending));
            assertTrue(scene.store.conversations.isEmpty());
        }
        scene.await(() -> scene.store.conversationWith(Arrays.asList(BOB, ME)) != null);
        scene.conversation = scene.store.conversationWith(Arrays.asList(BOB, ME));
        Store.Message sent = scene.awaitSentToBob(1).get(0);
        assertEquals("Look!", sent.text);
        assertEquals("image", sent.attachmentType);
        assertFalse(scene.device.screen().contains(sending));
    }

    @Test
    public void cameraButtonSendsThePictureToTheThread() throws Exception {
        scene = new CameraScene().inThreadWithBobsPicture(GREEN);

        scene.device.click("cameraBtn");
        scene.shoot();
        scene.device.click("displayImage_next_button");

        List<Store.Message> sent = scene.awaitSentToBob(1);
        assertEquals(1, sent.size());
        assertEquals("image", sent.get(0).attachmentType);
        Bitmap picture = scene.picture(sent.get(0));
        assertTrue(near(FRONT_SCENE, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2)));
        assertFalse(scene.showsOnTop("camera_shutter_button") || scene.showsOnTop("editor_whiteboard"));
    }

    @Test
    public void editButtonOpensTheShownPictureAndSendsTheEdit() throws Exception {
        scene = new CameraScene().inThreadWithBobsPicture(GREEN);

        scene.device.click("stickerBtn");
        scene.awaitEditor();
        Bitmap shown = scene.editorPicture();
        assertTrue(near(GREEN, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)));

        scene.device.click("displayImage_next_button");
        List<Store.Message> sent = scene.awaitSentToBob(1);
        assertEquals(1, sent.size());
        Bitmap picture = scene.picture(sent.get(0));
        assertTrue(near(GREEN, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2)));
    }

    private static void tapRow(CameraScene scene, ListView list, int position) {
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
        scene.device.settle();
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            rows.add(((ContactPickerItem) list.getItemAtPosition(i)).getName());
        }
        return rows;
    }
}
