/*
 * Supplies square thumbnails for HorizontalListView from a list of image paths and a parallel list
 * of deletion marks. Both lists are held by reference: the caller edits them, then notifies the
 * adapter, and marks must be at least as long as paths. Whatever loadDrawable returns is shown at
 * once, and the callback's drawable replaces it later.
 */
package com.allarix.qqslcloudtest.custom;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.allarix.qqslcloudtest.imageloader.AsyncImageLoader;

import java.util.List;

/**
 * The camera's thumbnails; a picture marked for deletion is framed in red, the last one touched
 * is shown selected.
 */
public class HorizontalListViewAdapter extends BaseAdapter {
    /**
     * The thumbnail side in pixels. The 8px padding leaves a frame in the background colour.
     */
    private static final int SIZE = 160;
    private final Activity activity;
    private final List<String> paths;
    private final List<Boolean> marks;
    private final AsyncImageLoader loader;
    /**
     * -1 selects nothing. A new index shows only on the next rebuild, because setSelectIndex does
     * not notify.
     */
    private int selectIndex = -1;

    public HorizontalListViewAdapter(Activity activity, List<String> paths, List<Boolean> marks) {
        this.activity = activity;
        this.paths = paths;
        this.marks = marks;
        this.loader = new AsyncImageLoader(activity);
    }

    public void setSelectIndex(int selectIndex) {
        this.selectIndex = selectIndex;
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Builds a new ImageView on every call and ignores convertView, which matches
        // HorizontalListView passing null.
        final ImageView thumbnail = new ImageView(activity);
        thumbnail.setLayoutParams(new ViewGroup.LayoutParams(SIZE, SIZE));
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbnail.setPadding(8, 8, 8, 8);
        // Through the padding, this background shows as a frame: red when the position's mark is
        // true, dark grey otherwise.
        thumbnail.setBackgroundColor(marks.get(position) ? Color.RED : Color.DKGRAY);
        thumbnail.setSelected(position == selectIndex);
        thumbnail.setImageDrawable(loader.loadDrawable(paths.get(position), new AsyncImageLoader.ImageCallback() {
            @Override
            public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                thumbnail.setImageDrawable(imageDrawable);
            }
        }));
        return thumbnail;
    }
}
