/*
 * Holds the fixed settings and helpers of the image cache: pool sizes, the cache folder under
 * external storage, file names made from the MD5 of a URL or video path, and the folder's size,
 * size formatting and deletion. Every member is static and works only on its arguments and the
 * file system. The folder path is computed once, from Environment.getExternalStorageDirectory(),
 * when ConstantTool is first loaded.
 */
package com.letv.cache;

import android.os.Environment;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;

/**
 * @Description: 缓存的参数、路径和文件工具
 */
public final class LetvCacheTools 
{
    /**
     * 缓存池和线程池的大小
     */
    public static final class BasicParams 
    {
        // 内存缓存的条目数, 从30条起清除最旧图片的callback
        public static final int cachePoolNum = 40;
        public static final int locationThreadPoolNum = 2;
        public static final int netThreadPoolNum = 3;
    }

    public static final class ConstantTool 
    {
        // 图片缓存目录, 在SD卡上
        public static final String IMAGE_CACHE_PATH = new File(Environment.getExternalStorageDirectory(),
                "com.letv.cache/images").getAbsolutePath();
    }

    public static final class StringTool 
    {
        /**
         * 下载图片的文件名: url的MD5
         */
        public static String createFileName(String url) 
        {
            try {
                // Hashing the UTF-8 bytes gives the same name for the same URL whatever the
                // platform's default charset is; a null url throws NullPointerException here.
                byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
                // Signum 1 reads the 16 digest bytes as a non-negative number, and %032x pads with
                // leading zeros, so a digest starting with byte 0x0a still gives a 32-digit name
                // beginning "0a".
                return String.format("%032x", new BigInteger(1, digest));
            } catch (NoSuchAlgorithmException e) {
                // Every Java platform must provide MD5, so the checked exception is wrapped as
                // unchecked instead of being declared to callers.
                throw new IllegalStateException(e);
            }
        }

        /**
         * 视频帧的文件名, 以PNG保存
         */
        public static String createFileNameByPath(String path) 
        {
            // The .png suffix keeps a frame file apart from a downloaded image whose name is the
            // MD5 of the same string.
            return createFileName(path) + ".png";
        }
    }

    public static final class SDCardTool 
    {
        /**
         * 清除缓存的回调
         */
        public interface cleanCacheListener 
        {
            void onSuccess();

            void onErr();
        }

        public static boolean sdCardMounted() 
        {
            // Only the exact MOUNTED state counts, so a card mounted read-only returns false.
            return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        }

        /**
         * 目录不存在时创建
         */
        public static void checkCacheDirectory(String path) 
        {
            File dir = new File(path);
            if (!dir.exists()) {
                // mkdirs also creates any missing parents. Its result is ignored, so a failure
                // only shows when a file is later written.
                dir.mkdirs();
            }
        }

        /**
         * 目录中文件的总字节数
         */
        public static long getFileSize(File dir) 
        {
            long size = 0;
            // listFiles returns null for a missing path or a non-directory, which gives 0. Only
            // direct children are summed, and a subfolder adds its own length, not that of its
            // contents.
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    size += file.length();
                }
            }
            return size;
        }

        /**
         * 格式化大小, 如"（12.5K）"、"（3.2M）"
         */
        public static String FormetFileSize(long size) 
        {
            DecimalFormat df = new DecimalFormat("0.##");
            // Below 1 MiB the size is shown in K, otherwise in M, with at most two decimals. For
            // example, 1536 bytes gives "（1.5K）" and 3145728 bytes gives "（3M）".
            if (size < 1024 * 1024) {
                return "（" + df.format(size / 1024.0) + "K）";
            }
            return "（" + df.format(size / (1024.0 * 1024.0)) + "M）";
        }

        /**
         * 删除目录中的文件, 然后通知listener; 有文件删不掉时回调onErr
         */
        public static void deleteAllFile(String path, cleanCacheListener listener) 
        {
            boolean deleted = true;
            // A missing folder gives null here, so nothing is deleted and onSuccess is still
            // called.
            File[] files = new File(path).listFiles();
            if (files != null) {
                for (File file : files) {
                    // &= always evaluates delete(), so one failure, such as a non-empty subfolder,
                    // does not stop the remaining files from being tried.
                    deleted &= file.delete();
                }
            }
            // The listener is called on the caller's thread before this method returns; a null
            // listener throws NullPointerException.
            if (deleted) {
                listener.onSuccess();
            } else {
                listener.onErr();
            }
        }
    }
}
