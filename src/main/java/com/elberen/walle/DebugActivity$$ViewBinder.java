/*
 * Connects the debug activity's layout to its code. bind looks up the toolbar and utility text
 * field and stores them in the target's fields. It then finds each action button, records it in an
 * InnerUnbinder and attaches a debounced click listener that forwards the click to the matching
 * target method. The returned unbinder is what later undoes this: its unbind clears the two target
 * fields and detaches every listener, and it throws on any call after the first. bind must run
 * after the layout holding these ids is in place.
 */
package com.elberen.walle;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

/**
 * Bound to DebugActivity or a subclass, so every field and click method reached through target is
 * one the activity declares, with matching parameter types.
 */
public class DebugActivity$$ViewBinder<T extends com.elberen.walle.DebugActivity>
    implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    // The unbinder is created first so each button can be stored in it right after it is found;
    // createUnbinder is the protected hook that lets a subclass supply its own InnerUnbinder.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    // Reused for every lookup below; each value is consumed by the next two statements before the
    // following lookup overwrites it.
    View view;
    // A required lookup: if the layout has no view with this id, Butter Knife raises an error
    // whose message includes the quoted description, here naming the toolbar field.
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    // castView casts to the field's declared type, Toolbar here, inferred from the assignment; a
    // view of another type produces an error naming the same field.
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.utilityField, "field 'utilityField'");
    target.utilityField = finder.castView(view, R.id.utilityField, "field 'utilityField'");
    // The description names the handler method rather than a field, so a missing button is
    // reported against deleteMessages.
    view = finder.findRequiredView(source, R.id.deleteMessagesBtn, "method 'deleteMessages'");
    // Kept on the unbinder so unbind can later detach this listener.
    unbinder.deleteMessagesView = view;
    // The debouncing listener ignores further clicks until the main thread re-enables it, so a
    // rapid double tap runs the handler only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // deleteMessages takes a plain View, so the clicked view is passed on without any cast.
        target.deleteMessages(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.scanGalleryAlarmBtn, "method 'scanGalleryAlarmBtn'");
    unbinder.scanGalleryAlarmView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // castParam casts the clicked View to the Button parameter the handler declares; the
        // strings name the listener method, the handler and the parameter indexes for the error
        // raised if the cast fails.
        target.scanGalleryAlarmBtn(finder.castParam(p0, "doClick", 0, "scanGalleryAlarmBtn", 0));
      }
    });
    view = finder.findRequiredView(source, R.id.postUserBtn, "method 'postUserBtn'");
    unbinder.postUserView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.postUserBtn(finder.castParam(p0, "doClick", 0, "postUserBtn", 0));
      }
    });
    view = finder.findRequiredView(source, R.id.userConfirmBtn, "method 'userConfirmBtn'");
    unbinder.userConfirmView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.userConfirmBtn(finder.castParam(p0, "doClick", 0, "userConfirmBtn", 0));
      }
    });
    view = finder.findRequiredView(source, R.id.userConfirmCodeBtn, "method 'userConfirmCodeBtn'");
    unbinder.userConfirmCodeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.userConfirmCodeBtn(finder.castParam(p0, "doClick", 0, "userConfirmCodeBtn", 0));
      }
    });
    view = finder.findRequiredView(source, R.id.postConversationBtn, "method 'postConversationBtn'");
    unbinder.postConversationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.postConversationBtn(finder.castParam(p0, "doClick", 0, "postConversationBtn", 0));
      }
    });
    view = finder.findRequiredView(source, R.id.requestSyncBtn, "method 'requestSync'");
    unbinder.requestSyncView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.requestSync(finder.castParam(p0, "doClick", 0, "requestSync", 0));
      }
    });
    view = finder.findRequiredView(source, R.id.queryWalleFriends, "method 'queryWalleFriends'");
    unbinder.queryWalleFriendsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.queryWalleFriends(finder.castParam(p0, "doClick", 0, "queryWalleFriends", 0));
      }
    });
    view = finder.findRequiredView(source, R.id.lockscreenSettingsBtn, "method 'launchLockscreenSettings'");
    unbinder.lockscreenSettingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.launchLockscreenSettings(finder.castParam(p0, "doClick", 0, "launchLockscreenSettings", 0));
      }
    });
    // The description repeats the handler name exactly as DebugActivity spells it, so a lookup
    // error points at that method.
    view = finder.findRequiredView(source, R.id.queryConversationsBtn, "method 'queryCovnersations'");
    unbinder.queryConversationsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.queryCovnersations(finder.castParam(p0, "doClick", 0, "queryCovnersations", 0));
      }
    });
    view = finder.findRequiredView(source, R.id.getMessagesBtn, "method 'getMessagesBtn'");
    unbinder.getMessagesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.getMessagesBtn(finder.castParam(p0, "doClick", 0, "getMessagesBtn", 0));
      }
    });
    view = finder.findRequiredView(source, R.id.dbQueueTestBtn, "method 'getDbQueue'");
    unbinder.dbQueueTestView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // getDbQueue declares no parameters, so the clicked view is dropped instead of cast.
        target.getDbQueue();
      }
    });
    view = finder.findRequiredView(source, R.id.coachTestBtn, "method 'getCoachmarkTest'");
    unbinder.coachTestView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.getCoachmarkTest();
      }
    });
    view = finder.findRequiredView(source, R.id.uploadContactsBtn, "method 'uploadContactsBtn'");
    unbinder.uploadContactsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.uploadContactsBtn(finder.castParam(p0, "doClick", 0, "uploadContactsBtn", 0));
      }
    });
    view = finder.findRequiredView(source, R.id.getContactsBtn, "method 'getContactsBtn'");
    unbinder.getContactsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.getContactsBtn(finder.castParam(p0, "doClick", 0, "getContactsBtn", 0));
      }
    });
    view = finder.findRequiredView(source, R.id.conversationQueueTestBtn, "method 'startConversationQueueTest'");
    unbinder.conversationQueueTestView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startConversationQueueTest(finder.castParam(p0, "doClick", 0, "startConversationQueueTest", 0));
      }
    });
    view = finder.findRequiredView(source, R.id.launchAviaryBtn, "method 'launchAviary'");
    unbinder.launchAviaryView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.launchAviary(finder.castParam(p0, "doClick", 0, "launchAviary", 0));
      }
    });
    view = finder.findRequiredView(source, R.id.messageLikeBtn, "method 'likeMessage'");
    unbinder.messageLikeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.likeMessage(finder.castParam(p0, "doClick", 0, "likeMessage", 0));
      }
    });
    view = finder.findRequiredView(source, R.id.mmsConvTestBtn, "method 'launchMmsConversationTestBtn'");
    unbinder.mmsConvTestView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.launchMmsConversationTestBtn();
      }
    });
    view = finder.findRequiredView(source, R.id.refreshGcmToken, "method 'refreshGcmToken'");
    unbinder.refreshGcmTokenView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.refreshGcmToken(finder.castParam(p0, "doClick", 0, "refreshGcmToken", 0));
      }
    });
    // The firstInstallDate id is wired to setFirstInstallDate, which takes no argument.
    view = finder.findRequiredView(source, R.id.firstInstallDate, "method 'setFirstInstallDate'");
    unbinder.firstInstallDateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setFirstInstallDate();
      }
    });
    view = finder.findRequiredView(source, R.id.settingGetBtn, "method 'getStickers'");
    unbinder.settingGetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // getStickers is overloaded in the activity; passing the View selects the click overload
        // rather than the boolean one.
        target.getStickers(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.deleteStickersBtn, "method 'deleteStickers'");
    unbinder.deleteStickersView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.deleteStickers(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.nullGcmToken, "method 'nullGcmToken'");
    unbinder.nullGcmTokenView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.nullGcmToken(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.postUserContactUsername, "method 'onClickAddByUsername'");
    unbinder.postUserContactUsernameView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickAddByUsername(finder.castParam(p0, "doClick", 0, "onClickAddByUsername", 0));
      }
    });
    view = finder.findRequiredView(source, R.id.getUserFriendRequests, "method 'onClickGetFriendRequests'");
    unbinder.getUserFriendRequestsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickGetFriendRequests(finder.castParam(p0, "doClick", 0, "onClickGetFriendRequests", 0));
      }
    });
    view = finder.findRequiredView(source, R.id.deleteUserFriendRequests, "method 'onClickDeleteFriendRequests'");
    unbinder.deleteUserFriendRequestsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickDeleteFriendRequests(finder.castParam(p0, "doClick", 0, "onClickDeleteFriendRequests", 0));
      }
    });
    // By now the unbinder references every button wired above, which unbind needs in order to
    // detach the listeners.
    return unbinder;
  }

  
  /**
   * Called once per bind; a subclass can override it to return an InnerUnbinder subclass with
   * extra cleanup.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  /**
   * Holds what bind wired so it can be undone later; it cannot be used again after unbind.
   */
  protected static class InnerUnbinder<T extends com.elberen.walle.DebugActivity> implements Unbinder {
    /**
     * Non-null from construction until the first unbind; null afterwards marks the bindings as
     * cleared.
     */
    private T target;

    /**
     * Package-private so bind can assign each button directly as it finds it; all of these are set
     * by the time bind returns.
     */
    View deleteMessagesView;
    View scanGalleryAlarmView;
    View postUserView;
    View userConfirmView;
    View userConfirmCodeView;
    View postConversationView;
    View requestSyncView;
    View queryWalleFriendsView;
    View lockscreenSettingsView;
    View queryConversationsView;
    View getMessagesView;
    View dbQueueTestView;
    View coachTestView;
    View uploadContactsView;
    View getContactsView;
    View conversationQueueTestView;
    View launchAviaryView;
    View messageLikeView;
    View mmsConvTestView;
    View refreshGcmTokenView;
    View firstInstallDateView;
    View settingGetView;
    View deleteStickersView;
    View nullGcmTokenView;
    View postUserContactUsernameView;
    View getUserFriendRequestsView;
    View deleteUserFriendRequestsView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // Guards against a second call, which would otherwise reach unbind(T) with a null target.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      // The target is still set here, so the overridable step can clear its fields before the
      // reference is dropped.
      unbind(target);
      // Dropping the reference lets the activity be collected even if the unbinder outlives it.
      target = null;
    }

    /**
     * Protected so a subclass can extend the cleanup; nulling the two bound fields stops the
     * activity holding those views.
     */
    protected void unbind(T target) {
      target.toolbar = null;
      target.utilityField = null;

      // Each button's listener captures the target, so removing the listeners releases the
      // activity from the views; the button references themselves stay on the unbinder.
      deleteMessagesView.setOnClickListener(null);
      scanGalleryAlarmView.setOnClickListener(null);
      postUserView.setOnClickListener(null);
      userConfirmView.setOnClickListener(null);
      userConfirmCodeView.setOnClickListener(null);
      postConversationView.setOnClickListener(null);
      requestSyncView.setOnClickListener(null);
      queryWalleFriendsView.setOnClickListener(null);
      lockscreenSettingsView.setOnClickListener(null);
      queryConversationsView.setOnClickListener(null);
      getMessagesView.setOnClickListener(null);
      dbQueueTestView.setOnClickListener(null);
      coachTestView.setOnClickListener(null);
      uploadContactsView.setOnClickListener(null);
      getContactsView.setOnClickListener(null);
      conversationQueueTestView.setOnClickListener(null);
      launchAviaryView.setOnClickListener(null);
      messageLikeView.setOnClickListener(null);
      mmsConvTestView.setOnClickListener(null);
      refreshGcmTokenView.setOnClickListener(null);
      firstInstallDateView.setOnClickListener(null);
      settingGetView.setOnClickListener(null);
      deleteStickersView.setOnClickListener(null);
      nullGcmTokenView.setOnClickListener(null);
      postUserContactUsernameView.setOnClickListener(null);
      getUserFriendRequestsView.setOnClickListener(null);
      deleteUserFriendRequestsView.setOnClickListener(null);
    }
  }
}
