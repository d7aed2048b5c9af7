/*
 * Manages offline city maps on the first page of a ViewPager; the other pages are only added and
 * removed. Page 0 creates the offline map engine, sorts its local entries into a downloaded list
 * and a waiting-or-suspended list, and shows one of them in an expandable list whose rows offer
 * delete and pause, start or update actions. Engine progress callbacks and row actions reload the
 * lists through getData, then post a message from a short-lived thread to the handler, which
 * redraws the list or moves a header row that tracks the current download. Both tab lists are
 * shared fields that are refilled in place, so any adapter built on them sees the new contents.
 * offlineMap is assigned only when page 0 is instantiated, so every method that uses it depends on
 * that step coming first.
 */
package com.allarix.qqslcloudtest.map;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.allarix.qqslcloudtest.Control;
import com.allarix.qqslcloudtest.R;
import com.allarix.qqslcloudtest.custom.AnimatedExpandableListView;
import com.allarix.qqslcloudtest.custom.CustomDialog;
import com.allarix.qqslcloudtest.custom.SaundProgressBar;
import com.allarix.qqslcloudtest.utils.NetworkUtils;
import com.allarix.qqslcloudtest.utils.ShowToast;
import com.allarix.qqslcloudtest.utils.SizeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for the two tab headers and as the engine listener that init(this)
 * registers in instantiateItem.
 */
public class OfflineMapViewPagerAdapter extends PagerAdapter implements View.OnClickListener, MKOfflineMapListener {

    private static final String SHAREDPREFERENCES_NAME = "first_pref";
    /**
     * Page views, indexed by pager position; the list is held by reference, not copied.
     */
    private List<View> views;
    private Activity activity;
    private LinearLayout no_map_prompt_linearLayout;
    private LinearLayout tabs_linearLayout;
    //已下载地图部分
    private RelativeLayout downloaded_relativeLayout;
    private LinearLayout downloaded_linearLayout;
    private TextView downloaded_textView;
    //正在下载地图部分
    private RelativeLayout downloading_relativeLayout;
    private LinearLayout downloading_linearLayout;
    private TextView downloading_textView;
    //正在下载地图列表视图头部显示部分
    private TextView cityName_downloading;
    private TextView size_downloading;
    private TextView percent_downloading;
    private SaundProgressBar progressBar_downloading;
    private TextView basis_page_textView;
    //离线地图列表数据部分
    private AnimatedExpandableListView localMap_listView;
    /**
     * Inflated once each time page 0 is instantiated, with no parent; the handler adds it to the
     * list and removes it again as downloads start, switch city or finish.
     */
    private View localmap_downloading_header;
    //离线地图管理类
    private MKOfflineMap offlineMap;
    //本地离线地图列表
    private List<MKOLUpdateElement> localMapList;
    //已下载完成的离线地图列表
    private List<MKOLUpdateElement> localMapList_downloaded = new ArrayList<>();
    //等待下载的离线地图列表
    private List<MKOLUpdateElement> localMapList_downloadwaiting = new ArrayList<>();
    //用来控制正在下载地图的HeaderView的显示与隐藏
    private int addCount = 0;
    //适配器
    private LocalMapAdapter localMapAdapter;

    //记录tabs中Tab的选中状态
    private String tabsFlag = "downloadwaiting";

    /**
     * Stores references only; nothing about the offline engine is set up until page 0 is
     * instantiated.
     */
    public OfflineMapViewPagerAdapter(List<View> views, Activity activity) {
        this.views = views;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // A null view list yields zero pages, so the pager never calls instantiateItem.
        if (views != null) {
            return views.size();
        } else {
            return 0;
        }
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // instantiateItem returns the page view itself as the key, so comparing by identity is
        // enough.
        return arg0 == arg1;
    }


