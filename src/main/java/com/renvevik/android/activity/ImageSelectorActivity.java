/*
 * Reads the device's images from the MediaStore by file path, newest first, and shows them in a
 * grid. The cap is 3 minus extra "extra_already_num", the images the caller already has, so 1
 * already held gives 2 picks. A tap toggles an image in the selection, and a tap on a new image at
 * the cap shows a toast instead. Every tap redraws the grid, which marks selected cells with a red
 * background.
 */
package com.renvevik.android.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.renvevik.android.R;
import com.renvevik.android.entry.LocalMedia;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * A grid of the device's images; the user picks what is left of the 3 allowed, and done returns
 * them as "outputList".
 */
@ContentView(R.layout.activity_image_selector)
public class ImageSelectorActivity extends BaseActivity {
    public static final int MAX_IMAGES = 3;

    @ViewInject(R.id.image_grid)
    private GridView imageGrid;

    private final List<LocalMedia> images = new ArrayList<>();
    private final ArrayList<LocalMedia> selected = new ArrayList<>();
    private int allowed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With 3 or more already held, allowed is 0 or below, so any tap on an unselected image
        // only shows the toast.
        allowed = MAX_IMAGES - getIntent().getIntExtra("extra_already_num", 0);
        // Only the DATA column, the file path, is asked for, so cursor index 0 is the path. A null
        // cursor leaves the grid empty.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                images.add(new LocalMedia(cursor.getString(0)));
            }
            cursor.close();
        }
        final ImageAdapter adapter = new ImageAdapter();
        imageGrid.setAdapter(adapter);
        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LocalMedia media = images.get(position);
                // The selection holds the very objects taken from images, so contains and remove
                // find them.
                if (selected.contains(media)) {
                    selected.remove(media);
                } else if (selected.size() < allowed) {
                    selected.add(media);
                } else {
                    showToast(getString(R.string.max_images));
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Event(R.id.btn_done)
    private void onDoneClick(View v) {
        Intent data = new Intent();
        // The list is sent even when empty; done always answers RESULT_OK.
        data.putExtra("outputList", selected);
        setResult(RESULT_OK, data);
        finish();
    }

    class ImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled cell is reused when given. The image and background are set on every call
            // because a reused cell still shows its previous item.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.question_pic_grid_item, parent, false);
            }
            ImageView imageView = (ImageView) view.findViewById(R.id.pic_imageview);
            Glide.with(ImageSelectorActivity.this).load(images.get(position).getPath()).centerCrop().into(imageView);
            view.setBackgroundColor(selected.contains(images.get(position)) ? Color.RED : Color.TRANSPARENT);
            return view;
        }
    }
}
