/*
 * Loads images into LetvImageView through a singleton with an in-memory LRU map of soft
 * references. On a miss it creates one LetvImageTask per URL or video path and records it in
 * taskMap or videoTaskMap, so repeated requests for the same key attach their view to the existing
 * task. It then queues the task on the local image thread pool. The public getImage methods fetch
 * a drawable from the network, the SD-card cache directory or a thumbnail callback, and write each
 * success into the memory map through updataCache. destroy clears every map, shuts down the three
 * thread pools and drops the singleton.
 */
package com.letv.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.letv.cache.asyn.LetvImageTask;
import com.letv.cache.asyn.LetvLocationImageThreadPool;
import com.letv.cache.asyn.LetvNetImageThreadPool;
import com.letv.cache.asyn.LetvVideoImageThreadPool;
import com.letv.cache.view.LetvImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * @Description: 图片缓存,加载管理类
 */

public final class LetvCacheMannager 
{
    /**
     * Keys are URLs or video paths; soft references let the collector reclaim bitmaps under memory
     * pressure, and getImageFromCache drops keys whose reference was cleared.
     */
    private LetvCacheLinkedHashMap map = new LetvCacheLinkedHashMap();
    /**
     * Pending image tasks keyed by URL; an entry stays until removeTask deletes it, and while it
     * exists new requests join that task.
     */
    private HashMap<String, LetvImageTask> taskMap = new HashMap<String, LetvImageTask>();
    /**
     * Pending video frame tasks keyed by file path, kept separately from taskMap.
     */
    private HashMap<String, LetvImageTask> videoTaskMap = new HashMap<String, LetvImageTask>();

    /**
     * 构造方法私有
     */
    private LetvCacheMannager() {}
    private static LetvCacheMannager mLetvCacheMannager;
    /**
     * Lazy creation inside a synchronized method, so concurrent first calls share one instance;
     * destroy resets the field so the next call builds a fresh manager.
     */
    public static synchronized LetvCacheMannager getInstance(){
        if(mLetvCacheMannager ==null){
            mLetvCacheMannager = new LetvCacheMannager();  
        }
        return mLetvCacheMannager;
    }
    /**
     * Optional; while it is unset getVideoImageFromSystem returns null for every path.
     */
    private LetvThumbnailUtils letvThumbnailUtils;
    /**
     * 用于抓取系统视频缩略图的接口
     * @param letvThumbnailUtils
     */
    public void setLetvThumbnailUtils(LetvThumbnailUtils letvThumbnailUtils){
        this.letvThumbnailUtils = letvThumbnailUtils;
    }

    /**
     * 若缓存中没有找到图片,从网络或者本地获取
     *
     * @param url
     * @param imageview
     */
    public synchronized void loadImage(String url, LetvImageView imageview) {
        // url不能为空
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // A cache hit sets the drawable on the view immediately, and only a miss schedules
        // background work.
        if (loadImageFromCache(url, imageview))
            return;
        else
            addTask(url, imageview);
    }
    
    /**
     * 加载视频的一帧
     *
     * @param path
     * @param imageview
     */
    public synchronized void loadVideoImage(String path, LetvImageView imageview) {
        // url不能为空
        if (TextUtils.isEmpty(path)) {
            return;
        }

        // Video frames share the memory cache with ordinary images, keyed by path, so a cached
        // frame is shown without creating a task.
        if (loadImageFromCache(path, imageview))
            return;
        else
            addVideoTask(path,imageview);
    }

