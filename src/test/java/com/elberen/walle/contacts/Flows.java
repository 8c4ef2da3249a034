package com.elberen.walle.contacts;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elberen.walle.coaching.Coach;
import com.elberen.walle.coaching.CoachmarkGenerator;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;

import standin.Device;
import standin.server.Store;

import static org.junit.Assert.assertTrue;

/** What the contacts tests do as a user: open the picker, sign up, wait, find rows. */
final class Flows {

    private Flows() {
    }

    /** Settles until the condition holds; the app's network calls and services run on their own threads. */
    static void await(Device device, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            Thread.sleep(250);
            device.settle();
        }
        assertTrue("timed out on:\n" + device.screen(), condition.getAsBoolean());
    }

    /** The user has read the camera's swipe hint, whose overlay takes the first touch. */
    static void hintRead(Device device) {
        CoachmarkGenerator.markAsRead(device.app, Coach.getKey(device.app, Coach.SWIPE_LEFT_FOR_CONTACTS));
    }

    /** Another app shares a picture into TrumpIt; the user goes on from the editor to the picker. */
    static ListView openPicker(Device device) throws IOException, InterruptedException {
        File picture = new File(device.app.getCacheDir(), "shared.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(Device.png(Color.RED, 64, 48));
        }
        device.startActivity(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture)));
        device.click("displayImage_next_button");
        // The edited picture is saved in the background, then handed to the picker.
        await(device, () -> ((android.widget.ImageView) device.find("attachedImage")).getDrawable() != null);
        return (ListView) ((ViewGroup) device.find("swipeToRefresh")).getChildAt(1);
    }

    /** Signs up through the intro tour with a US number, up to the invite step. */
    static void signUp(Device device, String nationalNumber, String username) throws InterruptedException {
        device.launch();
        device.click("registerButton");
        device.clickItem("select_dialog_listview", "United States");
        device.type("phoneNumber", nationalNumber);
        device.click("sendCodeBtn");
        await(device, () -> {
            Store.User user = device.server.store.userByPhone("+1" + nationalNumber);
            return user != null && user.code != null;
        });
        device.type("pinEntry", device.server.store.userByPhone("+1" + nationalNumber).code);
        await(device, () -> device.screen().contains("#goBtn"));
        device.click("goBtn");
        if (device.screen().contains("#username")) {
            device.type("username", username);
            device.click("registerButton");
        }
        await(device, () -> device.screen().contains("#add_friends_button1"));
    }

    /** The shown row of a list that holds a view with that text. */
    static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (holds(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row '" + text + "'");
    }

    static boolean holds(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holds(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps the row that shows that text. */
    static void tapRow(Device device, ListView list, String text) {
        View row = row(list, text);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        device.settle();
    }
}
