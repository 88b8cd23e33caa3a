/*
 * Reads the host's pages once the activity is created and shows one numbered label per page; a
 * tapped row's position goes back to the host unchanged, so the host must be a DianXActivity.
 */
package com.renvevik.android.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renvevik.android.R;
import com.renvevik.android.activity.DianXActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The sliding menu's list of the book's pages; a tap shows that page.
 */
public class MenuDianXListFragment extends ListFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DianXActivity activity = (DianXActivity) getActivity();
        List<String> labels = new ArrayList<>();
        // Labels count from one: the page at index 0 is shown with i + 1 = 1.
        for (int i = 0; i < activity.pages.size(); i++) {
            labels.add(getString(R.string.page_label, i + 1));
        }
        setListAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, labels));
    }

    /**
     * The row position equals the page index because labels were added in page order.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ((DianXActivity) getActivity()).showPage(position);
    }
}
