package com.elberen.walle.thread;

import android.graphics.Color;
import android.net.Uri;
import android.telephony.SmsManager;

import com.elberen.walle.data.factory.MessageFactory;
import com.elberen.walle.data.model.Conversation;
import com.elberen.walle.data.model.Message;
import com.elberen.walle.utils.ConversationUtils;
import com.elberen.walle.utils.DateUtils;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static com.elberen.walle.thread.ThreadScene.ME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import standin.Device;
import standin.DeviceTestRunner;

/** Job 9: replying in a thread of pictures that came by MMS. */
@RunWith(DeviceTestRunner.class)
public class MmsThreadTest {

    private static final String CAROL = "+12015550177";

    private ThreadScene scene;

    @After
    public void tearDown() {
        scene.device.server.stop();
    }

    @Test
    public void replyGoesOutAsAnSmsAndIsStoredLocally() throws Exception {
        scene = new ThreadScene();
        long mms = Long.parseLong(mmsThread());
        scene.openThread();
        assertTrue(scene.shows("mmsLabel"));

        scene.device.type("lpnSendBar_editText", "got it");
        scene.device.click("responseSendBtn");

        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(CAROL, sms.getDestinationAddress());
        assertEquals("got it", sms.getText());
        assertEquals(Arrays.asList(CAROL + ": a picture", ME + ": got it"), scene.storedMessages(mms));
        assertEquals(Arrays.asList("left +1 201-555-0177: a picture", "right Me: got it"), scene.bubbles());
        assertTrue(scene.store.messages.isEmpty());
    }

    /**
     * Carol's picture, as it is kept on the device when it came by MMS: in a conversation of
     * the MMS kind (a negative id), with the picture in a local file.
     */
    private String mmsThread() throws Exception {
        File picture = new File(scene.device.app.getFilesDir(), "mms.png");
        Files.write(picture.toPath(), Device.png(Color.YELLOW, 40, 30));
        String sent = DateUtils.toIso8601String(new DateTime().minusMinutes(3));
        Conversation conversation = new Conversation();
        conversation.setTitle(CAROL);
        conversation.setMembers(Arrays.asList(CAROL, ME));
        conversation.setCreatedAt(sent);
        conversation.setModifiedAt(sent);
        String id = ConversationUtils.insertMmsConversationIntoDb(scene.device.app, conversation);
        Message message = new Message();
        message.setId(1);
        message.setFromUser(CAROL);
        message.setConversationId(Long.parseLong(id));
        message.setText("a picture");
        message.setType("image");
        message.setMediaType("image");
        message.setMediaUri(Uri.fromFile(picture).toString());
        message.setCreatedAt(sent);
        message.setModifiedAt(sent);
        MessageFactory.insertMessageIntoDb(scene.device.app, message);
        return id;
    }
}
