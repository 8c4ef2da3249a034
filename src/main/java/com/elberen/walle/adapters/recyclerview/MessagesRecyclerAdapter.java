/*
 * Shows rows of a message cursor as chat bubbles in a RecyclerView. Each row's bubble type comes
 * from comparing its sender and display URL with the rows next to it, and that type sets the
 * layout and whether name, timestamp and spacer are shown. Text is filled through the pluggable
 * view binder. Clicks on a row or its preview carry the row position as a view tag, which is
 * turned back into a Message for the listener. swapCursor also indexes each row's URIs by
 * position.
 */
package com.elberen.walle.adapters.recyclerview;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mediafriends.adapters.AdvancedCursorAdapter;
import com.elberen.walle.R;
import com.elberen.walle.data.model.Message;
import com.elberen.walle.data.operations.OperationUtils;
import com.elberen.walle.data.provider.WalleContent;
import com.elberen.walle.utils.DroidBugUtils;

import hugo.weaving.DebugLog;

import java.util.HashMap;

public class MessagesRecyclerAdapter extends CursorRecyclerAdapter<MessagesRecyclerAdapter.ViewHolder>
    implements View.OnClickListener {
  private static final String TAG = MessagesRecyclerAdapter.class.getSimpleName();

  /**
   * Types come in blocks of four: inbound 0 to 3, outbound 4 to 7, system 8 to 11.
   * onCreateViewHolder picks the layout and name colour by comparing against the block edges, so
   * this order must stay.
   */
  private static final int TYPE_INBOUND_FIRST = 0;
  private static final int TYPE_INBOUND_MIDDLE = 1;
  private static final int TYPE_INBOUND_LAST = 2;
  private static final int TYPE_INBOUND_ONLY = 3;
  private static final int TYPE_OUTBOUND_FIRST = 4;
  private static final int TYPE_OUTBOUND_MIDDLE = 5;
  private static final int TYPE_OUTBOUND_LAST = 6;
  private static final int TYPE_OUTBOUND_ONLY = 7;
  private static final int TYPE_SYSTEM_FIRST = 8;
  private static final int TYPE_SYSTEM_MIDDLE = 9;
  private static final int TYPE_SYSTEM_LAST = 10;
  private static final int TYPE_SYSTEM_ONLY = 11;
  
  private OnItemClickedListener mOnItemClickedListener = null;
  private AdvancedCursorAdapter.ViewBinder mViewBinder = null;

  /**
   * Compared with each row's SENDER_ID to tell our own messages from inbound ones.
   */
  private final String ourPhoneNumber;

  //--- Find an image in the current cursor
  private HashMap<String, Integer> urlToPositionMap = new HashMap<>();


  public MessagesRecyclerAdapter(Context ctx, Cursor cursor) {
    super(cursor);

    ourPhoneNumber =  OperationUtils.getPhoneNumber(ctx);
  }

  @Override
  public void onBindViewHolderCursor(ViewHolder holder, Cursor cursor) {
    // Without a view binder nothing is filled and no position tags are set, so onClick finds no
    // tag on such rows.
    if (mViewBinder != null) {
      mViewBinder.setViewValue(holder.message, cursor, cursor.getColumnIndex(WalleContent.Dbmessages.Columns.MESSAGE.getName()));
      mViewBinder.setViewValue(holder.name, cursor, cursor.getColumnIndex(WalleContent.Dbmessages.Columns.SENDER_ID.getName()));
      mViewBinder.setViewValue(holder.timestamp, cursor, cursor.getColumnIndex(WalleContent.Dbmessages.Columns.CREATED_TIME.getName()));
      mViewBinder.setViewValue(holder.preview, cursor, cursor.getColumnIndex(WalleContent.Dbmessages.Columns.MEDIA_URL.getName()));
      if (holder.error != null) {
        mViewBinder.setViewValue(holder.error, cursor, cursor.getColumnIndex(WalleContent.Dbmessages.Columns.ERROR_STATUS.getName()));
      }

      // Both clickable views carry the row position, which onClick passes to
      // getMessageFromPosition.
      holder.root.setTag(cursor.getPosition());
      holder.preview.setTag(cursor.getPosition());
    }
  }

  @DebugLog
  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Types below TYPE_OUTBOUND_FIRST get the inbound bubble; outbound and system types share the
    // outbound layout.
    View v = LayoutInflater.from(parent.getContext())
            .inflate((viewType < TYPE_OUTBOUND_FIRST) ? R.layout.chat_bubble_inbound : R.layout.chat_bubble_outbound
                    , parent, false);
    ViewHolder vh = new ViewHolder(v, this);

    int titleColor = (viewType > TYPE_INBOUND_ONLY) ? R.color.trumpit_blue : R.color.chat_bubble_name;
    vh.name.setTextColor(parent.getContext().getResources().getColor(titleColor));

    // Each case only turns views on. Middle rows keep the layout's own visibility for name,
    // timestamp and spacer.
    switch (viewType) {
      case TYPE_INBOUND_FIRST:
      case TYPE_OUTBOUND_FIRST:
      case TYPE_SYSTEM_FIRST:
        vh.name.setVisibility(View.VISIBLE);
        vh.spacer.setVisibility(View.VISIBLE);
        break;

      case TYPE_INBOUND_MIDDLE:
      case TYPE_OUTBOUND_MIDDLE:
      case TYPE_SYSTEM_MIDDLE:
        break;

      case TYPE_INBOUND_LAST:
      case TYPE_OUTBOUND_LAST:
      case TYPE_SYSTEM_LAST:
        vh.timestamp.setVisibility(View.VISIBLE);
        break;

      case TYPE_INBOUND_ONLY:
      case TYPE_OUTBOUND_ONLY:
      case TYPE_SYSTEM_ONLY:
        vh.name.setVisibility(View.VISIBLE);
        vh.timestamp.setVisibility(View.VISIBLE);
        vh.spacer.setVisibility(View.VISIBLE);
        break;
    }

    return vh;
  }

  // Determine which kind of bubble we're rendering
  @Override
  public int getItemViewType(int position) {
    // true means the sender is not our number. Example: an inbound run of three rows sharing a
    // display URL gives FIRST, MIDDLE, LAST (0, 1, 2), and a lone row gives INBOUND_ONLY (3).
    boolean inbound = getFromUserFlag(position);
    boolean isFirst = isFirst(position);
    boolean isLast = isLast(position);

    int type;
    if (isFirst && isLast) {
      type = (inbound) ? TYPE_INBOUND_ONLY : TYPE_OUTBOUND_ONLY;
    } else if (isFirst) {
      type = (inbound) ? TYPE_INBOUND_FIRST : TYPE_OUTBOUND_FIRST;
    } else if (isLast) {
      type = (inbound) ? TYPE_INBOUND_LAST : TYPE_OUTBOUND_LAST;
    } else {
      type = (inbound) ? TYPE_INBOUND_MIDDLE : TYPE_OUTBOUND_MIDDLE;
    }

    return type;
  }


  /**
   * A row ends its group when there is no next row, the sender changes, or the next display URL is
   * null or differs. Past the end getMessageFromPosition returns null, so the final row is always
   * last.
   */
  private boolean isLast(int position) {
    boolean isLast = false;
    Message current = getMessageFromPosition(position);
    Message next = getMessageFromPosition(position + 1);

    if (next == null
            || !next.getFromUser().equals(current.getFromUser())
            || next.getDisplayUrl() == null
            || !next.getDisplayUrl().equals(current.getDisplayUrl())) {
      isLast = true;
    }
    return isLast;
  }

  /**
   * A row continues the group only if the previous row has the same sender and the current display
   * URL is non-null and equal to it. A row with a null display URL therefore always starts a new
   * group.
   */
  private boolean isFirst(int position) {
    boolean isFirst = true;
    Message current = getMessageFromPosition(position);
    Message previous = (position >= 1) ? getMessageFromPosition(position - 1) : null;

    if (previous != null
            && previous.getFromUser().equals(current.getFromUser())) {
    	if (current.getDisplayUrl() != null &&
    			current.getDisplayUrl().equals(previous.getDisplayUrl())) {
        isFirst = false;
      }
    }
    return isFirst;
  }

  public AdvancedCursorAdapter.ViewBinder getViewBinder() {
    return mViewBinder;
  }

  public void setViewBinder(AdvancedCursorAdapter.ViewBinder viewBinder) {
    mViewBinder = viewBinder;
  }

  /**
   * Text made only of whitespace counts as empty. With no cursor, or a position that can't be
   * reached, the result is false.
   */
  private boolean hasText(int position) {
    boolean hasText = false;

    Cursor c = getCursor();
    if (c != null && c.moveToPosition(position)) {
      String msg = c.getString(c.getColumnIndex(WalleContent.Dbmessages.Columns.MESSAGE.getName()));
      if (msg != null && msg.trim().length() > 0) {
        hasText = true;
      }
    }
    return hasText;
  }


  /**
   * Defaults to true (inbound) when there is no cursor or the position can't be reached. A null
   * sender is handed to DroidBugUtils.bugSniffer1970.
   */
  private boolean getFromUserFlag(int position) {
    String owner;
    boolean result = true;

    Cursor c = getCursor();
    if (c != null && c.moveToPosition(position)) {
      owner = c.getString(c.getColumnIndex(WalleContent.Dbmessages.Columns.SENDER_ID.getName()));

      if (owner == null) {
        // Should never happen
        result = DroidBugUtils.bugSniffer1970(MessagesRecyclerAdapter.class.getSimpleName(), c);
      } else {
        result = owner.equals(ourPhoneNumber) ? false : true;
      }
    }

    return result;
  }

  /**
   * Any non-zero ERROR_STATUS counts as an error; with no cursor the result is false.
   */
  public boolean isError(int position) {
    int errorCode;
    boolean result = false;

    Cursor c = getCursor();
    if (c != null && c.moveToPosition(position)) {
      errorCode = c.getInt(c.getColumnIndex(WalleContent.Dbmessages.Columns.ERROR_STATUS.getName()));
      result = (errorCode != 0) ? true : false;
    }

    return result;
  }

  public boolean hasCursor() {
    return getCursor() != null ? true : false;
  }

  @Override
  public void onClick(View v) {
    if (mOnItemClickedListener != null) {
      // The listener gets null if the tagged row is no longer in the cursor.
      mOnItemClickedListener.onItemClick(v, getMessageFromPosition((Integer) v.getTag()));
    }
  }

  public void setOnItemClickedListener(OnItemClickedListener onItemClickedListener) {
    mOnItemClickedListener = onItemClickedListener;
  }

  //--- Build ViewHolder Objects
  public class ViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.name)
    TextView name;

    @BindView(R.id.message)
    TextView message;

    @BindView(R.id.timestamp)
    TextView timestamp;

    @BindView(R.id.preview)
    ImageView preview;

    @Nullable
    @BindView(R.id.errorIcon)
    View error;

    @BindView(R.id.spacer)
    View spacer;

    View root;

    /**
     * ButterKnife.bind runs the generated binder to fill the annotated fields. root keeps the item
     * view so the adapter can tag it, and the adapter listens for clicks on both the row and its
     * preview.
     */
    public ViewHolder(View itemView, View.OnClickListener listener) {
      super(itemView);
      root = itemView;
      ButterKnife.bind(this, itemView);
      itemView.setOnClickListener(listener);
      preview.setOnClickListener(listener);
    }

  }


  //--- Message Retrieval
  public interface OnItemClickedListener {
    void onItemClick(View v, Message message);
  }

  /**
   * Moves the shared cursor, so a caller must read what it needs from the cursor first. Positions
   * outside the cursor give null.
   */
  public Message getMessageFromPosition(int position) {

    Cursor c = getCursor();

    Message result =
          (c != null && c.moveToPosition(position) && !c.isAfterLast() && !c.isBeforeFirst())
          ? Message.fromCursor(c) : null;

    return result;
  }

  /**
   * Only URLs that swapCursor recorded for the current cursor have a position; the stored Integer
   * is unboxed on return.
   */
  public int getPositionForUrl(String url) {
    return urlToPositionMap.get(url);
  }

  @Override
  public Cursor swapCursor(Cursor newCursor) {
    // The index is rebuilt for every new cursor; a null or empty cursor leaves it empty.
    urlToPositionMap.clear();
    if (newCursor != null && newCursor.moveToFirst()) {
      do {
        Message msg = Message.fromCursor(newCursor);

        // Both URIs of a row point to its position. A URI shared by several rows keeps the last
        // row's position.
        urlToPositionMap.put(msg.getLocalUri(), newCursor.getPosition());
        urlToPositionMap.put(msg.getMediaUri(), newCursor.getPosition());
      } while (newCursor.moveToNext());

      // Rewinds after the scan so the cursor reaches the superclass at its first row.
      newCursor.moveToFirst();
    }
    return super.swapCursor(newCursor);
  }

}
