/*
 * startPreview copies the image and selection lists into the intent and starts this screen for a
 * result with request code 68. On create, a pager shows one image per page, and each page change
 * refreshes the "n/total" index and the check box. Tapping the box toggles the current image in
 * the selection read from the intent, adding only while fewer than maxSelect are chosen. Images
 * are matched by path, so a selection entry with the same path as a page counts as that page's
 * image.
 */
package com.renvevik.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renvevik.android.R;
import com.renvevik.android.entry.LocalMedia;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * Shows "previewList" from "position". Unless "only_preview" is set, each image can be taken out
 * of or back into "previewSelectList", and done returns that list as "outputList".
 */
@ContentView(R.layout.activity_image_preview)
public class ImagePreviewActivity extends BaseActivity {
    public static final int REQUEST_PREVIEW = 68;

    @ViewInject(R.id.preview_pager)
    private ViewPager previewPager;
    @ViewInject(R.id.preview_index)
    private TextView indexText;
    @ViewInject(R.id.preview_select)
    private CheckBox selectBox;
    @ViewInject(R.id.btn_done)
    private View doneButton;

    private List<LocalMedia> images;
    private ArrayList<LocalMedia> selected;
    private int maxSelect;

    public static void startPreview(Activity activity, List<LocalMedia> images, List<LocalMedia> selected, int maxSelect, int position) {
        Intent intent = new Intent(activity, ImagePreviewActivity.class);
        // Copied into ArrayLists so they can go in the intent as Serializable, and later toggles
        // here never touch the caller's lists.
        intent.putExtra("previewList", new ArrayList<>(images));
        intent.putExtra("previewSelectList", new ArrayList<>(selected));
        intent.putExtra("maxSelectNum", maxSelect);
        intent.putExtra("position", position);
        activity.startActivityForResult(intent, REQUEST_PREVIEW);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        images = (List<LocalMedia>) intent.getSerializableExtra("previewList");
        selected = (ArrayList<LocalMedia>) intent.getSerializableExtra("previewSelectList");
        // Without "maxSelectNum" the cap is the image count, so every image could be chosen; 5
        // images allow 5.
        maxSelect = intent.getIntExtra("maxSelectNum", images.size());
        // Hiding both controls means the selection can't change and no result is set, so the
        // caller gets the default canceled result.
        if (intent.getBooleanExtra("only_preview", false)) {
            selectBox.setVisibility(View.GONE);
            doneButton.setVisibility(View.GONE);
        }
        if (intent.getBooleanExtra("no_index", false)) {
            indexText.setVisibility(View.GONE);
        }
        previewPager.setAdapter(new PreviewAdapter());
        previewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showState(position);
            }
        });
        int position = intent.getIntExtra("position", 0);
        previewPager.setCurrentItem(position);
        // Called directly so the index and check box are right from the start, whatever the pager
        // reports for the first page.
        showState(position);
    }

    private void showState(int position) {
        // The index is 1-based: page 0 of 4 shows "1/4".
        indexText.setText((position + 1) + "/" + images.size());
        selectBox.setChecked(indexOf(selected, images.get(position)) >= 0);
    }

    private static int indexOf(List<LocalMedia> list, LocalMedia media) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getPath().equals(media.getPath())) {
                return i;
            }
        }
        return -1;
    }

    @Event(R.id.preview_select)
    private void onSelectClick(View v) {
        LocalMedia media = images.get(previewPager.getCurrentItem());
        int index = indexOf(selected, media);
        if (index >= 0) {
            selected.remove(index);
        } else if (selected.size() < maxSelect) {
            selected.add(media);
        }
        // At the cap, a tap on an unselected image adds nothing, and the box is set back from the
        // list, so it never shows a check the list lacks.
        selectBox.setChecked(indexOf(selected, media) >= 0);
    }

    @Event(R.id.btn_done)
    private void onDoneClick(View v) {
        Intent data = new Intent();
        data.putExtra("outputList", selected);
        // isDone is set only on this path.
        data.putExtra("isDone", true);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Each page is a new ImageView that Glide loads scaled to fit. The view itself is the page
     * key, which is why isViewFromObject compares by identity.
     */
    class PreviewAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            Glide.with(ImagePreviewActivity.this).load(images.get(position).getPath()).fitCenter().into(imageView);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
