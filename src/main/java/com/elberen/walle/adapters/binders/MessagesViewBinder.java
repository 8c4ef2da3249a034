/*
 * Binds a message row, choosing by the id of the view passed in: sender name, message text, a
 * Picasso-loaded preview, a formatted timestamp and error indicators. Names come from the cache in
 * NameCacheViewBinder. System messages have their phone numbers swapped for names, with R.string.I
 * as the first-person form when getName picks it. The public phoneNumberMatcher pattern is also
 * used by ConversationsViewBinder for inbox snippets.
 */
package com.elberen.walle.adapters.binders;

import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mediafriends.adapters.AdvancedCursorAdapter;
import com.squareup.picasso.Picasso;
import com.elberen.walle.R;
import com.elberen.walle.data.model.Message;
import com.elberen.walle.data.provider.WalleContent;
import com.elberen.walle.picasso.transformations.OrientationTransformation;
import com.elberen.walle.utils.DateUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessagesViewBinder extends NameCacheViewBinder implements AdvancedCursorAdapter.ViewBinder {

    /**
     * Finds a + followed by 2 to 15 digits, the first not 0. The text captured in group 1 by each
     * find is what gets replaced by a name.
     */
    public static Pattern phoneNumberMatcher = Pattern.compile("(\\+[1-9]\\d{1,14}.*?)+");

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        boolean handled = false;
        switch (view.getId()) {
            case R.id.name:
                final String phoneNumber = cursor.getString(columnIndex);
                String name = getName(view.getContext(), phoneNumber, false, true);
                ((TextView) view).setText(name);
                handled = true;
                break;
            case R.id.message:
                String msg = cursor.getString(columnIndex);
                final String type = cursor.getString(cursor.getColumnIndex(WalleContent.Dbmessages.Columns.TYPE.getName()));
                if("system".equals(type)) {
                    String msg2 = msg;
                    Matcher matcher = phoneNumberMatcher.matcher(msg);
                    while(matcher.find()) {
                        final String phoneNumber2 = matcher.group(1);
                        msg2 = msg2.replace(phoneNumber2, getName(view.getContext(), phoneNumber2, false, false, R.string.I));
                        msg = msg2;
                    }
                }
                ((TextView) view).setText(msg);
                // Null or empty text hides the view after the text is set.
                view.setVisibility(msg != null && msg.length() > 0 ?
                                    View.VISIBLE : View.GONE);
                handled = true;
                break;
            case R.id.preview:
                // The row is rebuilt as a Message to read its type, display URL and local URI.
                Message message = Message.fromCursor(cursor);
                if ("text".equals(message.getType())) {
                    view.setVisibility(View.GONE);
                } else {
                    String url = message.getDisplayUrl();
                    int placeholder = R.drawable.loading_circle_spinner;
                    // Video rows use a play-icon placeholder and the local URI, falling back to
                    // the bound column's value. A video_ prefix is added in both cases.
                    if ("video".equals(message.getType()) || "video".equals(message.getMediaType())) {
                        placeholder = R.drawable.ic_play_dark;
                        url = message.getLocalUri();
                        if (url != null && !url.trim().isEmpty()) {
                            Uri uri = Uri.parse(url);
                            if (uri != null) {
                                url = "video_" + url;
                            }
                        } else {
                            url = cursor.getString(columnIndex);
                            if (url != null) {
                                url = "video_" + url;
                            }
                        }
                    }
                    // centerCrop with fit scales the image to the view's measured size. Without a
                    // usable URL, the preview is hidden.
                    if (url != null && !url.isEmpty()) {
                        //Picasso caches transformed bitmaps, so we don't have to worry about doing this every time
                        Picasso.with(view.getContext()).load(url)
                                .transform(new OrientationTransformation(view.getContext(), false))
                                .placeholder(placeholder)
                                .centerCrop()
                                .fit()
                                .into(((ImageView) view));
                        view.setVisibility(View.VISIBLE);
                    } else {
                        view.setVisibility(View.GONE);
                    }
                }
                handled = true;
                break;
            case R.id.timestamp:
                String timestamp = cursor.getString(columnIndex);
                CharSequence prettyTime = DateUtils.formatForDisplay(view.getContext(), timestamp);
                ((TextView) view).setText(prettyTime);
                handled = true;
                break;
            // Both error views share one rule: any non-zero value in the bound column shows them.
            case R.id.errorIcon:
            case R.id.errorContainer:
                boolean isError = cursor.getInt(columnIndex) != 0;
                view.setVisibility(isError ? View.VISIBLE : View.GONE);
                handled = true;
                break;
        }
        return handled;
    }

}
