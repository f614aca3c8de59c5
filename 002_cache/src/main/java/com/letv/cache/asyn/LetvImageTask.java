/*
 * Wraps one image URL and a source type as an Observable, so that a view passed to prepare can
 * receive the loaded Drawable. Worker pools call the package-private load methods. Each load
 * method asks LetvCacheMannager for a Drawable. When one comes back, it marks the task changed and
 * notifies observers with it. A null result returns false, so the caller can hand the task to the
 * next pool.
 */
package com.letv.cache.asyn;

import android.graphics.drawable.Drawable;

import com.letv.cache.LetvCacheMannager;
import com.letv.cache.view.LetvImageView;

import java.util.Observable;

public class LetvImageTask extends Observable {
    private int type = Type.GENERAL;
    private String url;

    public LetvImageTask(String url) {
        this.url = url;
    }

    public LetvImageTask(String url, int type) {
        this.url = url;
        this.type = type;
    }

    /**
     * Passes this task to the view's boundObservable and always returns false.
     */
    public boolean prepare(LetvImageView imageView) {
        imageView.boundObservable(this);
        return false;
    }

    public int getType() {
        return type;
    }

    boolean loadVideoImage() {
        Drawable drawable = LetvCacheMannager.getInstance().getVideoImageFromSystem(url);
        if(drawable != null) {
            // setChanged must come first, because Observable.notifyObservers does nothing unless
            // the changed flag is set, and it clears the flag after notifying.
            setChanged();
            notifyObservers(drawable);
            return true;
        }
        return false;
    }
    
    boolean loadLocationImage() {
        // 从本地加载
        if(type == Type.GENERAL) {
            Drawable drawable = LetvCacheMannager.getInstance().getImageFromLocation(url);
            if(drawable != null) {
                setChanged();
                notifyObservers(drawable);
                return true;
            } else {
                return false;
            }
        } else if(type == Type.SYSTEM) {
            Drawable drawable = LetvCacheMannager.getInstance().getImageFromLocationBySystem(url);
            if(drawable != null) {
                setChanged();
                notifyObservers(drawable);
                return true;
            } else {
                return false;
            }
        }
        // Any type other than GENERAL or SYSTEM loads nothing and reports a miss.
        return false;
    }

    boolean loadNetImage() {
        Drawable drawable = LetvCacheMannager.getInstance().getImageWithUrl(url);
        if (drawable != null) {
            setChanged();
            notifyObservers(drawable);
            return true;
        } else {
            return false;
        }
    }

    // 对于system api 加载的图片，用队列顺寻加载
    public interface Type {
        int GENERAL = 0;// 本地缓存
        int SYSTEM = 1;// 系统缓存
    }

    public String getUrl() {
        return url;
    }
}
