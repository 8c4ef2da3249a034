/*
 * Shows the first screen of the intro tour, whose register button asks the host activity to move
 * to the next step. onAttach requires the host to implement IntroTourCallbacks and throws
 * otherwise, so callbacks is set before any click can arrive. onCreateView inflates the layout and
 * hands the ButterKnife unbinder to the ButterFragment base. newInstance always attaches a Bundle,
 * an empty one when null is passed.
 */
package com.elberen.walle;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elberen.walle.analytics.LocalyticsUtils;
import com.elberen.walle.events.validation.ValidationModeEvent;

public class IntroTourImageFragment extends ButterFragment {

    private IntroTourCallbacks callbacks;

    public static IntroTourImageFragment newInstance(Bundle bundle) {
        IntroTourImageFragment f = new IntroTourImageFragment();
        f.setArguments(bundle != null ? bundle : new Bundle());

        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LocalyticsUtils.tagFirstTimeEvent(getActivity(), "Intro_Tour_Welcome");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_intro_tour_image, container, false);
        setUnbinder(ButterKnife.bind(this, root));

        return root;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof IntroTourCallbacks) {
            callbacks = (IntroTourCallbacks) activity;
        } else {
            // Failing at attach time surfaces a wrong host immediately instead of as a
            // NullPointerException on the first click.
            throw new IllegalArgumentException(IntroTourImageFragment.class.getSimpleName()
                    + " must implement "
                    + IntroTourCallbacks.class.getSimpleName());
        }
    }

    @OnClick(R.id.registerButton)
    public void onRegisterButtonClicked(Button btn) {
        // In IntroTourActivity this loads the validation screen while the user is not yet
        // validated, and later steps otherwise.
        callbacks.nextStep();
    }

    public void onEventMainThread(ValidationModeEvent event) {
        switch (event.getMode()) {
            case VALIDATED:
                break;
        }
    }

}