    /**
     * 从缓存中获取图片
     *
     * @param url
     */
    public synchronized boolean loadImageFromCache(String url,
            LetvImageView imageview) {
        // url不能为空
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        // getImageFromCache also removes a key whose soft reference was cleared, so a false result
        // means the image must be loaded again.
        Drawable drawable = getImageFromCache(url);

        if (drawable != null) {
            imageview.setImageDrawable(drawable);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 新增任务
     *
     * @param url
     * @param imageview
     */
    private synchronized boolean addTask(String url, LetvImageView imageview) {
        synchronized (taskMap) {
            // An existing task for this URL only receives the view through prepare; a null entry
            // is removed, and in that case nothing is queued on this call.
            if (taskMap.containsKey(url)) {
                LetvImageTask task = taskMap.get(url);
                if (task != null) {
                    task.prepare(imageview);
                } else {
                    taskMap.remove(url);
                }
            } else {
                // The task is registered before it is queued, so later requests for the same URL
                // join it until removeTask deletes the entry.
                LetvImageTask task = new LetvImageTask(url);
                taskMap.put(url, task);
                task.prepare(imageview);
                LetvLocationImageThreadPool.getInstance().addNewTask(task);
            }
        }
        // Always true; loadImage does not read the result.
        return true;
    }
    
    /**
     * 新增视频任务
     *
     * @param path
     * @return
     */
    private synchronized boolean addVideoTask(String path, LetvImageView imageview) {
        synchronized (videoTaskMap) {
            if (videoTaskMap.containsKey(path)) {
                LetvImageTask task = videoTaskMap.get(path);
                if (task != null) {
                    task.prepare(imageview);
                } else {
                    videoTaskMap.remove(path);
                }
            } else {
                // The SYSTEM type marks this as a video task.
                LetvImageTask task = new LetvImageTask(path, LetvImageTask.Type.SYSTEM);
                videoTaskMap.put(path, task);
                task.prepare(imageview);
                // Video tasks are queued on the same local image thread pool as ordinary tasks.
                LetvLocationImageThreadPool.getInstance().addNewTask(task);
            }
        }
        return true;
    }

    /**
     * 销毁任务
     */
    public synchronized void removeTask(String url) {
        // Deleting the entry lets the next loadImage for this URL create and queue a fresh task.
        synchronized (taskMap) {
            if (taskMap.containsKey(url)) {
                taskMap.remove(url);
            }
        }

    }
    
    /**
     * 销毁视频任务
     * @param path
     */
    public synchronized void removeVideoTask(String path) {
        // Deleting the entry lets the next loadVideoImage for this path create and queue a fresh
        // task.
        synchronized (videoTaskMap) {
            if (videoTaskMap.containsKey(path)) {
                videoTaskMap.remove(path);
            }
        }

    }

    /**
     * 加载图片 (磁盘或网络)
     *
     * @param imgUrl
     * @return
     */
    public Drawable getImageWithUrl(String imgUrl) {
    	// With no SD card mounted the image is decoded directly from the URL stream and kept only
    	// in memory, never written to disk.
    	if(!LetvCacheTools.SDCardTool.sdCardMounted()){
    		URL url = null;
    		InputStream inputStream = null;
    		try {
    			url = new URL(imgUrl);
    			inputStream = url.openStream();

    			Bitmap bm = null;
    			try {
    				// 转换成bitmap
    				bm = BitmapFactory.decodeStream(inputStream);
    			} catch (OutOfMemoryError e) {
    				// Running out of memory during decoding is treated as a failed decode, so the
    				// method returns null instead of failing the caller.
    				System.gc();
    				bm = null;
    			}

    			BitmapDrawable drawable = null; 
    			if (bm == null) {
    				return null;
    			} else {
    				drawable = new BitmapDrawable(bm);
    				if(drawable == null){
    					return null;
    				}
    				updataCache(imgUrl, drawable);
    				return drawable;
    			}
    		} catch (MalformedURLException e) {
    			e.printStackTrace();
    			return null;
    		} catch (IOException e) {
    			e.printStackTrace();
    			return null;
    		} finally {
    			if (inputStream != null) {
    				try {
    					inputStream.close();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    			}
    		}
    	}
		/**
		 * 强制使用cache目录
		 */
		if (TextUtils.isEmpty(imgUrl)) {
			return null;
		}
		// With a card mounted, the body is first written to a cache file named from the URL and
		// then decoded from that file.
		HttpURLConnection conn = null;
		InputStream inputStream = null;
		File imagefile = null;
		FileOutputStream fos = null;
		// 100-byte copy buffer for streaming the response into the file.
		byte[] body = new byte[100];
		URL mUrl = null;
		try {
			mUrl = new URL(imgUrl);
			conn = (HttpURLConnection) mUrl.openConnection();
			conn.setRequestMethod("GET");
			// Five-second read and connect timeouts; a timeout throws, and the catch below deletes
			// any partial file and returns null.
			conn.setReadTimeout(5000);
			conn.setConnectTimeout(5000);
			conn.connect();
			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// The declared length serves as a completeness check: if the server sends no
				// Content-Length, getContentLength returns -1, the check fails, and the file is
				// deleted.
				int lenght = conn.getContentLength();
				inputStream = conn.getInputStream();
				LetvCacheTools.SDCardTool.checkCacheDirectory(LetvCacheTools.ConstantTool.IMAGE_CACHE_PATH);
				imagefile = new File(LetvCacheTools.ConstantTool.IMAGE_CACHE_PATH,
						LetvCacheTools.StringTool.createFileName(imgUrl));
				fos = new FileOutputStream(imagefile);
				int len = -1;
				while ((len = inputStream.read(body)) != -1) {
					fos.write(body, 0, len);
				}
				// For example, a declared 2048 bytes with only 1500 written means a truncated
				// body, so the file is removed and null returned.
				if (lenght == imagefile.length()) {
					BitmapDrawable drawable = null;
					// 转换成bitmap
					try {
						drawable = new BitmapDrawable(imagefile.getAbsolutePath());
					} catch (OutOfMemoryError e) {
						System.gc();
						drawable = null;
					}

					if (drawable != null) {
						updataCache(imgUrl, drawable);
						return drawable;
					} else {
						// A file that could not be decoded is deleted, so getImageFromLocation
						// will not find it later.
						if (imagefile.exists()) {
							imagefile.delete();
						}
						return drawable;
					}
				} else {
					if (imagefile.exists()) {
						imagefile.delete();
					}
					return null;
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			if (imagefile != null && imagefile.exists()) {
				imagefile.delete();
			}
			e.printStackTrace();
			return null;
		} finally {
			// Runs on every return path: the connection is disconnected and the streams are
			// closed, with close failures only logged.
			if (conn != null) {
				conn.disconnect();
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			inputStream = null;
			fos = null;
			imagefile = null;
			mUrl = null;
			body = null;
			conn = null;
		
		}
    }

    /*** 从本地缓存获取图片
     *
     * @param url
     * @return
     */
    public Drawable getImageFromLocation(String url) {
    	// Without a mounted card there is no disk cache to read.
    	if(!LetvCacheTools.SDCardTool.sdCardMounted()){
    		return null;
    	}

    	Drawable drawable = null;
        LetvCacheTools.SDCardTool.checkCacheDirectory(LetvCacheTools.ConstantTool.IMAGE_CACHE_PATH);

        // createFileName is the same naming getImageWithUrl uses when saving, so files downloaded
        // there are found here.
        File file = new File(LetvCacheTools.ConstantTool.IMAGE_CACHE_PATH,LetvCacheTools.StringTool.createFileName(url));

        if (file.exists()) {
            try {
                // 转换成bitmap
            	drawable = new BitmapDrawable(file.getAbsolutePath());
            } catch (OutOfMemoryError e) {
                System.gc();
                drawable = null;
            }

            if (drawable != null) {
                updataCache(url, drawable);
            } else {
                // An undecodable file is deleted so it is not read again here.
                file.delete();
            }

            return drawable;
        } else {
            return null;
        }
    }
    
    /**
     * 通过System获取图片,强制使用本地缓存
     * @param path
     * @return
     */
    public Drawable getImageFromLocationBySystem(String path){
        if (!LetvCacheTools.SDCardTool.sdCardMounted()) {
            return null;
        }
        Drawable drawable = null;
        LetvCacheTools.SDCardTool.checkCacheDirectory(LetvCacheTools.ConstantTool.IMAGE_CACHE_PATH);

        // createFileNameByPath matches the name updataLocation writes, so this reads back
        // thumbnails saved by getVideoImageFromSystem.
        File file = new File(LetvCacheTools.ConstantTool.IMAGE_CACHE_PATH,LetvCacheTools.StringTool.createFileNameByPath(path));
        
        if(!file.exists()){
            return null;
        }
        // A decode failure yields null, and here the file is left in place.
        drawable = BitmapDrawable.createFromPath(file.getAbsolutePath());
        
        if(drawable!=null){
            updataCache(path, drawable);
        }
        
        return drawable;
        
    }

    /**
     * 从内存获取图片
     *
     * @param url
     * @return
     */
    public Drawable getImageFromCache(String url) {
        /**
         * 判断是否还有该图片的引用
         */
        if (map.containsKey(url)) {
            // Because the map is access ordered, this get also marks the entry as most recently
            // used.
            SoftReference<Drawable> sf = map.get(url);
            if (sf != null) {
                Drawable drawable = sf.get();
                // A cleared reference means the collector reclaimed the drawable; the key is
                // dropped and null is returned.
                if (drawable == null) {
                    map.remove(url);
                }

                return drawable;
            } else {
                map.remove(url);
            }

        }

        return null;

    }
    
    /**
     * 获取视频缩略图,需要开发者实现LetvThumbnailUtils接口
     * @param path
     * @return
     */
    public Drawable getVideoImageFromSystem(String path){
        if (!LetvCacheTools.SDCardTool.sdCardMounted()) {
            return null;
        }
        Bitmap bitmap = null;
        // Without a LetvThumbnailUtils nothing is fetched and null is returned.
        if(letvThumbnailUtils!=null){
            bitmap = letvThumbnailUtils.getThumbnailBitmap(path);
        }
        
        Drawable result = null;
        if (bitmap != null) {
            // The thumbnail is stored in memory under the path and on disk as a PNG, so
            // getImageFromLocationBySystem can still find it after the memory entry is gone.
            result = new BitmapDrawable(bitmap);
            updataCache(path, result);
            updataLocation(path,bitmap);
            return result;
        } else {
            return null;
        }
    
    }

    /**
     * 一级缓存更新 (本地)
     *
     * @param key
     * @param bp
     */
    synchronized void updataLocation(String key, Bitmap bp) {
        if (!LetvCacheTools.SDCardTool.sdCardMounted()) {
            return;
        }
        // Thumbnails use path-based naming, distinct from the URL-based names of downloaded
        // images.
        String path = LetvCacheTools.StringTool.createFileNameByPath(key);
        LetvCacheTools.SDCardTool.checkCacheDirectory(LetvCacheTools.ConstantTool.IMAGE_CACHE_PATH);
        OutputStream stream = null;
        try {
            File pathName = new File(LetvCacheTools.ConstantTool.IMAGE_CACHE_PATH, path);
            // createNewFile returns false when the file already exists; FileOutputStream then
            // truncates it, so an older thumbnail is overwritten.
            pathName.createNewFile();
            stream = new FileOutputStream(pathName);
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bp.compress(Bitmap.CompressFormat.PNG, 100, stream);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 一级缓存更新
     *
     * @param key
     * @param db
     */
    synchronized void updataCache(String key, Drawable db) {
        synchronized (map) {
            // A null key or drawable is silently ignored.
            if (key != null && db != null) {
                SoftReference<Drawable> sl = new SoftReference<Drawable>(db);
                // Removing first makes the put a new insertion at the most recently used end,
                // which also runs the eviction check in removeEldestEntry.
                if (map.containsKey(key)) {
                    map.remove(key);
                }
                map.put(key, sl);
            }
        }
    }
    
    /**
     * 销毁单例模式       
     */
    public void destroy(){
        // Clears the memory cache and the task bookkeeping before shutting down all three thread
        // pools.
        map.clear();
        taskMap.clear();
        if(videoTaskMap!=null){
            videoTaskMap.clear();
        }
        
        LetvLocationImageThreadPool.getInstance().destroyThreadPool();
        
        LetvNetImageThreadPool.getInstance().destroyThreadPool();
        
        LetvVideoImageThreadPool.getInstance().destroyThreadPool();
        
        // Clearing the field makes the next getInstance build a new manager; references already
        // held still point to this cleared instance.
        mLetvCacheMannager = null;
        System.gc();
    }
    
    /**
     * 清除本地缓存
     * @param mCleanCacheListener
     */
    public static void cleanCache(LetvCacheTools.SDCardTool.cleanCacheListener mCleanCacheListener){
        // Files are deleted only when a card is mounted; otherwise the listener's onErr is called
        // immediately.
        if (LetvCacheTools.SDCardTool.sdCardMounted()) 
        {
            LetvCacheTools.SDCardTool.deleteAllFile(LetvCacheTools.ConstantTool.IMAGE_CACHE_PATH, mCleanCacheListener);
        } 
        else 
        {
            mCleanCacheListener.onErr();
        }
    }
    
    /**
     * 获取缓存文件夹大小
     * @return
     */
    public static String getCacheSize(){
        // Returns the formatted size of the cache directory, a fixed zero label if the directory
        // does not exist, or an empty string when no card is mounted.
        if (LetvCacheTools.SDCardTool.sdCardMounted()) {
            File file = new File(LetvCacheTools.ConstantTool.IMAGE_CACHE_PATH);
            if(file!=null&&file.exists()){
                long size = LetvCacheTools.SDCardTool.getFileSize(file);
                return LetvCacheTools.SDCardTool.FormetFileSize(size);
            }else{
                return "（0M）";
            }
        }else{
            return "";
        }
    }
}