    @Override
    public Object instantiateItem(View container, final int position) {
        ((ViewPager) container).addView(views.get(position), 0);

        // The lookups below call container.findViewById, which searches the whole pager and not
        // only this page, so these ids must be found under page 0's view.
        if (position == 0) {
            //解析XML获取控件对象
            no_map_prompt_linearLayout = (LinearLayout) container.findViewById(R.id.no_map_prompt_linearLayout);
            tabs_linearLayout = (LinearLayout) container.findViewById(R.id.tabs_linearLayout);

            //解析正在下载地图列表头部
            localmap_downloading_header = LayoutInflater.from(activity).inflate(R.layout.localmap_downloading_header, null);
            cityName_downloading = (TextView) localmap_downloading_header.findViewById(R.id.local_cityName);
            size_downloading = (TextView) localmap_downloading_header.findViewById(R.id.local_citySize);
            percent_downloading = (TextView) localmap_downloading_header.findViewById(R.id.local_download_percent);
            progressBar_downloading = (SaundProgressBar) localmap_downloading_header.findViewById(R.id.progressBar_downloading);
            basis_page_textView = (TextView) localmap_downloading_header.findViewById(R.id.basis_page_textView);

            //设置进度条显示
            progressBar_downloading.setMax(100);
            progressBar_downloading.setProgress(0);
            progressBar_downloading.setVisibility(View.VISIBLE);

            localMap_listView = (AnimatedExpandableListView) container.findViewById(R.id.localMap_listView);
            localMap_listView.setGroupIndicator(null);//设置默认箭头显示为空

            //初始化离线地图模块
            offlineMap = new MKOfflineMap();
            offlineMap.init(this);

            //获取本地离线地图数据
            getData();

            //设置Adapter
            localMapAdapter = new LocalMapAdapter(localMapList_downloadwaiting, activity);

            // The first adapter is built on the waiting list, which matches the initial value of
            // tabsFlag, "downloadwaiting".
            localMap_listView.setAdapter(localMapAdapter);

            //解析已下载和正在下载对应的控件
            downloaded_relativeLayout = (RelativeLayout) container.findViewById(R.id.downloaded_relativeLayout);
            downloading_relativeLayout = (RelativeLayout) container.findViewById(R.id.downloading_relativeLayout);
            downloaded_linearLayout = (LinearLayout) container.findViewById(R.id.downloaded_linearLayout);
            downloading_linearLayout = (LinearLayout) container.findViewById(R.id.downloading_linearLayout);
            downloaded_textView = (TextView) container.findViewById(R.id.downloaded_textView);
            downloading_textView = (TextView) container.findViewById(R.id.downloading_textView);

            //设置控件监听
            downloading_relativeLayout.setOnClickListener(this);
            downloaded_relativeLayout.setOnClickListener(this);
        }


        return views.get(position);
    }

