/*
 * Supplies a video thumbnail bitmap for a path; returning null makes the manager's video lookup
 * return null.
 */
package com.letv.cache;

import android.graphics.Bitmap;

/**
 * 获取系统视频缩略图的接口
 */
public interface LetvThumbnailUtils {
    public Bitmap getThumbnailBitmap(String path);
}
