/*
 * Fills one inbox row from a conversation cursor, choosing the work by the id of the view being
 * bound and returning true for each view it handles. The preview is loaded through Picasso into
 * the container, and the title turns a comma-separated list of numbers into contact first names.
 * The avatar comes from the per-binder bitmap cache inherited from ImageCacheViewBinder. Title,
 * timestamp and snippet are bold while the row's IS_UNREAD value is above zero. removeDuplicates
 * is the helper the title uses to collapse repeated numbers.
 */
package com.elberen.walle.adapters.binders;

import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mediafriends.adapters.AdvancedCursorAdapter;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.elberen.walle.R;
import com.elberen.walle.data.operations.OperationUtils;
import com.elberen.walle.data.provider.WalleContent;
import com.elberen.walle.picasso.transformations.ClipTransformation;
import com.elberen.walle.picasso.transformations.OrientationTransformation;
import com.elberen.walle.utils.ColorUtils;
import com.elberen.walle.utils.ConversationUtils;
import com.elberen.walle.utils.DateUtils;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConversationsViewBinder extends ImageCacheViewBinder implements AdvancedCursorAdapter.ViewBinder {

    public static final String TAG = ConversationsViewBinder.class.getName();
    /**
     * Matches a whole string made only of numbers, each a + followed by 2 to 15 digits with the
     * first digit not 0, each optionally followed by a comma, such as "+15551234567,+15559876543".
     * The title uses it to tell a member list from other text.
     */
    public static Pattern phoneNumberList = Pattern.compile("^((\\+[1-9]\\d{1,14},?)+)$");

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        boolean handled = false;
        switch (view.getId()) {
            case R.id.inbox_container:
                // The preview source prefers the local media URI and falls back to the bound
                // column's value when that URI is null or blank.
                String previewUrlColumnName = WalleContent.Dbmessages.Columns.LOCAL_MEDIA_URI.getName();
                String previewUrlStr = cursor.getString(cursor.getColumnIndex(previewUrlColumnName));
                String localMediaType = cursor.getString(cursor.getColumnIndex(WalleContent.Dbmessages.Columns.TYPE.getName()));
                // TYPE decides the media kind when it is already video or image; any other value
                // defers to MEDIA_TYPE.
                if (!"video".equals(localMediaType) && !"image".equals(localMediaType)) {
                    localMediaType = cursor.getString(cursor.getColumnIndex(WalleContent.Dbmessages.Columns.MEDIA_TYPE.getName()));
                }
                if ("video".equals(localMediaType)) {
                    if (previewUrlStr != null && !previewUrlStr.trim().isEmpty()) {
                        Uri uri = Uri.parse(previewUrlStr);
                        if (uri != null) {
                            // Video sources get a video_ prefix before being handed to Picasso, in
                            // both the local-URI branch and the fallback branch.
                            previewUrlStr = "video_" + previewUrlStr;
                        }
                    } else {
                        previewUrlStr = cursor.getString(columnIndex);
                        if (previewUrlStr != null && !previewUrlStr.isEmpty()) {
                            previewUrlStr = "video_" + previewUrlStr;
                        }
                    }
                } else {
                    if (previewUrlStr == null || previewUrlStr.trim().length() == 0) {
                        previewUrlStr = cursor.getString(columnIndex);
                    }
                }
                // When no source is found, nothing is loaded and handled stays false, so the
                // method returns false for this view.
                if (!handled && previewUrlStr != null && !previewUrlStr.isEmpty()) {
                    //Picasso caches transformed bitmaps, so we don't have to worry about doing this every time
                    OrientationTransformation orientationTransformation = new OrientationTransformation(view.getContext(), false);
                    ClipTransformation clipTransformation = new ClipTransformation();
                    // The into call casts the container to Picasso's Target, so the view bound to
                    // inbox_container must implement it.
                    Picasso.with(view.getContext())
                            .load(previewUrlStr)
                            .transform(orientationTransformation)
                            .transform(clipTransformation)
                            .placeholder(R.drawable.loading_circle_spinner)
                            .into(((Target) view));
                    handled = true;
                }
                break;
            case R.id.title:
                //title set to conversation members
                String memberList = cursor.getString(columnIndex);
                Matcher m = phoneNumberList.matcher(memberList);
                if (m.matches()) {
                    // Example: if the user's number is +1666, "+1555,+1555,+1666" collapses to
                    // +1555 and +1666, the own number is skipped, and the title is the first name
                    // for +1555. If every number is the user's, the me string is used.
                    String conversationName = "";
                    String me = OperationUtils.getPhoneNumber(view.getContext());
                    String[] nameArray = memberList.split(",");
                    nameArray = removeDuplicates(nameArray);
                    for (String number : nameArray) {
                        if (!number.equals(me)) {
                            conversationName += getName(view.getContext(), number, true, false) + ", ";
                        }
                    }
                    if (conversationName.length() > 0) {
                        conversationName = conversationName.substring(0, conversationName.length() - 2);//remove trailing ", "
                    } else {
                        conversationName = view.getContext().getString(R.string.me);
                    }
                    ((TextView) view).setText(conversationName);
                } else {
                    ((TextView) view).setText(memberList);
                }
                // The title colour is chosen from the row position alone, not from the
                // conversation.
                int color = ColorUtils.getInstance(view.getContext()).getColorForInt(cursor.getPosition());
                ((TextView) view).setTextColor(color);
                boolean titleIsUnread = cursor.getInt(cursor.getColumnIndex(WalleContent.Dbmessages.Columns.IS_UNREAD.getName())) > 0;
                ((TextView) view).setTypeface(Typeface.DEFAULT, titleIsUnread ? Typeface.BOLD : Typeface.NORMAL);
                handled = true;
                break;
            case R.id.timestamp:
                String timestamp = cursor.getString(columnIndex);
                CharSequence prettyTime = DateUtils.formatForDisplay(view.getContext(), timestamp);
                ((TextView) view).setText(prettyTime);
                boolean timestampIsUnread = cursor.getInt(cursor.getColumnIndex(WalleContent.Dbmessages.Columns.IS_UNREAD.getName())) > 0;
                ((TextView) view).setTypeface(Typeface.DEFAULT, timestampIsUnread ? Typeface.BOLD : Typeface.NORMAL);
                handled = true;
                break;
            case R.id.errorContainer:
                // Any non-zero value in the bound column shows the error container.
                boolean isError = cursor.getInt(columnIndex) != 0;
                view.setVisibility(isError ? View.VISIBLE : View.GONE);
                handled = true;
                break;
            case R.id.avatar:
                // The bound column's value is passed on as the conversation id used both for the
                // member query and as the avatar cache key.
                String conversationMembers = cursor.getString(columnIndex);
                ((ImageView) view).setImageBitmap(getConversationAvatarBitmap(view.getContext(), conversationMembers));
                handled = true;
                break;
            case R.id.unreadCounter:
                int unreadCount = cursor.getInt(columnIndex);
                // Only visibility is set here; the count itself is not displayed.
                view.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
                handled = true;
                break;
            case R.id.snippet:
                String text = cursor.getString(columnIndex);
                // Null, empty or whitespace-only text hides the snippet.
                boolean valid = text != null && text.trim().length() > 0;
                if(valid) {
                    String type = cursor.getString(cursor.getColumnIndex(WalleContent.Dbmessages.Columns.TYPE.getName()));
                    // For system messages, each number found by MessagesViewBinder's pattern is
                    // replaced with getName's result, called with firstPerson false.
                    if("system".equals(type)) {
                        String text2 = text;
                        Matcher matcher = MessagesViewBinder.phoneNumberMatcher.matcher(text);
                        while(matcher.find()) {
                            final String phoneNumber = matcher.group(1);
                            text2 = text2.replace(phoneNumber, getName(view.getContext(), phoneNumber, false, false));
                            text = text2;
                        }
                    }
                    view.setVisibility(View.VISIBLE);
                    ((TextView) view).setText(text);
                } else {
                    view.setVisibility(View.GONE);
                }
                handled = true;
                // The typeface is applied even when the snippet is hidden.
                boolean snippetIsUnread = cursor.getInt(cursor.getColumnIndex(WalleContent.Dbmessages.Columns.IS_UNREAD.getName())) > 0;
                ((TextView) view).setTypeface(Typeface.DEFAULT, snippetIsUnread ? Typeface.BOLD : Typeface.NORMAL);
                break;
            case R.id.mmsLabel:
                long conversationId = cursor.getLong(columnIndex);
                // The label shows only when the conversation id maps to the MMS type.
                ConversationUtils.ConversationType conversationType = ConversationUtils.getConversationType(conversationId);
                if (conversationType == ConversationUtils.ConversationType.MMS) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Collapses runs of equal neighbours in place, using read index i and write index j, then
     * returns a copy of the first j + 1 slots. Only adjacent entries are compared, so
     * ["a","a","b","a"] gives ["a","b","a"]. Arrays shorter than two are returned as given, and
     * the argument's contents are overwritten.
     */
    public static String[] removeDuplicates(String[] a) {
        if (a.length < 2) {
            return a;
        }
        int j = 0;
        int i = 1;
        while (i < a.length) {
            if (a[i].equals(a[j])) {
                i++;
            } else {
                j++;
                a[j] = a[i];
                i++;
            }
        }
        return Arrays.copyOf(a, j + 1);
    }

}
