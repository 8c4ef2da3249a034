package com.elberen.walle;

import android.support.v4.app.Fragment;

import butterknife.Unbinder;

/**
 * Base of the fragments that bind their views with ButterKnife: the binding made in
 * onCreateView is released with the view.
 */
public class ButterFragment extends Fragment {

    private Unbinder unbinder;

    public void setUnbinder(Unbinder unbinder) {
        this.unbinder = unbinder;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }
}
