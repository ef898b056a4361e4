/*
 * Loads pictures into ImageViews one at a time. displayImage checks a memory LruCache first and on
 * a miss queues an ImageRef. sendRequest hands one ref at a time to a background HandlerThread,
 * which decodes a local file, reads the disk cache or downloads, then posts the bitmap to a
 * main-thread handler that shows it and sends the next request. mImageLoaderIdle keeps a single
 * request in flight, and mRequestQueue pairs each reply with its ref. The view's tag, set to the
 * url, drops results for views that have since been given another url.
 */
package com.example.timemarket.common;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.example.timemarket.constant.MyApplication;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * 图片下载的管理类
 */
public class ImageManager2 {
    private Context context;

    /**
     * Passed to DiskLruCache.openCache as the size for the cache directory built from
     * DISK_CACHE_SUBDIR.
     */
    public static final int DISK_CACHE_SIZE = 1024 * 1024 * 20; // 20 MB
    public static final String DISK_CACHE_SUBDIR = "timemart" + File.separator
            + "cache";

    /**
     * Sizes are in bytes, counted by sizeOf below. Keys are the key parsed from the url, or the
     * whole url when none is found, with a width x height prefix for thumbnails.
     */
    public LruCache<String, Bitmap> mMemoryCache;
    public DiskLruCache mDiskCache;

    /**
     * Pending requests with the newest on top, so the view asked for last is loaded first.
     * queueImage keeps at most one entry per ImageView here.
     */
    private Stack<ImageRef> mImageQueue = new Stack<ImageRef>();
    /**
     * Refs already sent to the loader thread, in send order; the reply handler removes the head
     * for each reply. sendRequest only adds while idle, so this holds at most one ref.
     */
    private Queue<ImageRef> mRequestQueue = new LinkedList<ImageRef>();

    private static final int MSG_REQUEST = 1;
    private static final int MSG_REPLY = 2;
    private static final int MSG_STOP = 3;

    /**
     * False from sending a request until its reply has been handled. It gates sendRequest so the
     * loader works on one picture at a time.
     */
    private boolean mImageLoaderIdle = true;
    private Handler mImageLoaderHandler;
    /**
     * Set by the loader thread when a picture was downloaded, or decoded from a local file with a
     * thumbnail size. The reply handler reads it to fade the picture in, then clears it.
     */
    private boolean isFromNet = true;

    private static MyApplication myapp;
    private static ImageManager2 imageManager;

