/*
 * Hosts the conversation members fragment for one conversation over the image attachment, if any,
 * shown as a full-screen background. The conversation id and left flag come from the intent on
 * first creation and from saved state afterwards. The activity finishes with a result in three
 * cases: a left-conversation event for this conversation, a contacts request from the fragment
 * (which returns the attachment and id), or a toolbar tap (which cancels). EventBus delivery is
 * active only between onStart and onStop.
 */
package com.elberen.walle;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.elberen.walle.data.model.Attachment;
import com.elberen.walle.events.LeftConversationEvent;
import com.elberen.walle.picasso.transformations.OrientationTransformation;

import de.greenrobot.event.EventBus;

import org.parceler.Parcels;

public class ConversationMembersActivity
		extends AppCompatActivity
		implements LoaderManager.LoaderCallbacks<Cursor>,
		ConversationMembersFragment.OnCompleteAction {

	private static final String SAVED_STATE_CONV_ID = "savedStateConvId";
	private static final String SAVED_STATE_HAS_LEFT = "savedStateHasLeft";
	private static final String TAG = ConversationMembersActivity
			.class.getSimpleName();
	public static final String ARG_CONV_ID = "conversation_id";
	public static final String ARG_HAS_LEFT_CONV = "it.trump.HAS_LEFT_CONV";
	public static final String ARG_ATTACHMENT = "attachment";
	private String convId;
	private Attachment attachment;
	private static final String MEMBERS_FRAG_TAG = "it.trump.MEMBERS_FRAG_TAG";
	private boolean mHasLeft;

	@BindView(R.id.container)
	FrameLayout container;

	@BindView(R.id.background)
	ImageView mBackground;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversation_members);

		ButterKnife.bind(this);

		// Only the conversation id and the left flag are saved. The attachment is always read
		// from the intent.
		attachment = Parcels.unwrap(getIntent().getParcelableExtra(ARG_ATTACHMENT));
		// The fragment is added only on a fresh start; on recreation the fragment manager restores
		// the one tagged MEMBERS_FRAG_TAG, so adding it again would stack a duplicate.
		if (savedInstanceState != null) {
			convId = savedInstanceState.getString(SAVED_STATE_CONV_ID);
			mHasLeft = savedInstanceState.getBoolean(SAVED_STATE_HAS_LEFT);
		} else {
			convId = getIntent().getStringExtra(ARG_CONV_ID);
			mHasLeft = getIntent().getBooleanExtra(ARG_HAS_LEFT_CONV, false);
			
			ConversationMembersFragment f = ConversationMembersFragment
					.newInstance(convId, false, false, this);
			f.setHasLeft(mHasLeft);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.container, f, MEMBERS_FRAG_TAG);
			ft.commit();
		}

		// Only "image" attachments are drawn, passed through OrientationTransformation before they
		// reach the background.
		if(attachment != null && "image".equals(attachment.getType())){
			Picasso.with(this)
					.load(attachment.getUri())
					.transform(new OrientationTransformation(this, false))
					.into(mBackground);
		}

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The theme's up arrow is tinted white in place before being set as the toolbar's
		// navigation icon.
		Drawable homeAsUpIcon = getDrawerToggleDelegate().getThemeUpIndicator();
		homeAsUpIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		toolbar.setNavigationIcon(homeAsUpIcon);
		toolbar.setTitle(R.string.conversation_members_title);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}

	@Override
	public void onStart() {
		super.onStart();
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	public void onEventMainThread(LeftConversationEvent event) {
		// Events for other conversations are ignored, so only leaving this conversation closes the
		// screen.
		if (event.getConversationId().equals(convId)) {
			// result code reported when the user has left this conversation
			setResult(3431);
			finish();
		}
	}

	@Override
	public void onConvMemViewComplete() {
		//do nothing
	}

	@Override
	public void onRequestContacts() {
		Intent i = new Intent();
		i.putExtra(ARG_ATTACHMENT, Parcels.wrap(attachment));
		i.putExtra(ARG_CONV_ID, convId);
		setResult(RESULT_OK, i);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		setResult(RESULT_CANCELED);
		onBackPressed();
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(SAVED_STATE_CONV_ID, convId);
		outState.putBoolean(SAVED_STATE_HAS_LEFT, mHasLeft);
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		loader.getId();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

}
