/*
 * Turns building-type and unit-type names into map marker images. initLoftImage and
 * initBuildFontImage both inflate the same R.layout.woodland view and put a label, chosen by exact
 * name match, into its R.id.textview. They then pass the view to getViewBitmap, which measures,
 * lays out and snapshots it off-screen before BitmapDescriptorFactory wraps the bitmap.
 * initLoftImage also picks the background and text size from a status string. getBuildImage
 * returns the matched string resource id instead of drawing, and initInterestImage decodes a
 * drawable icon for a unit-type name.
 */
package com.allarix.qqslcloudtest.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.allarix.qqslcloudtest.R;

/**
 * 构建图标
 */
public class BuildIcon {
    /**
     * Used for layout inflation, resource lookups and bitmap decoding in every method; it must be
     * set before any of them is called, since none of them checks it for null.
     */
    public Context context;

    /**
     * Stores the Context only; no view or resource is prepared here, so each later call inflates
     * or decodes afresh.
     */
    public BuildIcon(Context context) {
        this.context = context;
    }

    /**
     * 根据建筑物类型和放样状态生成地图标记图标
     *
     * @param name  建筑物类型
     * @param state 放样状态
     * @return 标记图标
     */
    public BitmapDescriptor initLoftImage(String name, String state) {
        // Inflating with a null parent leaves the view detached from any window, so the system
        // never measures or draws it; getViewBitmap has to size and draw it by hand. A fresh view
        // per call means markers never share a TextView.
        View view = LayoutInflater.from(context).inflate(R.layout.woodland, null);
        TextView tv_name = view.findViewById(R.id.textview);
        // Both defaults are overwritten below when needed: every branch of the state check assigns
        // a background, and the text size stays 15 unless the state is lofting.
        int bgResId = 0;
        int textSizeInt = 15;
        // State is compared exactly and case-sensitively, and a null state throws
        // NullPointerException here. Example: lofting gives the purple background at size 20,
        // lofted gives green at 15, and any other value, including an empty string, falls through
        // to red at 15.
        if (state.equals("lofting")) {
            bgResId = R.drawable.purple_share;
            textSizeInt = 20;
        } else if (state.equals("lofted")) {
            bgResId = R.drawable.green_share;
        } else {
            bgResId = R.drawable.red_share;
        }

        // This chain matches the same names, in the same order, as initBuildFontImage and
        // getBuildImage, so a new type has to be added to all three or the methods will disagree.
        // A null name throws NullPointerException.
        if (name.equals("泉室")) {
            tv_name.setText(R.string.quanshi);
        } else if (name.equals("截水廊道")) {
            tv_name.setText(R.string.jieshuilangdao);
        } else if (name.equals("大口井")) {
            tv_name.setText(R.string.dakoujing);
        } else if (name.equals("土井")) {
            tv_name.setText(R.string.tujing);
        } else if (name.equals("机井")) {
            tv_name.setText(R.string.jijing);
        } else if (name.equals("涝池")) {
            tv_name.setText(R.string.laochi);
        } else if (name.equals("闸")) {
            tv_name.setText(R.string.zha);
        } else if (name.equals("倒虹吸")) {
            tv_name.setText(R.string.daohongxi);
        } else if (name.equals("跌水")) {
            tv_name.setText(R.string.dieshui);
        } else if (name.equals("消力池")) {
            tv_name.setText(R.string.xiaolichi);
        } else if (name.equals("护坦")) {
            tv_name.setText(R.string.hutan);
        } else if (name.equals("海漫")) {
            tv_name.setText(R.string.haiman);
        } else if (name.equals("渡槽")) {
            tv_name.setText(R.string.ducao);
        } else if (name.equals("涵洞")) {
            tv_name.setText(R.string.handong);
        } else if (name.equals("隧洞")) {
            tv_name.setText(R.string.suidong);
        } else if (name.equals("农口")) {
            tv_name.setText(R.string.nongkou);
        } else if (name.equals("斗门")) {
            tv_name.setText(R.string.doumen);
        } else if (name.equals("公路桥")) {
            tv_name.setText(R.string.gongluqiao);
        } else if (name.equals("车便桥")) {
            tv_name.setText(R.string.chebianqiao);
        } else if (name.equals("各级渠道")) {
            tv_name.setText(R.string.gejiqudao);
        } else if (name.equals("检查井")) {
            tv_name.setText(R.string.jianchajing);
        } else if (name.equals("分水井")) {
            tv_name.setText(R.string.fenshuijing);
        } else if (name.equals("供水井")) {
            tv_name.setText(R.string.gongshuijing);
        } else if (name.equals("减压井")) {
            tv_name.setText(R.string.jianyajing);
        } else if (name.equals("减压池")) {
            tv_name.setText(R.string.jianyachi);
        } else if (name.equals("排气井")) {
            tv_name.setText(R.string.paiqijing);
        } else if (name.equals("放水井")) {
            tv_name.setText(R.string.fangshuijing);
        } else if (name.equals("蓄水池")) {
            tv_name.setText(R.string.xushuichi);
        } else if (name.equals("各级管道")) {
            tv_name.setText(R.string.gejiguandao);
        } else if (name.equals("排洪渠")) {
            tv_name.setText(R.string.paihongqu);
        } else if (name.equals("防洪堤")) {
            tv_name.setText(R.string.fanghongdi);
        } else if (name.equals("挡墙")) {
            tv_name.setText(R.string.dangqiang);
        } else if (name.equals("淤地坝")) {
            tv_name.setText(R.string.yudiba);
        } else if (name.equals("谷坊")) {
            tv_name.setText(R.string.gufang);
        } else if (name.equals("泵站")) {
            tv_name.setText(R.string.bengzhan);
        } else if (name.equals("电站厂房")) {
            tv_name.setText(R.string.dianzhanchangfang);
        } else if (name.equals("地质点")) {
            tv_name.setText(R.string.dizhidian);
        } else if (name.equals("其他")) {
            tv_name.setText(R.string.qita);
        } else if (name.equals("林地")) {
            tv_name.setText(R.string.lindi);
        } else if (name.equals("耕地")) {
            tv_name.setText(R.string.gengdi);
        } else if (name.equals("草地")) {
            tv_name.setText(R.string.caodi);
        } else if (name.equals("居民区")) {
            tv_name.setText(R.string.juminqu);
        } else if (name.equals("工矿区")) {
            tv_name.setText(R.string.gongkuangqu);
        } else if (name.equals("电力")) {
            tv_name.setText(R.string.dianli);
        } else if (name.equals("次级交通")) {
            tv_name.setText(R.string.cijijiaotong);
        } else if (name.equals("河床")) {
            tv_name.setText(R.string.hechuang);
        } else if (name.equals("水面")) {
            tv_name.setText(R.string.shuimian);
        } else if (name.equals("水位")) {
            tv_name.setText(R.string.shuiwei);
        } else if (name.equals("水文")) {
            tv_name.setText(R.string.shuiwen);
        } else if (name.equals("雨量")) {
            tv_name.setText(R.string.yuliang);
        } else if (name.equals("水质")) {
            tv_name.setText(R.string.shuizhi);
        } else if (name.equals("水域")) {
            tv_name.setText(R.string.shuiyu);
        } else if (name.equals("保护范围")) {
            tv_name.setText(R.string.baohufanwei);
        } else if (name.equals("灌溉范围")) {
            tv_name.setText(R.string.guangaifanwei);
        } else if (name.equals("供水区域")) {
            tv_name.setText(R.string.gongshuifanwei);
        } else if (name.equals("治理范围")) {
            tv_name.setText(R.string.zhilifanwei);
        } else {
            // An unmatched name gets this literal text rather than a string resource, so it does
            // not change with the app's resources; getBuildImage returns 0 for the same input.
            tv_name.setText("线");
        }

        // The background and text size are applied before getViewBitmap because measuring reads
        // both; the larger size 20 used for lofting yields a larger marker bitmap.
        Drawable drawable = context.getResources().getDrawable(bgResId);
        tv_name.setBackgroundDrawable(drawable);
        // setTextSize with a plain number is read as scaled pixels, so the marker size also
        // follows the device's font scale setting.
        tv_name.setTextSize(textSizeInt);
        // The rendered bitmap is wrapped in a BitmapDescriptor that the map can use as a marker
        // icon; the inflated view is not kept after this.
        return BitmapDescriptorFactory.fromBitmap(getViewBitmap(view));
    }