    // 单例模式
    private ImageManager2(Context context) {
        // Runs once, from from(), which passes the application object, so the manager keeps no
        // activity. Because it is built on the main thread, mImageManagerHandler, created by a
        // field initializer with no looper argument, is bound to the main looper.
        this.context = context;
        // 获取可用的内存缓存空间大小
        int memClass = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // The memory class is in megabytes and capped at 32, so the memory cache gets at most
        // 32/16 = 2 MB (2,097,152 bytes). A memory class of 24 gives 1024*1024*24/16 = 1,572,864
        // bytes.
        if (memClass > 32) {
            memClass = 32;
        }
        // 使用可用缓存空间的1/16放在缓存
        final int cacheSize = 1024 * 1024 * memClass / 16;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Counts a bitmap by its pixel bytes, matching the byte unit of cacheSize. A
                // 400x300 RGB_565 bitmap has 800-byte rows and counts as 240,000.
                int byteSize = value.getRowBytes() * value.getHeight();
                return byteSize;
            }
        };

        File cacheDir = DiskLruCache.getDiskCacheDir(context,
                DISK_CACHE_SUBDIR);
        mDiskCache = DiskLruCache
                .openCache(context, cacheDir, DISK_CACHE_SIZE);
    }

    /**
     * 获得ImageLoaderManager的引用
     */
    public static ImageManager2 from(Context context) {
        // Keeps the singleton and its reply handler on the main thread; a call from any other
        // thread gets a RuntimeException.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException(
                    "Cannot instantiate outside UI thread.");
        }
        // The application context must be a MyApplication, whose HttpClient the downloads use.
        if (myapp == null) {
            myapp = (MyApplication) context.getApplicationContext();
        }
        if (imageManager == null) {
            imageManager = new ImageManager2(myapp);
        }
        return imageManager;
    }

    /**
     * 显示图片
     *
     * @param imageView
     * @param url       imageView要显示的图片的url
     * @param resId     图片正在下载或者下载失败时显示的图片id
     */
    public void displayImage(ImageView imageView, String url, int resId) {
        // Does nothing when the view's tag already equals url from an earlier call, and nothing
        // for a null view.
        if (imageView != null && (imageView.getTag() == null
                || !imageView.getTag().toString().equals(url))) {
            // 图片正在下载或者下载失败时显示的图片
            if (resId >= 0) {
                // A negative resId skips the placeholder. An existing background is kept, and the
                // old picture is cleared so it does not show while the new one loads.
                if (imageView.getBackground() == null) {
                    imageView.setBackgroundResource(resId);
                }
                imageView.setImageDrawable(null);
            }

            // With a null or empty url, only the placeholder is applied and the tag stays as it
            // was.
            if (url != null && !url.equals("")) {
                // The tag marks which url the view wants now; the reply handler compares against
                // it before showing a result.
                imageView.setTag(url);

                // The key is the text from one character past the marker name up to the first '?'.
                // For example ".../timemart-album/a1.jpg?sig=x" gives "a1.jpg": 15 is the length
                // of "timemart-album" plus one, and 16 is likewise for "timemart-avatar". Without
                // a '?' or either name, key stays empty.
                int start = url.indexOf("timemart-album");
                if (start != -1) {
                    start += 15;
                } else {
                    start = url.indexOf("timemart-avatar");
                    if (start != -1) {
                        start += 16;
                    }
                }
                int end = url.indexOf("?");
                String key = "";
                if (start != -1 && end != -1) {
                    key = url.substring(start, end);
                }
                // 检查图片缓存，如果有，就直接显示，没有就异步的显示图片
                Bitmap bitmap;
                // An empty key falls back to the full url, the same rule the loader uses when it
                // stores a download.
                if (key.isEmpty()) {
                    bitmap = mMemoryCache.get(url);
                } else {
                    bitmap = mMemoryCache.get(key);
                }
                if (bitmap != null) {
                    setImageBitmap(imageView, bitmap, false);
                } else {
                    // A miss goes through the stack and the loader thread, and the placeholder
                    // stays until the reply arrives.
                    queueImage(new ImageRef(imageView, url, key, resId));
                }

            }
        }
    }

    /**
     * 显示图片
     *
     * @param imageView
     * @param url       imageView要显示的图片的url
     * @param resId     图片正在下载或者下载失败时显示的图片id
     */
    public void displayImage(ImageView imageView, String url, int resId,
                             int width, int height) {
        // Unlike the three-argument form, this runs even when the tag already equals url, so each
        // call looks the picture up again.
        if (imageView != null) {
            // 图片正在下载或者下载失败时显示的图片
            if (resId >= 0) {
                if (imageView.getBackground() == null) {
                    imageView.setBackgroundResource(resId);
                }
                imageView.setImageDrawable(null);
            }

            if (url != null && !url.equals("")) {
                imageView.setTag(url);

                int start = url.indexOf("timemart-album");
                if (start != -1) {
                    start += 15;
                } else {
                    start = url.indexOf("timemart-avatar");
                    if (start != -1) {
                        start += 16;
                    }
                }
                int end = url.indexOf("?");
                String key = "";
                if (start != -1 && end != -1) {
                    key = url.substring(start, end);
                }
                // A thumbnail is cached under a key of its own, apart from the full-size picture.
                if (width != 0 && height != 0) {
                    // For example, 100x100 with key "a1.jpg" gives "100x100_a1.jpg". With no key
                    // the url is used, so after this step the key is never empty.
                    key = width + "x" + height + "_" + (key.isEmpty() ? url : key);
                }
                // 检查图片缓存，如果有，就直接显示，没有就异步的显示图片
                Bitmap bitmap;
                if (key.isEmpty()) {
                    bitmap = mMemoryCache.get(url);
                } else {
                    bitmap = mMemoryCache.get(key);
                }
                if (bitmap != null) {
                    setImageBitmap(imageView, bitmap, false);
                } else {
                    // Width and height travel with the ref so the loader crops the decoded picture
                    // to that size.
                    queueImage(new ImageRef(imageView, url, key, resId, width,
                            height));
                }

            }
        }
    }

    // 压栈
    public void queueImage(ImageRef imageRef) {
        // Drops any older pending request for the same view before pushing. A request already sent
        // to the loader is not affected, and the tag check filters its result.
        Iterator<ImageRef> iterator = mImageQueue.iterator();
        while (iterator.hasNext()) {
            ImageRef ref = iterator.next();
            if (ref.imageView == imageRef.imageView) {
                iterator.remove();
            }
        }
        mImageQueue.push(imageRef);
        sendRequest();
    }

    // 出栈并发送请求
    private void sendRequest() {
        // The loader thread is started on the first request and kept for later ones.
        if (mImageLoaderHandler == null) {
            HandlerThread imageLoader = new HandlerThread("image_loader");
            imageLoader.start();
            mImageLoaderHandler = new ImageLoaderHandler(imageLoader.getLooper());
        }

        // Nothing is sent while a request is in flight. The reply handler calls back here once a
        // reply is handled, which drains the stack one ref at a time.
        if (mImageLoaderIdle && mImageQueue.size() > 0) {
            // 队列中取图片
            ImageRef imageRef = mImageQueue.pop();
            Message message = mImageLoaderHandler.obtainMessage(MSG_REQUEST,
                    imageRef);
            mImageLoaderHandler.sendMessage(message);
            mImageLoaderIdle = false;
            // Recorded so the reply, which carries only the bitmap, can be matched back to its
            // view.
            mRequestQueue.add(imageRef);
        }
    }

    // 将图片设置到view上
    private void setImageBitmap(ImageView imageView, Bitmap bitmap,
                                boolean isTran) {
        // isTran cross-fades from transparent over 300 ms; cache hits in displayImage pass false
        // and are shown at once.
        if (isTran) {
            TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                    new ColorDrawable(Color.TRANSPARENT),
                    new BitmapDrawable(bitmap)});
            td.setCrossFadeEnabled(true);
            imageView.setImageDrawable(td);
            td.startTransition(300);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    // 从网络加载图片
    private byte[] loadByteArrayFromNetwork(String url) {
        // Returns null on any exception, including a failed request or body read; the caller then
        // skips decoding.
        byte b[] = null;
        try {
            // 创建一个Http请求
            HttpGet method = new HttpGet(url);
            // 使用HttpClient发送请求，返回Http响应
            HttpResponse response = myapp.getHttpClient().execute(method);
            // 得到http实体
            HttpEntity entity = response.getEntity();
            b = EntityUtils.toByteArray(entity);
        } catch (Exception e) {

        }
        return b;
    }

    /**
     * 清空待加载的图片队列
     */
    public void stop() {
        // Only pending requests are dropped. The one in flight still completes, and its reply
        // still pairs with the head of mRequestQueue.
        mImageQueue.clear();
    }

    public void clearCache() {
        // Empties the memory cache only; pictures on disk stay.
        if (mMemoryCache != null && mMemoryCache.size() > 0) {
            mMemoryCache.evictAll();
        }
    }

    /**
     * Runs on the image_loader thread. Once a ref with a url is taken, the request ends by posting
     * MSG_REPLY to the main thread with the bitmap or null, which marks the loader idle and starts
     * the next request.
     */
    class ImageLoaderHandler extends Handler {
        public ImageLoaderHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }

            switch (msg.what) {
                case MSG_REQUEST:
                    Bitmap bitmap = null;
                    String url;
                    if (msg.obj != null
                            && msg.obj instanceof ImageRef) {
                        ImageRef imgRef = (ImageRef) msg.obj;
                        url = imgRef.url;
                        if (url == null) {
                            break;
                        }

                        // 先检查本地文件
                        if (!url.toLowerCase().startsWith("http")
                                && (url.toLowerCase().contains("sdcard")
                                || url.toLowerCase().contains("storage"))) {
                            // 本地文件，直接解析
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // Paths (not http urls) containing "sdcard" or "storage" are decoded
                            // as local files. This first pass reads only the bounds.
                            options.inSampleSize = 1;
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(url, options);
                            // width*height*3/2,000,000 is how many times too large the area is;
                            // the sample size divides each side, so it is that ratio's square
                            // root. For example, 4000x3000 gives 18 and a sample size of 4, while
                            // 1000x600 gives 0, which decodes at full size.
                            options.inSampleSize = (int) Math.sqrt(options.outHeight
                                    * options.outWidth * 3 / (1000 * 2000));
                            options.inJustDecodeBounds = false;
                            // RGB_565 uses 2 bytes per pixel instead of 4. Pictures decoded from
                            // local files are not put in either cache.
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            options.inPurgeable = true;
                            options.inInputShareable = true;
                            bitmap = BitmapFactory.decodeFile(url, options);
                            // 是否要压缩
                            if (imgRef.width != 0 && imgRef.height != 0) {
                                // With OPTIONS_RECYCLE_INPUT, the full decoded bitmap is recycled
                                // once the thumbnail has been made from it.
                                bitmap = ThumbnailUtils.extractThumbnail(bitmap,
                                        imgRef.width, imgRef.height,
                                        ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                                isFromNet = true;
                            }
                        } else {
                            // http请求
                            // 先检查磁盘缓存，有的话返回，没有的话去网络下载
                            String key = imgRef.key;
                            // hasCached ends up true only when the key is non-empty and the disk
                            // cache returns a picture for it; otherwise the bytes are downloaded.
                            boolean hasCached = !key.isEmpty();

                            bitmap = mDiskCache.get(key);
                            if (bitmap != null) {
                                // A disk hit is copied into memory so the next displayImage finds
                                // it without going through the loader.
                                if (mMemoryCache.get(key) == null) {
                                    mMemoryCache.put(key, bitmap);
                                }
                            } else {
                                hasCached = false;
                            }

                            try {
                                if (!hasCached) {
                                    byte b[] = loadByteArrayFromNetwork(url);
                                    if (b != null) {
                                        BitmapFactory.Options opt = new BitmapFactory.Options();
                                        opt.inSampleSize = 1;
                                        // The first decode reads only the bounds, so the sample
                                        // size can be chosen before any pixels are allocated.
                                        opt.inJustDecodeBounds = true;
                                        opt.inPreferredConfig = Bitmap.Config.RGB_565;
                                        opt.inPurgeable = true;
                                        opt.inInputShareable = true;
                                        BitmapFactory
                                                .decodeByteArray(b, 0, b.length,
                                                        opt);
                                        // 计算scale
                                        if (opt.outHeight * opt.outWidth * 3 > 600 * 2000) {
                                            // 宽高相乘*3大于1200000时缩小一半
                                            opt.inSampleSize = 2;
                                        }

                                        // An example of the size rule above: 800x600 gives
                                        // 1,440,000, so it decodes at 400x300, while 640x480 gives
                                        // 921,600 and decodes at full size.
                                        opt.inJustDecodeBounds = false;
                                        Bitmap tBitmap = BitmapFactory
                                                .decodeByteArray(b, 0, b.length,
                                                        opt);
                                        // 是否要压缩bitmap
                                        if (imgRef.width != 0
                                                && imgRef.height != 0) {
                                            // The thumbnail is centre-cropped and scaled to
                                            // exactly width x height.
                                            bitmap = ThumbnailUtils
                                                    .extractThumbnail(tBitmap,
                                                            imgRef.width,
                                                            imgRef.height,
                                                            ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                                        } else {
                                            bitmap = tBitmap;
                                        }
                                        // 缓存图片
                                        if (bitmap != null && url != null) {
                                            // Stored under the same rule displayImage reads with:
                                            // the key if present, otherwise the full url. A
                                            // thumbnail stays in memory: the disk keeps full
                                            // pictures, which my homepage reads as its album.
                                            if (!key.isEmpty()) {
                                                if (imgRef.width == 0 || imgRef.height == 0) {
                                                    mDiskCache.put(key, bitmap);
                                                }
                                                mMemoryCache.put(key, bitmap);
                                            } else {
                                                mDiskCache.put(url, bitmap);
                                                mMemoryCache.put(url, bitmap);
                                            }
                                            isFromNet = true;
                                        }
                                    }
                                }
                            } catch (OutOfMemoryError e) {
                            }
                        }
                    }
                    // 发送获取结果的消息
                    if (mImageManagerHandler != null) {
                        // Sent even when bitmap is null, so the reply handler still removes the
                        // ref and lets the next request go.
                        Message message = mImageManagerHandler.obtainMessage(
                                MSG_REPLY, bitmap);
                        mImageManagerHandler.sendMessage(message);
                    }
                    break;
                case MSG_STOP:
                    // Quits this thread's looper, which ends the loader thread.
                    Looper.myLooper().quit();
                    break;
            }
        }
    }

    // 发图片请求的任务实体
    class ImageRef {
        ImageView imageView; // 要显示图片的视图
        String url; // 下载图片的url
        int resId; // loading图片的id
        /**
         * The cache key from displayImage. It may be empty, in which case the loader stores a
         * download under the url.
         */
        String key; // 存储key
        /**
         * A zero width or height means full size: no crop, and a download with a non-empty key
         * also goes to disk.
         */
        int width = 0, height = 0;// 缩略图宽高，默认为0
        String filePath;

        ImageRef(ImageView imageView, String url, String key, int resId) {
            this.imageView = imageView;
            this.url = url;
            this.key = key;
            this.resId = resId;

        }

        ImageRef(ImageView imageView, String url, String key, int resId,
                 int width, int height) {
            this.imageView = imageView;
            this.url = url;
            this.key = key;
            this.resId = resId;
            this.width = width;
            this.height = height;
        }
    }

    // 获取图片成功后用来处理bitmap的handler
    private Handler mImageManagerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                    case MSG_REPLY:
                        // remove() takes the head, which is the one ref in flight. It throws on an
                        // empty queue, so each MSG_REPLY must follow a send from sendRequest.
                        ImageRef imageRef = mRequestQueue.remove();

                        if (imageRef != null && imageRef.imageView != null
                                && imageRef.imageView.getTag() != null
                                && imageRef.url != null) {
                            if (msg.obj instanceof Bitmap && msg.obj != null) {
                                Bitmap bitmap = (Bitmap) msg.obj;
                                // The view may have been given another url since the request. Then
                                // the bitmap is not shown, though a downloaded one is already
                                // cached.
                                if (imageRef.url.equals(imageRef.imageView
                                        .getTag())) {
                                    setImageBitmap(imageRef.imageView, bitmap,
                                            isFromNet);
                                    // Cleared so that a later reply served from the disk cache,
                                    // which leaves the flag false, is shown without fading.
                                    isFromNet = false;
                                }
                            }
                        }
                        break;

                    default:
                        break;
                }
            }

            // Runs for every message, whether or not a picture was shown, so the loader is marked
            // idle and the stack keeps draining.
            mImageLoaderIdle = true;
            if (mImageLoaderHandler != null) {
                sendRequest();
            }
        }
    };
}
