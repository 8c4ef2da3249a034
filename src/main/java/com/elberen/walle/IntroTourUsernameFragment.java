/*
 * Intro-tour step where the user picks a username. The fragment inflates its layout and binds
 * views through ButterKnife. A register click posts the typed name through the request manager on
 * an io thread and handles the result on the main thread. Success advances the hosting
 * IntroTourActivity, and failure shows a message in errorMessage. The subscription field holds at
 * most one pending request; it is replaced on each click and cancelled in onDestroyView before the
 * views are unbound.
 */
package com.elberen.walle;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.elberen.walle.singletons.TrumpitRequestManager;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class IntroTourUsernameFragment extends Fragment {
	private static final String TAG = IntroTourUsernameFragment.class.getSimpleName();

	private Unbinder unbinder;
	/**
	 * Latest username request; unsubscribed before a new one starts so an older request's
	 * callbacks no longer run.
	 */
	private Subscription subscription;
	@BindView(R.id.errorMessage) TextView errorMessage;
	@BindView(R.id.username) EditText usernameField;

	/**
	 * @return a new instance of IntroTourUsernameFragment, with an empty arguments bundle.
	 */
	public static IntroTourUsernameFragment newInstance() {
		IntroTourUsernameFragment f = new IntroTourUsernameFragment();

		Bundle args = new Bundle();
		f.setArguments(args);
		return f;
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_intro_tour_username, container, false);
		// Kept so onDestroyView can null the bound fields.
		unbinder = ButterKnife.bind(this, root);

		return root;
	}

	@OnClick(R.id.registerButton)
	public void onClickNext(Button btn) {
		String username = this.usernameField.getText().toString();
		// Empty input sends nothing and shows no error.
		if (username.length() > 0) {
			if (this.subscription != null) {
				this.subscription.unsubscribe();
			}
			this.subscription = TrumpitRequestManager.getInstance(btn.getContext()).userUsernamePost(username)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(
							success -> {
								Log.d(TAG, "Success");
								// The fragment may be detached by the time the result arrives, so
								// the host activity is checked first.
								if (getActivity() != null) {
									((IntroTourActivity) getActivity()).nextStep();
								}
							},
							error -> {
								if (getActivity() != null) {
									// Work out why the username was rejected from its format; otherwise assume it is taken
									String errorText;
									// Every error, whatever its cause, is mapped by local checks.
									// For example, "ab" gives short, "a b c" gives invalid because
									// of its spaces, and "alice_1" gives taken.
									if (username.length() < 3) {
										errorText = getActivity().getString(R.string.err_username_short, username);
									} else if (username.length() > 15) {
										errorText = getActivity().getString(R.string.err_username_long, username);
									} else if (!username.matches("[0-9a-zA-Z_]{3,15}")) {
										errorText = getActivity().getString(R.string.err_username_invalid, username);
									} else {
										errorText = getActivity().getString(R.string.err_username_taken, username);
									}

									this.errorMessage.setText(errorText);
									this.errorMessage.setVisibility(View.VISIBLE);
								}
							}
					);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancelling before unbinding keeps a late callback from touching views whose fields are
		// about to be nulled.
		if (this.subscription != null) {
			this.subscription.unsubscribe();
			this.subscription = null;
		}
		// Guards the case where onCreateView never ran.
		if (this.unbinder != null) {
			this.unbinder.unbind();
		}
	}
}