    /**
     * Destroying the engine along with page 0 means that engine calls made before page 0 is
     * instantiated again would use the destroyed instance, because only instantiateItem creates a
     * new one.
     */
    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView(views.get(position));
        if (position == 0) {
            offlineMap.destroy();
        }
    }

    @Override
    public void startUpdate(View arg0) {
    }

    @Override
    public void finishUpdate(View arg0) {
    }

    /**
     * Returning null means the pager saves no state, and restoreState ignores whatever it is
     * given.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {
    }

    //获取离线地图数据,并分类化有效数据
    public void getData() {
        // Reloads every entry from the engine. Example: FINISHED A, SUSPENDED B and C with status
        // 8 give a downloaded list of [A] and a waiting list of [B], C is removed from the engine,
        // and the tabs are shown. Entries with any other status, such as DOWNLOADING, go into
        // neither list.
        localMapList = offlineMap.getAllUpdateInfo();

        // The lists are cleared in place rather than replaced, so adapters that already hold them
        // follow the reload, and a null engine result leaves both tabs empty.
        localMapList_downloadwaiting.clear();
        localMapList_downloaded.clear();

        if (localMapList == null) {
            localMapList = new ArrayList<MKOLUpdateElement>();

            //如果当前无离线地图，则显示没有离线地图的提示
            no_map_prompt_linearLayout.setVisibility(View.VISIBLE);
            tabs_linearLayout.setVisibility(View.GONE);
        } else {
            List<MKOLUpdateElement> temp = new ArrayList<MKOLUpdateElement>();
            //过滤掉状态为8的数据，并删除对应的离线地图
            for (int i = 0; i < localMapList.size(); i++) {
                // Entries with status 8 are removed from the engine during the scan; only temp
                // collects the kept entries, and the list being iterated is not modified.
                if (localMapList.get(i).status != 8) {
                    //若状态不是8，则加入temp列表
                    temp.add(localMapList.get(i));
                } else {
                    //若状态是8，则删除该离线地图
                    offlineMap.remove(localMapList.get(i).cityID);
                }
            }

            // The choice depends on all kept entries, not on the two tab lists, so a single
            // DOWNLOADING entry still shows the tabs while both lists are empty.
            if (temp.size() > 0) {
                //如果当前有离线地图，则显示tabs，隐藏没有离线地图的提示
                no_map_prompt_linearLayout.setVisibility(View.GONE);
                tabs_linearLayout.setVisibility(View.VISIBLE);
            } else {
                //如果当前无离线地图，则显示没有离线地图的提示
                no_map_prompt_linearLayout.setVisibility(View.VISIBLE);
                tabs_linearLayout.setVisibility(View.GONE);
            }

            //分离出已下载地图列表和未下载地图列表
            for (int i = 0; i < temp.size(); i++) {
                // FINISHED goes to the downloaded tab; WAITING and SUSPENDED share the waiting
                // tab.
                if (temp.get(i).status == MKOLUpdateElement.FINISHED) {
                    localMapList_downloaded.add(temp.get(i));
                } else if (temp.get(i).status == MKOLUpdateElement.WAITING || temp.get(i).status == MKOLUpdateElement.SUSPENDED) {
                    localMapList_downloadwaiting.add(temp.get(i));
                }
            }
        }

    }

    /**
     * Searches the engine by city name and returns the dataSize of the first match, so the search
     * must return at least one result; both the group rows and the download header use this for
     * their size label.
     */
    public long getSizeForCityName(String cityName) {
        return offlineMap.searchCity(cityName).get(0).dataSize;
    }

    @Override
    public void onClick(View view) {
        // Each tab click reloads the lists, recolours both tabs, builds a new adapter on the
        // matching shared list and records the choice in tabsFlag.
        switch (view.getId()) {
            //已下载按钮被点击
            case R.id.downloaded_relativeLayout:
                getData();

                downloading_textView.setTextColor(activity.getResources().getColor(R.color.black));
                downloading_linearLayout.setBackground(activity.getResources().getDrawable(R.color.light_gray));
                downloaded_textView.setTextColor(activity.getResources().getColor(R.color.blue));
                downloaded_linearLayout.setBackground(activity.getResources().getDrawable(R.color.blue));

                // Replacing localMapAdapter matters because the handler and the row actions call
                // setAdapter with this field, so their refreshes stay on the tab the user chose.
                localMapAdapter = new LocalMapAdapter(localMapList_downloaded, activity);
                localMap_listView.setAdapter(localMapAdapter);
                tabsFlag = "downloaded";
                break;
            //正在下载按钮被点击
            case R.id.downloading_relativeLayout:
                getData();

                localMapAdapter = new LocalMapAdapter(localMapList_downloadwaiting, activity);
                localMap_listView.setAdapter(localMapAdapter);
                //改变下载页面的颜色，表示已经选中
                downloading_textView.setTextColor(activity.getResources().getColor(R.color.blue));
                downloading_linearLayout.setBackground(activity.getResources().getDrawable(R.color.blue));
                downloaded_textView.setTextColor(activity.getResources().getColor(R.color.black));
                downloaded_linearLayout.setBackground(activity.getResources().getDrawable(R.color.light_gray));

                tabsFlag = "downloadwaiting";
                break;

            default:
                break;
        }
    }


    /***
     * 离线地图回调处理
     */
    @Override
    public void onGetOfflineMapState(int type, int state) {
        // Only type 0 is handled, and its state is used as a city id. A null result from
        // getUpdateInfo ends the callback; otherwise the lists are reloaded and a what=1 message
        // carrying the element goes to the handler, which makes the header changes.
        final MKOLUpdateElement update;
        switch (type) {
            case 0:
                //state为城市id
                update = offlineMap.getUpdateInfo(state);
                if (update != null) {
                    Log.i("OfflineMap", "正在下载" + update.cityName + "===>>大小" + update.serversize + "=========>>下载" + update.size + "=====>>" + update.ratio + "%");
                    //重新获取列表数据，然后开启线程更新UI
                    getData();
                    // The new thread only queues the message; handleMessage runs later on the
                    // looper of the thread that built this adapter, because the Handler is created
                    // with no looper argument.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Message msg = Message.obtain();
                            msg.what = 1;
                            msg.obj = update;
                            handler.sendMessage(msg);
                        }
                    }).start();
                }
                break;
        }

    }

    //Handler用来接受onGetOfflineMapState函数里传过来的msg进行数据更新
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what=1 comes from the engine callback and moves the header and progress; what=2
            // comes from row actions that have already reloaded the lists, so it only refreshes
            // the rows.
            switch (msg.what) {
                case 1:
                    Log.i("OfflineMap", "更新界面");
                    MKOLUpdateElement update = (MKOLUpdateElement) msg.obj;
                    // Another city's download (after a pause) takes the header anew.
                    if (addCount == 1 && !update.cityName.equals(cityName_downloading.getText().toString())) {
                        localMap_listView.removeHeaderView(localmap_downloading_header);
                        addCount = 0;
                    }
                    // addCount works as a flag for whether the header is in the list. Example:
                    // city X at 10% adds the header and sets the flag to 1; X at 20% skips this
                    // block and only updates progress; city Y removes the header and adds it back
                    // with Y's name.
                    if (addCount == 0) {
                        getData();
                        // After the header is added, the adapter is set again so the list is
                        // rebuilt around it; the size label comes from an engine search by city
                        // name.
                        localMap_listView.addHeaderView(localmap_downloading_header);
                        size_downloading.setText(SizeUtils.getDataSize(getSizeForCityName(update.cityName)));
                        addCount++;
                        cityName_downloading.setText(update.cityName);
                        localMap_listView.setAdapter(localMapAdapter);
                        //城市id为1时，在标题位置显示basis_page_textView
                        if (update.cityID == 1) {
                            basis_page_textView.setVisibility(View.VISIBLE);
                        } else {
                            basis_page_textView.setVisibility(View.GONE);
                        }
                    }
                    //若下载完成，则移除HeaderView
                    if (update.ratio == 100) {
                        getData();
                        localMap_listView.removeHeaderView(localmap_downloading_header);
                        addCount = 0;
                        localMap_listView.setAdapter(localMapAdapter);
                    }

                    // The progress bar and percent text are updated even when the header has just
                    // been removed, so the detached header keeps the last values, 100% on
                    // completion, until it is added back.
                    progressBar_downloading.setProgress(update.ratio);
                    percent_downloading.setText("正在下载" + update.ratio + "%");
                    break;

                case 2:
                    localMapAdapter.notifyDataSetChanged();
                    break;

            }
            // The base handleMessage runs after either case.
            super.handleMessage(msg);
        }
    };

    /**
     * An inner class, so it shares offlineMap, getData, handler, localMap_listView and
     * localMapAdapter with the outer pager adapter. Each group is one map entry, and each group
     * has exactly one child row that holds the actions.
     */
    public class LocalMapAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
        /**
         * The empty list set here is replaced by the constructor argument, which is one of the
         * outer tab lists held by reference.
         */
        private List<MKOLUpdateElement> localMapList = new ArrayList<>();
        private Activity activity;

        public LocalMapAdapter(List<MKOLUpdateElement> localMapList, Activity activity) {
            this.localMapList = localMapList;
            this.activity = activity;
        }


        @Override
        public int getRealChildrenCount(int arg0) {
            return 1;
        }

        @Override
        public Object getChild(int arg0, int arg1) {
            // Children and groups return no objects and use id 0, and hasStableIds is false, so
            // the list relies only on positions.
            return null;
        }

        @Override
        public long getChildId(int arg0, int arg1) {
            return 0;
        }

        @Override
        public View getRealChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Recycled child views are reused, and the listeners below are replaced on every bind,
            // so a reused view acts on the entry it was last bound to.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.offline_map_listview_child, null);
            }
            // These values are captured when the row is bound; the click handlers act on them and
            // not on the entry's state at the time of the click.
            final int ratio = localMapList.get(groupPosition).ratio;
            final boolean update = localMapList.get(groupPosition).update;
            final int status = localMapList.get(groupPosition).status;
            final int cityId = localMapList.get(groupPosition).cityID;

            TextView map_delete = (TextView) convertView.findViewById(R.id.map_delete);
            TextView map_operation = (TextView) convertView.findViewById(R.id.map_operation);
            LinearLayout map_operation_linearLayout = (LinearLayout) convertView.findViewById(R.id.map_operation_linearLayout);
            LinearLayout map_delete_linearLayout = (LinearLayout) convertView.findViewById(R.id.map_delete_linearLayout);

            //设置控件上的文字值
            if (status == MKOLUpdateElement.FINISHED && update) {
                map_operation.setText("更新地图");
                map_operation.setBackground(activity.getResources().getDrawable(R.drawable.download_offlinemap_share));
            } else if (status == MKOLUpdateElement.FINISHED && !update) {
                map_operation.setText("更新地图");
                map_operation.setBackground(activity.getResources().getDrawable(R.drawable.unupdate_offlinemap_share));
                map_operation.setClickable(false);
            } else {
                map_operation.setBackground(activity.getResources().getDrawable(R.drawable.download_offlinemap_share));
                // WAITING or DOWNLOADING offers pause. Any other status that is not FINISHED, such
                // as SUSPENDED, offers start.
                if (status == MKOLUpdateElement.WAITING || status == MKOLUpdateElement.DOWNLOADING) {
                    map_operation.setText("暂停下载");
                } else {
                    map_operation.setText("开始下载");
                }
            }


            //点击删除按钮，则删除离线地图包
            map_delete_linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the removal prompt is turned off in Control's no-prompt settings, the
                    // map is deleted at once; otherwise the same steps run only after the dialog
                    // is confirmed.
                    if (Control.getInstance().getNoPrompt().isRemove_offlineMap_prompt()) {
                        offlineMap.remove(cityId);
                        getData();
                        localMap_listView.setAdapter(localMapAdapter);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Message msg = Message.obtain();
                                msg.what = 2;
                                handler.sendMessage(msg);
                            }
                        }).start();
                    } else {
                        CustomDialog.Builder builder = new CustomDialog.Builder(activity, 2);
                        builder.setTitle("提示");
                        builder.setMessage("离线地图能为你节省流量，删除之后将无法恢复，确定要删除吗？");
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                offlineMap.remove(cityId);
                                getData();
                                localMap_listView.setAdapter(localMapAdapter);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Message msg = Message.obtain();
                                        msg.what = 2;
                                        handler.sendMessage(msg);
                                    }
                                }).start();
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                }
            });

            //点击上面的按钮，则相应的更新或暂停下载或开始下载
            map_operation_linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A full ratio only triggers update when the update flag was set; WAITING
                    // pauses; SUSPENDED goes through the network checks in downloadOfflineMap; any
                    // other status, DOWNLOADING included, does nothing here.
                    if (ratio == 100) {
                        if (update) {
                            offlineMap.update(cityId);
                        }
                    } else if (status == MKOLUpdateElement.WAITING) {
                        offlineMap.pause(cityId);
                        // The status is set to SUSPENDED locally so the row does not keep showing
                        // pause until the engine reports the change. getData() then reloads from the
                        // engine.
                        localMapList.get(groupPosition).status = MKOLUpdateElement.SUSPENDED;
                        getData();
                        localMap_listView.setAdapter(localMapAdapter);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Message msg = Message.obtain();
                                msg.what = 2;
                                handler.sendMessage(msg);
                            }
                        }).start();
                    } else if (status == MKOLUpdateElement.SUSPENDED) {
                        downloadOfflineMap(cityId, groupPosition);
                    }
                }
            });
            return convertView;
        }

        @Override
        public int getGroupCount() {
            return localMapList.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Group rows are recycled, and every field except the status text is set again on each
            // bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.local_city, null);
            }
            TextView basis_page_textView = (TextView) convertView.findViewById(R.id.basis_page_textView);
            TextView local_cityName = (TextView) convertView.findViewById(R.id.local_cityName);
            TextView local_citySize = (TextView) convertView.findViewById(R.id.local_citySize);
            TextView local_download_percent = (TextView) convertView.findViewById(R.id.local_download_percent);
            ImageView local_imageView = (ImageView) convertView.findViewById(R.id.local_imageView);

            local_cityName.setText(localMapList.get(groupPosition).cityName);
            // Each group bind runs an engine search through getSizeForCityName, so the size label
            // is the engine's dataSize for that name rather than the element's own size fields.
            local_citySize.setText(SizeUtils.getDataSize(getSizeForCityName(localMapList.get(groupPosition).cityName)));
            // City id 1 shows the basis label, the same rule the download header follows in the
            // handler.
            if (localMapList.get(groupPosition).cityID == 1) {
                basis_page_textView.setVisibility(View.VISIBLE);
            } else {
                basis_page_textView.setVisibility(View.GONE);
            }
            // Only WAITING, SUSPENDED and FINISHED set the text. Because convertView is reused, a
            // row with any other status keeps the text of the last row bound to it.
            if (localMapList.get(groupPosition).status == MKOLUpdateElement.WAITING) {
                local_download_percent.setText("等待下载");
                local_download_percent.setTextColor(activity.getResources().getColor(R.color.blue));
            } else if (localMapList.get(groupPosition).status == MKOLUpdateElement.FINISHED) {
                local_download_percent.setText("已下载");
                local_download_percent.setTextColor(activity.getResources().getColor(R.color.black));
            } else if (localMapList.get(groupPosition).status == MKOLUpdateElement.SUSPENDED) {
                local_download_percent.setText("已暂停" + localMapList.get(groupPosition).ratio + "%");
                local_download_percent.setTextColor(activity.getResources().getColor(R.color.red));
            }

            // The arrow image follows the group's expanded state on each bind.
            if (isExpanded) {
                local_imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.offline_map_up));
            } else {
                local_imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.offline_map_down));
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int arg0, int arg1) {
            // Child rows cannot be selected as a whole; their delete and operation layouts handle
            // clicks through their own listeners.
            return false;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }

    //离线地图下载操作的处理
    public void downloadOfflineMap(final int cityId, final int groupPosition) {
        // Only the status strings "no_network", "3G" and "4G" are treated specially; any other
        // string starts the download at once. Each start path marks the row WAITING, starts the
        // engine, reloads the lists, sets the adapter again and posts what=2.
        String networkStatus = new NetworkUtils(activity).getNetworkStatus();
        if (networkStatus.equals("no_network")) {
            ShowToast.showToast(activity, "网络未连接，请检查网络后重试", 500L);
        } else if (networkStatus.equals("3G") || networkStatus.equals("4G")) {
            // With the network prompt setting on, a mobile connection starts at once; otherwise
            // the dialog below names the network type, for example "4G", and waits for
            // confirmation.
            if (Control.getInstance().getNoPrompt().isNetwork_prompt()) {
                // The index is a row of the shown tab, so it is applied to the adapter's list.
                localMapAdapter.localMapList.get(groupPosition).status = MKOLUpdateElement.WAITING;
                offlineMap.start(cityId);
                getData();
                localMap_listView.setAdapter(localMapAdapter);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message msg = Message.obtain();
                        msg.what = 2;
                        handler.sendMessage(msg);
                    }
                }).start();
            } else {
                CustomDialog.Builder builder = new CustomDialog.Builder(activity, 0);
                builder.setTitle("提示");
                builder.setMessage("当前连接移动" + networkStatus + "网络，下载离线地图可能产生流量费用（资费请咨询运营商），确认继续下载吗？");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This repeats the direct start path and runs only when the positive
                        // button is pressed; the dialog is dismissed after the refresh message is
                        // posted.
                        localMapAdapter.localMapList.get(groupPosition).status = MKOLUpdateElement.WAITING;
                        offlineMap.start(cityId);
                        getData();
                        localMap_listView.setAdapter(localMapAdapter);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Message msg = Message.obtain();
                                msg.what = 2;
                                handler.sendMessage(msg);
                            }
                        }).start();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        } else {
            // Reached for any status string other than the three checked above, so the download
            // starts without a prompt.
            localMapAdapter.localMapList.get(groupPosition).status = MKOLUpdateElement.WAITING;
            offlineMap.start(cityId);
            getData();
            localMap_listView.setAdapter(localMapAdapter);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Message msg = Message.obtain();
                    msg.what = 2;
                    handler.sendMessage(msg);
                }
            }).start();
        }
    }


}
