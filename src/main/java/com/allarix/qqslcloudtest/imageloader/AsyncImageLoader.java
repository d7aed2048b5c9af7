/*
 * Loads image files from local paths as downsized, JPEG-compressed drawables and caches them by
 * path. loadDrawable returns a cached drawable at once, or starts a thread that calls
 * loadImageFromUrl, stores the result and hands it back through ImageCallback via a Handler.
 * loadImageFromUrl reads the file twice, first for its size and then to decode it with a sample
 * size, and passes the bitmap through compressImage. A loader must be constructed before
 * loadImageFromUrl is called, since that method reads the static context.
 */
package com.allarix.qqslcloudtest.imageloader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AsyncImageLoader {
    /**
     * Soft references let the drawables be reclaimed under memory pressure; a cleared entry stays
     * in the map and counts as a miss.
     */
    private  Map<String, SoftReference<Drawable>> imageCache;
    /**
     * Static, so each new loader replaces the context used by every loader, including the static
     * loadImageFromUrl. It holds the application context, so no closed screen is kept.
     */
    private static Context mContext;
    public AsyncImageLoader(Activity context) {
        mContext=context.getApplicationContext();
        // Loader threads write the cache while the caller's thread reads it.
        imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());

    }

    /**
     * Returns the drawable when a live cached one exists; otherwise returns null and delivers the
     * image later through imageCallback. Two calls for the same path before the first load
     * finishes start two loads.
     */
    public Drawable loadDrawable(final String imageUrl,final ImageCallback imageCallback) {
        if (imageCache.containsKey(imageUrl)) {
            SoftReference<Drawable> softReference=imageCache.get(imageUrl);
            Drawable drawable=softReference.get();
            if (drawable!=null) {
                return drawable;
            }
        }

        // The Handler binds to the looper of the thread that calls loadDrawable, so the callback
        // runs on that thread, and that thread needs a looper.
        final Handler handler=new Handler() {
            @Override
            public void handleMessage(android.os.Message message) {
                imageCallback.imageLoaded((Drawable)message.obj, imageUrl);
            };
        };
        new Thread(){
            @Override
            public void run() {
                Drawable drawable=loadImageFromUrl(imageUrl);
                // A null result is cached too, as a soft reference to null, so the next call for
                // the same path loads it again.
                imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
                Message message = handler.obtainMessage(0, drawable);
                handler.sendMessage(message);

            }
        }.start();
        return null;
    }

    /**
     * str is used as a local file path, not a web address. Returns null when the bounds pass finds
     * no image, and also null when the full decode fails.
     */
    public  static Drawable loadImageFromUrl(String str) {
        Uri uri=Uri.fromFile(new File(str));
        System.out.println("文件目录"+uri.toString());
        BitmapDrawable drawable = null;
        InputStream in = null;
        try {
            in =mContext.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        BitmapFactory.Options o = new BitmapFactory.Options();
        // With bounds only, decodeStream returns no bitmap and just fills outWidth and outHeight,
        // which stay -1 when the data can't be decoded.
        o.inJustDecodeBounds = true;
        o.inDither=true;
        o.inPreferredConfig=Bitmap.Config.ARGB_8888;//保证图片清晰不失真
        BitmapFactory.decodeStream(in, null, o);

        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        int w = o.outWidth;//获取像素宽度
        int h = o.outHeight;
        if(w==-1||h==-1){
            return null;
        }
        int scale = 1;//初始图片缩放比
        // Landscape and square images are sized against 480 and portrait against 800, using integer
        // division: 2000x1000 gives 2000/480 = 4 (4.16 truncated).
        if (w >= h && w > 480) {
            scale = (int) (w / 480f);
        } else if (w < h && h > 800) {
            scale = (int) (h / 800f);
        }
        // Both branches run only above their limit, where the quotient is at least 1, so scale is
        // already 1 or more; this guard keeps that rule if the limits change.
        if (scale <= 0) {
            scale = 1;
        }
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale; //按缩放比例进行缩放
        o2.inDither=true;
        o2.inPreferredConfig=Bitmap.Config.ARGB_8888;//保证图片清晰不失真

        // The first stream was read and closed by the bounds pass, so a fresh one is opened for
        // the full decode.
        try {
            in = mContext.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, o2);//生成bitmap
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        //判空图片
        if(bitmap!=null){
            bitmap = compressImage(bitmap);
            drawable = new BitmapDrawable(bitmap);
        }
        return drawable;

    }


    /**
     * Re-encodes the bitmap as JPEG, stepping the quality down until the data is at most 100 KB,
     * then decodes those bytes into a new bitmap, so any transparency is lost. The size test uses
     * integer division, so 100 KB plus 1023 bytes still passes.
     */
    public static Bitmap compressImage(Bitmap bitmap) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);//质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        int options = 100;
        // Quality falls 100, 100, 90, 80 and so on down to 0; the first pass repeats 100. What is
        // still over 100 KB at quality 0 is kept as it is.
        while ( baos.toByteArray().length / 1024>100 && options >= 0) {  //循环判断如果压缩后图片是否大于100kb,大于继续压缩
            baos.reset();//重置baos即清空baos
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩option%，把压缩后的数据存放到baos中
            options -= 10;//每次都减少10
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
        bitmap = BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片
        return bitmap;
    }

    /**
     * Receives the drawable, which may be null, together with the path it was requested for, on
     * the thread that called loadDrawable.
     */
    public interface ImageCallback {
        public void imageLoaded(Drawable imageDrawable, String imageUrl);
    }
}
