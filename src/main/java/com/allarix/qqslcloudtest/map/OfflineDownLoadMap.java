/*
 * Shows a two-page offline map screen on the Baidu offline map SDK: page 0 is map management, page
 * 1 is a searchable, expandable list of cities that can be downloaded. The two tab labels and the
 * ViewPager keep each other in step, and selecting page 1 attaches the list adapter and its click
 * and search listeners. The activity and its inner AllCityAdapter share all_city_list (the records
 * on display) and cityIdList_download (the city ids treated as downloaded). Downloads and list
 * refreshes start on short worker threads, which post message 1 (redraw) or 2 (new adapter) to the
 * main-thread handler. getData must run before any row is drawn, because the download list is
 * created there.
 */
package com.allarix.qqslcloudtest.map;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.allarix.qqslcloudtest.Control;
import com.allarix.qqslcloudtest.R;
import com.allarix.qqslcloudtest.custom.AnimatedExpandableListView;
import com.allarix.qqslcloudtest.custom.CustomDialog;
import com.allarix.qqslcloudtest.utils.NetworkUtils;
import com.allarix.qqslcloudtest.utils.ShowToast;
import com.allarix.qqslcloudtest.utils.SizeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OfflineDownLoadMap extends Activity implements ViewPager.OnPageChangeListener, View.OnClickListener, MKOfflineMapListener {

    /**
     * The two inflated pages, in pager order: index 0 is map management and index 1 is the city
     * list.
     */
    private List<View> views;
    private ViewPager viewPager;
    private OfflineMapViewPagerAdapter adapter;
    private TextView mapmanagement_textView;
    private TextView citylist_textView;
    private EditText search_editText;
    private AnimatedExpandableListView all_city_listView;
    private LinearLayout fallback;
    private LinearLayout doubt;
    private MKOfflineMap offlineMap;
    /**
     * The records on display: the full city list, or the latest search result. AllCityAdapter
     * reads the names from its own reference but looks up the ids for status icons and downloads
     * here, so the two must point at the same list when rows are drawn.
     */
    private List<MKOLSearchRecord> all_city_list;
    private AllCityAdapter allCityAdapter;
    private List<MKOLUpdateElement> localMapList;
    /**
     * Null until getData runs. Every download path appends to it from a worker thread, and the
     * adapter reads it to choose the downloaded or undownloaded icon.
     */
    private List<Integer> cityIdList_download;
    /**
     * Assigned only when page 0 is selected.
     */
    private AnimatedExpandableListView localMap_listView;

    /**
     * Built during activity construction, so it is bound to the main thread's looper and its
     * messages run there. Message 1 redraws the current adapter; message 2 builds a new adapter
     * over the current all_city_list, which is needed after all_city_list is reassigned because
     * the old adapter still holds the previous list.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    allCityAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    allCityAdapter = new AllCityAdapter(all_city_list, OfflineDownLoadMap.this);
                    all_city_listView.setAdapter(allCityAdapter);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen stays on while this window is showing.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Android requires window features to be requested before setContentView, so this call
        // must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.offline_map);
        // initView must come first, because initEvent uses the views it looks up.
        initView();
        initEvent();
    }

    @Override
    protected void onDestroy() {
        // Releases this screen's offline-map manager, and through the pager the adapter's.
        offlineMap.destroy();
        // Detaches the pager adapter before the activity is torn down.
        viewPager.setAdapter(null);
        super.onDestroy();
    }

    //初始化界面
    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        views = new ArrayList<>();
        // The order of these two adds sets the page indexes that onPageSelected and onClick switch
        // on.
        views.add(inflater.inflate(R.layout.mapmanagement, null));
        views.add(inflater.inflate(R.layout.citylist, null));

        adapter = new OfflineMapViewPagerAdapter(views, this);

        // Only the tab bar and the pager are looked up here; the widgets inside the pages are
        // found later in onPageSelected, from the activity's view tree.
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        mapmanagement_textView = (TextView) findViewById(R.id.mapmanagement);
        citylist_textView = (TextView) findViewById(R.id.citylist);

        fallback = (LinearLayout) findViewById(R.id.fallback);
        doubt = (LinearLayout) findViewById(R.id.doubt);
    }

    //初始化事件，数据
    private void initEvent() {
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);

        mapmanagement_textView.setOnClickListener(this);
        citylist_textView.setOnClickListener(this);
        fallback.setOnClickListener(this);
        doubt.setOnClickListener(this);

        // init registers this activity as the SDK listener, so status callbacks arrive in
        // onGetOfflineMapState.
        offlineMap = new MKOfflineMap();
        offlineMap.init(this);
        all_city_list = offlineMap.getOfflineCityList();
        localMapList = offlineMap.getAllUpdateInfo();
        if (localMapList == null) {
            //没有下载城市
            localMapList = new ArrayList<MKOLUpdateElement>();
        }
        // The adapter is created here but is only attached to a list view when page 1 is selected.
        allCityAdapter = new AllCityAdapter(all_city_list, this);
        getData();
    }

    //获取已下载的城市列表
    public void getData() {
        // A fresh id list is built on each call from getAllUpdateInfo, so ids added locally by
        // downloadOfflineMap are replaced by what the SDK reports.
        // Download threads add to it while the main thread reads it.
        cityIdList_download = Collections.synchronizedList(new ArrayList<Integer>());
        // Null when no city has been downloaded; it is replaced with an empty list so the loop
        // below adds nothing.
        localMapList = offlineMap.getAllUpdateInfo();
        if (localMapList == null) {
            //没有下载城市
            localMapList = new ArrayList<MKOLUpdateElement>();
        }

        // Only the cityID of each update element is kept; contains checks elsewhere compare
        // against these ids.
        for (int i = 0; i < localMapList.size(); i++) {
            cityIdList_download.add(localMapList.get(i).cityID);
        }
    }

    /**
     * SDK status updates are not handled, so the icons follow cityIdList_download rather than the
     * real progress or completion of a download.
     */
    @Override
    public void onGetOfflineMapState(int i, int i1) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        Log.i("OfflineMap", "===>>" + position);
        // Both cases repaint the tab labels so the label of the current page is white on black;
        // case 1 also sets up the city list each time that page is selected.
        switch (position) {
            case 0:
                mapmanagement_textView.setTextColor(getResources().getColor(R.color.white));
                mapmanagement_textView.setBackground(getResources().getDrawable(R.drawable.offlinemap_left_black));
                citylist_textView.setTextColor(getResources().getColor(R.color.black));
                citylist_textView.setBackground(getResources().getDrawable(R.drawable.offlinemap_right_white));
                localMap_listView = (AnimatedExpandableListView) findViewById(R.id.localMap_listView);
                break;
            case 1:
                mapmanagement_textView.setTextColor(getResources().getColor(R.color.black));
                mapmanagement_textView.setBackground(getResources().getDrawable(R.drawable.offlinemap_left_white));
                citylist_textView.setTextColor(getResources().getColor(R.color.white));
                citylist_textView.setBackground(getResources().getDrawable(R.drawable.offlinemap_right_black));
                search_editText = (EditText) findViewById(R.id.search_editText);
                all_city_listView = (AnimatedExpandableListView) findViewById(R.id.hot_city_listView);
                all_city_listView.setAdapter(allCityAdapter);
                // Removes the default expand arrow, since getGroupView draws its own up or down
                // arrow.
                all_city_listView.setGroupIndicator(null);

                //实现点击ExpandlistView Group隐藏Group按钮的点击事件
                all_city_listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView expandableListView, View view, final int groupPosition, long l) {
                        // A record without child cities is a city that can be downloaded, so a
                        // click downloads it. A record with children expands or collapses with
                        // animation instead.
                        if (all_city_list.get(groupPosition).childCities == null){
                            //最后一级
                            downloadOfflineMap(all_city_list.get(groupPosition).cityID);
                        }else {
                            if (all_city_listView.isGroupExpanded(groupPosition)){
                                all_city_listView.collapseGroupWithAnimation(groupPosition);
                            }else {
                                all_city_listView.expandGroupWithAnimation(groupPosition);
                            }
                        }
                        // Returning true consumes the click, so the list does not run its own
                        // expand or collapse on top of the animated one.
                        return true;
                    }
                });

                //实现搜索编辑监听所需要写的方法
                search_editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int i1, int count) {
                        // Empties the list object the current adapter still holds, and redraws,
                        // before all_city_list is pointed at a new list. For example, typing "a"
                        // into an empty box clears the rows, calls searchCity("a"), and then
                        // message 2 shows the matches.
                        all_city_list.clear();
                        allCityAdapter.notifyDataSetChanged();
                        Log.i("OfflineMap", "===>>" + charSequence);
                        // An emptied search box restores the full city list instead of searching.
                        if ("".equals(String.valueOf(charSequence))) {
                            all_city_list = offlineMap.getOfflineCityList();
                        } else {
                            all_city_list = offlineMap.searchCity(String.valueOf(charSequence));
                        }

                        // Covers a null result from the SDK, so the new adapter reports zero
                        // groups rather than reading a null list.
                        if (all_city_list == null) {
                            all_city_list = new ArrayList<>();
                        }

                        // The thread only posts message 2; the new adapter is built and attached
                        // later on the main thread, after this callback returns.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Message message = Message.obtain();
                                message.what = 2;
                                handler.sendMessage(message);
                            }
                        }).start();
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });

                //获取离线地图数据列表
                getData();

                //更新数据列表
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message message = Message.obtain();
                        message.what = 1;
                        handler.sendMessage(message);
                    }
                }).start();

                break;
            default:
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int position) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // fallback closes the screen, and doubt has no action.
            case R.id.fallback:
                finish();
                break;
            case R.id.doubt:

                break;
            // The tabs are repainted here and again in onPageSelected, because setCurrentItem only
            // fires onPageSelected when the page actually changes.
            case R.id.mapmanagement:
                mapmanagement_textView.setTextColor(getResources().getColor(R.color.white));
                mapmanagement_textView.setBackground(getResources().getDrawable(R.drawable.offlinemap_left_black));
                citylist_textView.setTextColor(getResources().getColor(R.color.black));
                citylist_textView.setBackground(getResources().getDrawable(R.drawable.offlinemap_right_white));
                viewPager.setCurrentItem(0);
                break;
            case R.id.citylist:
                mapmanagement_textView.setTextColor(getResources().getColor(R.color.black));
                mapmanagement_textView.setBackground(getResources().getDrawable(R.drawable.offlinemap_left_white));
                citylist_textView.setTextColor(getResources().getColor(R.color.white));
                citylist_textView.setBackground(getResources().getDrawable(R.drawable.offlinemap_right_black));
                viewPager.setCurrentItem(1);
                break;
            default:
                break;
        }
    }

    //添加内部类，为自定义的适配器
    public class AllCityAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
        private Activity activity;
        private List<MKOLSearchRecord> hot_city_list;

        /**
         * Stores the reference it is given, so clearing that list outside the adapter empties this
         * adapter as well.
         */
        public AllCityAdapter(List<MKOLSearchRecord> hot_city_list, Activity activity) {
            this.hot_city_list = hot_city_list;
            this.activity = activity;
        }

        @Override
        public Object getChild(int i, int i1) {
            return null;
        }

        @Override
        public long getChildId(int i, int i1) {
            return 0;
        }

        @Override
        public View getRealChildView(final int groupPosition, final int childPosition, boolean b, View convertView, ViewGroup viewGroup) {
            // Group and child rows use the same all_city layout; a reused convertView keeps its
            // previous settings, so each view method sets the background, text, icon and size it
            // needs.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.all_city, null);
            }
            LinearLayout all_city_item = (LinearLayout) convertView.findViewById(R.id.all_city_item);
            LinearLayout cityName_linearLayout = (LinearLayout) convertView.findViewById(R.id.cityName_linearLayout);
            TextView cityName_textView = (TextView) convertView.findViewById(R.id.cityName_textView);
            LinearLayout offlineMap_size_linearLayout = (LinearLayout) convertView.findViewById(R.id.offlineMap_size_linearLayout);
            TextView offlineMap_size_textView = (TextView) convertView.findViewById(R.id.offlineMap_size_textView);
            LinearLayout offlineMap_download_linearLayout = (LinearLayout) convertView.findViewById(R.id.offlineMap_download_linearLayout);
            ImageView offlineMap_download_imageView = (ImageView) convertView.findViewById(R.id.offlineMap_download_imageView);

            //设置item颜色、间隔距离
            all_city_item.setBackgroundColor(activity.getResources().getColor(R.color.all_city_item_color));
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) cityName_textView.getLayoutParams();
            // Indents child city names by 50 pixels on the left, since setMargins takes pixel
            // values.
            p.setMargins(50, 0, 0, 0);
            cityName_textView.setLayoutParams(p);

            cityName_textView.setText(hot_city_list.get(groupPosition).childCities.get(childPosition).cityName);
            // The size text is made by SizeUtils.getDataSize from the child record's dataSize.
            offlineMap_size_textView.setText(SizeUtils.getDataSize(hot_city_list.get(groupPosition).childCities.get(childPosition).dataSize));
            offlineMap_size_textView.setTextColor(activity.getResources().getColor(R.color.gray));


            // groupPosition and childPosition are captured when the row is bound, so a click
            // downloads the city that the row showed at that moment, looked up in all_city_list.
            offlineMap_download_linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    downloadOfflineMap(all_city_list.get(groupPosition).childCities.get(childPosition).cityID);
                }
            });

            //获取当前view的陈述器参数最后再赋上，达到改变大小
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) offlineMap_download_imageView.getLayoutParams();
            // Child status icons are 35 by 35 pixels; the new size takes effect when the params
            // are set again at the end.
            layoutParams.width = 35;
            layoutParams.height = 35;

            // contains takes an Object, so the int cityID is boxed and compared by value rather
            // than used as a list index.
            if (cityIdList_download.contains(all_city_list.get(groupPosition).childCities.get(childPosition).cityID)) {
                offlineMap_download_imageView.setImageDrawable(getResources().getDrawable(R.drawable.downloaded));
            } else {
                offlineMap_download_imageView.setImageDrawable(getResources().getDrawable(R.drawable.undownload));
            }

            offlineMap_download_imageView.setLayoutParams(layoutParams);
            return convertView;
        }

        @Override
        public int getRealChildrenCount(int i) {
            // Groups with no childCities report zero children, so they have nothing to expand.
            return hot_city_list.get(i).childCities != null ? hot_city_list.get(i).childCities.size() : 0;
        }


        @Override
        public Object getGroup(int i) {
            return null;
        }

        @Override
        public int getGroupCount() {
            // An empty search result gives zero groups, so the list shows no rows.
            return hot_city_list.size();
        }

        @Override
        public long getGroupId(int i) {
            return 0;
        }

        @Override
        public View getGroupView(int i, boolean isExpanded, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.all_city, null);
            }
            LinearLayout all_city_item = (LinearLayout) convertView.findViewById(R.id.all_city_item);
            LinearLayout cityName_linearLayout = (LinearLayout) convertView.findViewById(R.id.cityName_linearLayout);
            TextView cityName_textView = (TextView) convertView.findViewById(R.id.cityName_textView);
            LinearLayout offlineMap_size_linearLayout = (LinearLayout) convertView.findViewById(R.id.offlineMap_size_linearLayout);
            TextView offlineMap_size_textView = (TextView) convertView.findViewById(R.id.offlineMap_size_textView);
            LinearLayout offlineMap_download_linearLayout = (LinearLayout) convertView.findViewById(R.id.offlineMap_download_linearLayout);
            ImageView offlineMap_download_imageView = (ImageView) convertView.findViewById(R.id.offlineMap_download_imageView);

            cityName_textView.setText(hot_city_list.get(i).cityName);
            offlineMap_size_textView.setText(SizeUtils.getDataSize(hot_city_list.get(i).dataSize));

            //获取当前view的陈述器参数最后再赋上，达到改变大小
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) offlineMap_download_imageView.getLayoutParams();

            // Groups with child cities hide the size and show a 25 by 25 arrow, down when expanded
            // and up when collapsed. Leaf groups get a 35 by 35 status icon instead.
            if (isExpanded && hot_city_list.get(i).childCities != null) {
                offlineMap_size_textView.setVisibility(View.GONE);
                offlineMap_download_imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.offline_map_down));
                layoutParams.width = 25;
                layoutParams.height = 25;
            } else if (!isExpanded && hot_city_list.get(i).childCities != null) {
                offlineMap_size_textView.setVisibility(View.GONE);
                offlineMap_download_imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.offline_map_up));
                layoutParams.width = 25;
                layoutParams.height = 25;
            } else {
                offlineMap_size_textView.setVisibility(View.VISIBLE);

                // Only leaf groups reach this branch; the group's own cityID, read from
                // all_city_list, selects the status icon.
                if (cityIdList_download.contains(all_city_list.get(i).cityID)) {
                    offlineMap_download_imageView.setImageDrawable(getResources().getDrawable(R.drawable.downloaded));
                } else {
                    offlineMap_download_imageView.setImageDrawable(getResources().getDrawable(R.drawable.undownload));
                }
                layoutParams.width = 35;
                layoutParams.height = 35;
            }

            offlineMap_download_imageView.setLayoutParams(layoutParams);
            return convertView;
        }


        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int i, int i1) {
            // Child rows are not selectable; downloads start only from the click listener on the
            // download area.
            return false;
        }
    }

    /**
     * Checks the network first. With no network it only shows a toast; on 3G or 4G it asks for
     * confirmation unless the no-prompt flag is set; any other status downloads at once. Every
     * download path starts city id 1 first when it is not in cityIdList_download, then starts
     * cityId, records it, and posts message 1 to redraw the icons.
     */
    public void downloadOfflineMap(final int cityId) {
        NetworkUtils networkUtils = new NetworkUtils(OfflineDownLoadMap.this);
        // The status is a string compared against "no_network", "3G" and "4G"; any other value
        // falls through to the direct download branch.
        final String netStatus = networkUtils.getNetworkStatus();
        if (netStatus.equals("no_network")) {
            ShowToast.showToast(OfflineDownLoadMap.this, "网络未连接，请检查网络后重试", 500);
        } else {
            //首先判断net网络状态，如果不是wifi则提示用户
            if (netStatus.equals("3G") || netStatus.equals("4G")) {
                // When the flag on the Control singleton returns true, the download starts without
                // the cost dialog.
                if (Control.getInstance().getNoPrompt().isNetwork_prompt()) {
                    //不提示再次下载
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            //如果当前城市列表中不包含全国代码1则直接下载
                            if (!cityIdList_download.contains(1)) {
                                // The check reads the list that getData last loaded plus any ids
                                // added here, so id 1 is started only when neither of them holds
                                // it.
                                offlineMap.start(1);
                            }
                            offlineMap.start(cityId);
                            // Adding from this worker thread relies on the synchronized list made
                            // in getData.
                            cityIdList_download.add(cityId);

                            //更新适配器
                            Message message = Message.obtain();
                            message.what = 1;
                            // The redraw runs on the main thread through the handler, after the id
                            // has been added.
                            handler.sendMessage(message);
                        }
                    }).start();
                } else {
                    //提示再次下载
                    CustomDialog.Builder builder = new CustomDialog.Builder(this, 0);
                    builder.setTitle("提示");
                    // The text names the mobile network type found above, for example "3G".
                    builder.setMessage("当前连接移动" + netStatus + "网络，下载离线地图可能产生流量费用（资费请咨询运营商），确认继续下载吗？");
                    builder.setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {

                                            //如果当前城市列表中不包含全国代码1则直接下载
                                            if (!cityIdList_download.contains(1)) {
                                                offlineMap.start(1);
                                            }
                                            offlineMap.start(cityId);
                                            cityIdList_download.add(cityId);

                                            //更新适配器
                                            Message message = Message.obtain();
                                            message.what = 1;
                                            handler.sendMessage(message);
                                        }
                                    }).start();
                                    // The dialog closes at once; the download thread runs on by
                                    // itself.
                                    dialog.dismiss();
                                }
                            });

                    // Cancel only closes the dialog, so nothing is started and the list is left
                    // unchanged.
                    builder.setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }
            } else {
                //不是3G、4G网络直接下载
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        //如果当前城市列表中不包含全国代码1则直接下载全国
                        if (!cityIdList_download.contains(1)) {
                            offlineMap.start(1);
                        }
                        offlineMap.start(cityId);
                        cityIdList_download.add(cityId);
                        //更新适配器
                        Message message = Message.obtain();
                        message.what = 1;
                        handler.sendMessage(message);
                    }
                }).start();
            }
        }
    }
}
