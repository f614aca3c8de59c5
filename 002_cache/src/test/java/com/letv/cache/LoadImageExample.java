/*
 * Loads the image named by the url system property into a view under Robolectric with a card
 * mounted. It then prints the view's bitmap size and the cache size before and after cleaning the
 * cache. It polls the main looper as the tests do, for about ten seconds at most, and destroys the
 * manager at the end, so the singleton is gone afterwards.
 */
package com.letv.cache;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;

import com.letv.cache.view.LetvImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Example, run by name (see README): loads the image at -Durl into a view, with an SD card, then
 * cleans the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadImageExample {
    @Test
    public void run() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LetvImageView view = new LetvImageView(activity);
        activity.setContentView(view);

        // Without -Durl the property is null and is passed on unchanged.
        LetvCacheMannager.getInstance().loadImage(System.getProperty("url"), view);
        for (int i = 0; i < 500 && view.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A null drawable after the polling covers both a failed load and one slower than the
        // wait.
        if (view.getDrawable() == null) {
            System.out.println("view shows nothing");
        } else {
            // The cast assumes the loaded drawable is a BitmapDrawable.
            Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
            System.out.println("view shows " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
        System.out.println("cache size " + LetvCacheMannager.getCacheSize());

        // The listener runs before cleanCache returns, so its message prints before the second
        // size line.
        LetvCacheMannager.cleanCache(new LetvCacheTools.SDCardTool.cleanCacheListener() {
            @Override
            public void onSuccess() {
                System.out.println("cache cleaned");
            }

            @Override
            public void onErr() {
                System.out.println("cache not cleaned");
            }
        });
        // The second size shows the folder after its files were deleted.
        System.out.println("cache size " + LetvCacheMannager.getCacheSize());
        LetvCacheMannager.getInstance().destroy();
    }
}
