/*
 * A base fragment whose view comes from xUtils' view injection and whose activity-form attach is
 * passed on to an empty context-form hook that subclasses override.
 */
package com.renvevik.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.xutils.x;

public class BaseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return x.view().inject(this, inflater, container);
    }

    /**
     * This support library attaches with the activity only; its pages take the context form.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast picks the Context overload; without it this call would reach onAttach(Activity)
        // again and recurse without end.
        onAttach((Context) activity);
    }

    public void onAttach(Context context) {
    }
}