    /**
     * 根据建筑物类型生成文字图标
     *
     * @param catogary 建筑物类型
     * @return 文字图标
     */
    public BitmapDescriptor initBuildFontImage(String catogary) {
        // Uses the same layout and text view as initLoftImage, but sets no background or text
        // size, so the layout's own defaults decide the look.
        View view = LayoutInflater.from(context).inflate(R.layout.woodland, null);
        TextView tv_name = view.findViewById(R.id.textview);
        // The try guards only the name match. If catogary is null, the NullPointerException is
        // printed, the label keeps whatever text the layout defines, and a bitmap is still
        // returned.
        try {
            if (catogary.equals("泉室")) {
                tv_name.setText(R.string.quanshi);
            } else if (catogary.equals("截水廊道")) {
                tv_name.setText(R.string.jieshuilangdao);
            } else if (catogary.equals("大口井")) {
                tv_name.setText(R.string.dakoujing);
            } else if (catogary.equals("土井")) {
                tv_name.setText(R.string.tujing);
            } else if (catogary.equals("机井")) {
                tv_name.setText(R.string.jijing);
            } else if (catogary.equals("涝池")) {
                tv_name.setText(R.string.laochi);
            } else if (catogary.equals("闸")) {
                tv_name.setText(R.string.zha);
            } else if (catogary.equals("倒虹吸")) {
                tv_name.setText(R.string.daohongxi);
            } else if (catogary.equals("跌水")) {
                tv_name.setText(R.string.dieshui);
            } else if (catogary.equals("消力池")) {
                tv_name.setText(R.string.xiaolichi);
            } else if (catogary.equals("护坦")) {
                tv_name.setText(R.string.hutan);
            } else if (catogary.equals("海漫")) {
                tv_name.setText(R.string.haiman);
            } else if (catogary.equals("渡槽")) {
                tv_name.setText(R.string.ducao);
            } else if (catogary.equals("涵洞")) {
                tv_name.setText(R.string.handong);
            } else if (catogary.equals("隧洞")) {
                tv_name.setText(R.string.suidong);
            } else if (catogary.equals("农口")) {
                tv_name.setText(R.string.nongkou);
            } else if (catogary.equals("斗门")) {
                tv_name.setText(R.string.doumen);
            } else if (catogary.equals("公路桥")) {
                tv_name.setText(R.string.gongluqiao);
            } else if (catogary.equals("车便桥")) {
                tv_name.setText(R.string.chebianqiao);
            } else if (catogary.equals("各级渠道")) {
                tv_name.setText(R.string.gejiqudao);
            } else if (catogary.equals("检查井")) {
                tv_name.setText(R.string.jianchajing);
            } else if (catogary.equals("分水井")) {
                tv_name.setText(R.string.fenshuijing);
            } else if (catogary.equals("供水井")) {
                tv_name.setText(R.string.gongshuijing);
            } else if (catogary.equals("减压井")) {
                tv_name.setText(R.string.jianyajing);
            } else if (catogary.equals("减压池")) {
                tv_name.setText(R.string.jianyachi);
            } else if (catogary.equals("排气井")) {
                tv_name.setText(R.string.paiqijing);
            } else if (catogary.equals("放水井")) {
                tv_name.setText(R.string.fangshuijing);
            } else if (catogary.equals("蓄水池")) {
                tv_name.setText(R.string.xushuichi);
            } else if (catogary.equals("各级管道")) {
                tv_name.setText(R.string.gejiguandao);
            } else if (catogary.equals("排洪渠")) {
                tv_name.setText(R.string.paihongqu);
            } else if (catogary.equals("防洪堤")) {
                tv_name.setText(R.string.fanghongdi);
            } else if (catogary.equals("挡墙")) {
                tv_name.setText(R.string.dangqiang);
            } else if (catogary.equals("淤地坝")) {
                tv_name.setText(R.string.yudiba);
            } else if (catogary.equals("谷坊")) {
                tv_name.setText(R.string.gufang);
            } else if (catogary.equals("泵站")) {
                tv_name.setText(R.string.bengzhan);
            } else if (catogary.equals("电站厂房")) {
                tv_name.setText(R.string.dianzhanchangfang);
            } else if (catogary.equals("地质点")) {
                tv_name.setText(R.string.dizhidian);
            } else if (catogary.equals("其他")) {
                tv_name.setText(R.string.qita);
            } else if (catogary.equals("林地")) {
                tv_name.setText(R.string.lindi);
            } else if (catogary.equals("耕地")) {
                tv_name.setText(R.string.gengdi);
            } else if (catogary.equals("草地")) {
                tv_name.setText(R.string.caodi);
            } else if (catogary.equals("居民区")) {
                tv_name.setText(R.string.juminqu);
            } else if (catogary.equals("工矿区")) {
                tv_name.setText(R.string.gongkuangqu);
            } else if (catogary.equals("电力")) {
                tv_name.setText(R.string.dianli);
            } else if (catogary.equals("次级交通")) {
                tv_name.setText(R.string.cijijiaotong);
            } else if (catogary.equals("河床")) {
                tv_name.setText(R.string.hechuang);
            } else if (catogary.equals("水面")) {
                tv_name.setText(R.string.shuimian);
            } else if (catogary.equals("水位")) {
                tv_name.setText(R.string.shuiwei);
            } else if (catogary.equals("水文")) {
                tv_name.setText(R.string.shuiwen);
            } else if (catogary.equals("雨量")) {
                tv_name.setText(R.string.yuliang);
            } else if (catogary.equals("水质")) {
                tv_name.setText(R.string.shuizhi);
            } else if (catogary.equals("水域")) {
                tv_name.setText(R.string.shuiyu);
            } else if (catogary.equals("保护范围")) {
                tv_name.setText(R.string.baohufanwei);
            } else if (catogary.equals("灌溉范围")) {
                tv_name.setText(R.string.guangaifanwei);
            } else if (catogary.equals("供水区域")) {
                tv_name.setText(R.string.gongshuifanwei);
            } else if (catogary.equals("治理范围")) {
                tv_name.setText(R.string.zhilifanwei);
            } else {
                // Same literal fallback as initLoftImage for an unlisted category.
                tv_name.setText("线");
            }
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }

        // This runs after the try, so even a failed match still produces a marker image.
        return BitmapDescriptorFactory.fromBitmap(getViewBitmap(view));
    }

    /**
     * Renders a detached view to a bitmap through its drawing cache. The caller must set the
     * view's content first, because the bitmap size is fixed by the measure below.
     */
    private Bitmap getViewBitmap(View view) {
        // Enabling the cache lets buildDrawingCache and getDrawingCache below produce the rendered
        // snapshot of the view.
        view.setDrawingCacheEnabled(true);
        //先测量宽高
        view.measure(
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));
        // UNSPECIFIED lets the view take its natural content size, and layout then places it at
        // the origin with exactly that size. Without the measure step, the measured width and
        // height would be 0 and there would be nothing to draw.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // Draws the laid-out view into the cache bitmap at the measured size.
        view.buildDrawingCache();
        // Bitmap.createBitmap returns an immutable bitmap based on the view's cache bitmap, which
        // the callers hand straight to BitmapDescriptorFactory.
        return Bitmap.createBitmap(view.getDrawingCache());
    }

    /**
     * 获取建筑物类型对应的字符串资源
     *
     * @param str 建筑物类型
     * @return 字符串资源 id，未匹配时为 0
     */
    public int getBuildImage(String str) {

        // 0 serves as the not-found result, since a resource id generated into R is never 0;
        // callers should test for it before using the value as a resource.
        int ResImageId = 0;
        // Exact, case-sensitive match against the same list used by the two icon methods; a null
        // str throws NullPointerException. Example: the 闸 branch yields R.string.zha, while an
        // unlisted name leaves 0.
        if (str.equals("泉室")) {
            ResImageId = R.string.quanshi;
        } else if (str.equals("截水廊道")) {
            ResImageId = R.string.jieshuilangdao;
        } else if (str.equals("大口井")) {
            ResImageId = R.string.dakoujing;
        } else if (str.equals("土井")) {
            ResImageId = R.string.tujing;
        } else if (str.equals("机井")) {
            ResImageId = R.string.jijing;
        } else if (str.equals("涝池")) {
            ResImageId = R.string.laochi;
        } else if (str.equals("闸")) {
            ResImageId = R.string.zha;
        } else if (str.equals("倒虹吸")) {
            ResImageId = R.string.daohongxi;
        } else if (str.equals("跌水")) {
            ResImageId = R.string.dieshui;
        } else if (str.equals("消力池")) {
            ResImageId = R.string.xiaolichi;
        } else if (str.equals("护坦")) {
            ResImageId = R.string.hutan;
        } else if (str.equals("海漫")) {
            ResImageId = R.string.haiman;
        } else if (str.equals("渡槽")) {
            ResImageId = R.string.ducao;
        } else if (str.equals("涵洞")) {
            ResImageId = R.string.handong;
        } else if (str.equals("隧洞")) {
            ResImageId = R.string.suidong;
        } else if (str.equals("农口")) {
            ResImageId = R.string.nongkou;
        } else if (str.equals("斗门")) {
            ResImageId = R.string.doumen;
        } else if (str.equals("公路桥")) {
            ResImageId = R.string.gongluqiao;
        } else if (str.equals("车便桥")) {
            ResImageId = R.string.chebianqiao;
        } else if (str.equals("各级渠道")) {
            ResImageId = R.string.gejiqudao;
        } else if (str.equals("检查井")) {
            ResImageId = R.string.jianchajing;
        } else if (str.equals("分水井")) {
            ResImageId = R.string.fenshuijing;
        } else if (str.equals("供水井")) {
            ResImageId = R.string.gongshuijing;
        } else if (str.equals("减压井")) {
            ResImageId = R.string.jianyajing;
        } else if (str.equals("减压池")) {
            ResImageId = R.string.jianyachi;
        } else if (str.equals("排气井")) {
            ResImageId = R.string.paiqijing;
        } else if (str.equals("放水井")) {
            ResImageId = R.string.fangshuijing;
        } else if (str.equals("蓄水池")) {
            ResImageId = R.string.xushuichi;
        } else if (str.equals("各级管道")) {
            ResImageId = R.string.gejiguandao;
        } else if (str.equals("排洪渠")) {
            ResImageId = R.string.paihongqu;
        } else if (str.equals("防洪堤")) {
            ResImageId = R.string.fanghongdi;
        } else if (str.equals("挡墙")) {
            ResImageId = R.string.dangqiang;
        } else if (str.equals("淤地坝")) {
            ResImageId = R.string.yudiba;
        } else if (str.equals("谷坊")) {
            ResImageId = R.string.gufang;
        } else if (str.equals("泵站")) {
            ResImageId = R.string.bengzhan;
        } else if (str.equals("电站厂房")) {
            ResImageId = R.string.dianzhanchangfang;
        } else if (str.equals("地质点")) {
            ResImageId = R.string.dizhidian;
        } else if (str.equals("其他")) {
            ResImageId = R.string.qita;
        } else if (str.equals("林地")) {
            ResImageId = R.string.lindi;
        } else if (str.equals("耕地")) {
            ResImageId = R.string.gengdi;
        } else if (str.equals("草地")) {
            ResImageId = R.string.caodi;
        } else if (str.equals("居民区")) {
            ResImageId = R.string.juminqu;
        } else if (str.equals("工矿区")) {
            ResImageId = R.string.gongkuangqu;
        } else if (str.equals("电力")) {
            ResImageId = R.string.dianli;
        } else if (str.equals("次级交通")) {
            ResImageId = R.string.cijijiaotong;
        } else if (str.equals("河床")) {
            ResImageId = R.string.hechuang;
        } else if (str.equals("水面")) {
            ResImageId = R.string.shuimian;
        } else if (str.equals("水位")) {
            ResImageId = R.string.shuiwei;
        } else if (str.equals("水文")) {
            ResImageId = R.string.shuiwen;
        } else if (str.equals("雨量")) {
            ResImageId = R.string.yuliang;
        } else if (str.equals("水质")) {
            ResImageId = R.string.shuizhi;
        } else if (str.equals("水域")) {
            ResImageId = R.string.shuiyu;
        } else if (str.equals("保护范围")) {
            ResImageId = R.string.baohufanwei;
        } else if (str.equals("灌溉范围")) {
            ResImageId = R.string.guangaifanwei;
        } else if (str.equals("供水区域")) {
            ResImageId = R.string.gongshuifanwei;
        } else if (str.equals("治理范围")) {
            ResImageId = R.string.zhilifanwei;
        }
        // The result is an R.string id, usable with setText or getString on a Context.
        return ResImageId;
    }

    /**
     * 获取单位类型对应的图标
     *
     * @param name 单位类型
     * @return 图标，未匹配时为 null
     */
    public Bitmap initInterestImage(String name) {

        // Each call decodes a new Bitmap from the drawable resource, and nothing is cached, so
        // repeated calls for the same name return separate bitmaps.
        Resources r = context.getResources();
        // Stays null for any name outside the listed unit types, and the caller receives that
        // null.
        Bitmap bitmap = null;
        // Names are matched exactly, and a null name throws NullPointerException. This list is
        // separate from the building-type list used by the other methods.
        if (name.equals("招投标代理机构")) {
            bitmap = BitmapFactory.decodeResource(r, R.drawable.ztbdl);
        } else if (name.equals("设计单位")) {
            bitmap = BitmapFactory.decodeResource(r, R.drawable.sjdw);
        } else if (name.equals("监理单位")) {
            bitmap = BitmapFactory.decodeResource(r, R.drawable.jldw);
        } else if (name.equals("施工单位")) {
            bitmap = BitmapFactory.decodeResource(r, R.drawable.sgdw);
        } else if (name.equals("质检单位")) {
            bitmap = BitmapFactory.decodeResource(r, R.drawable.zjdw);
        } else if (name.equals("运营单位")) {
            bitmap = BitmapFactory.decodeResource(r, R.drawable.yydw);
        } else if (name.equals("生态水利服务商")) {
            bitmap = BitmapFactory.decodeResource(r, R.drawable.stsl);
        } else if (name.equals("节水灌溉服务商")) {
            bitmap = BitmapFactory.decodeResource(r, R.drawable.jsgg);
        } else if (name.equals("地理信息勘测服务商")) {
            bitmap = BitmapFactory.decodeResource(r, R.drawable.dlxxkc);
        } else if (name.equals("水利信息化服务商")) {
            bitmap = BitmapFactory.decodeResource(r, R.drawable.slxxh);
        } else if (name.equals("建筑工业化服务商")) {
            bitmap = BitmapFactory.decodeResource(r, R.drawable.jzgyh);
        }
        return bitmap;
    }
}
