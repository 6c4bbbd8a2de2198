/*
 * View that draws base64 images at requested positions, scaled to requested sizes and stacked by
 * z_index. putImg records each request as the newest for its id and hands decoding and scaling to
 * a worker pool. The workers update the bitmap cache and the sorted entry list under one lock and
 * then post a redraw, and onDraw reads the same list under that lock. resetImg stops the pool and
 * empties all state, and the next putImg builds a fresh pool.
 */
package com.drataza.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ImgRandomView extends View {
    /**
     * Five core threads and up to ten in all; threads beyond five are only started once the
     * 100-slot queue is full.
     */
    ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
            5,
            10,
            60L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(100)
    );
    /**
     * Entries now on screen, kept sorted by ascending z_index so higher values paint last, on top;
     * changed and read only while holding lock.
     */
    private volatile ArrayList<JSONObject> jsonArr = new ArrayList<>();
    /**
     * Scaled bitmap per id. The cache owns these bitmaps and recycles one when it is replaced,
     * hidden or reset.
     */
    private final ConcurrentHashMap<Integer, Bitmap> bitmapCache = new ConcurrentHashMap<>();
    /**
     * The newest request for each id, so a request that a later show or hide overtook is dropped.
     */
    private final HashMap<Integer, JSONObject> latestReq = new HashMap<>();
    /**
     * Guards jsonArr, latestReq and the check-then-update steps on bitmapCache, so a worker's
     * changes and onDraw's walk never interleave.
     */
    private final Object lock = new Object();
    public ImgRandomView(Context context) {
        super(context);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            for (JSONObject json : jsonArr) {
                try {
                    // x and y were read when the entry was added, so every entry has them.
                    if (!json.getBoolean("show")) {
                        continue;
                    }
                    // An entry whose bitmap is gone is skipped rather than drawn.
                    Bitmap bitmap = bitmapCache.get(json.getInt("id"));
                    if(bitmap == null) continue;
                    canvas.drawBitmap(bitmap,json.getInt("x"), json.getInt("y"), null);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    public boolean putImg(JSONObject obj) {
        // Refused with false while five or more workers are busy, or while a reset's shutdown is
        // still finishing.
        if(threadPool.getActiveCount() > 4 || threadPool.isTerminating()) {
            return false;
        }
        // Once resetImg has fully stopped the pool, a new one with the same settings replaces it.
        if(threadPool.isShutdown()) {
            threadPool = new ThreadPoolExecutor(
                    5,
                    10,
                    60L,
                    TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(100)
            );
        }
        // The newest request for an id is noted here, in call order, since the workers may take
        // two requests up in either order.
        synchronized (lock) {
            try {
                latestReq.put(obj.getInt("id"), obj);
            } catch (JSONException ignored) {
                // the worker drops a request without an id
            }
        }
        threadPool.execute(() -> {
            try {
                int id = obj.getInt("id");
                boolean show = obj.getBoolean("show");
                synchronized (lock) {
                    // A later request for this id was made: this one is overtaken.
                    if (latestReq.get(id) != obj) return;
                    // Hide: recycle and drop the cached bitmap, take the entry off the list and
                    // redraw; nothing is decoded.
                    if (!show) {
                        Bitmap bitmap = bitmapCache.get(id);
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                            bitmapCache.remove(id);
                        }
                        removeImg(id);
                        postInvalidate();
                        return;
                    } else {
                        // The old entry comes down at once, so the old image is no longer drawn
                        // while its replacement is decoded.
                        removeImg(id);
                    }
                }
                String imgSrc = obj.getString("img_base64");
                if (imgSrc.isEmpty()) {
                    return;
                }
                // Base64.decode throws IllegalArgumentException on bad input, which the catch
                // below handles; decodeByteArray returns null when the bytes are not an image.
                Bitmap bitmap = decodeBase64ToBitmap(imgSrc);
                if (bitmap == null) {
                    return;
                }

                int width = obj.getInt("width");
                int height = obj.getInt("height");
                // Drawing reads x and y; a request without them is dropped here.
                obj.getInt("x");
                obj.getInt("y");

                // 创建新的Bitmap对象
                Bitmap newBitmap = Bitmap.createBitmap(width, height, bitmap.getConfig());

                // 缩放原始图像到新Bitmap对象中
                Canvas canvas = new Canvas(newBitmap);
                Matrix matrix = new Matrix();
                // The axes scale separately, so the aspect ratio is not kept: a 400x200 source
                // asked for at 100x100 gets factors 0.25 and 0.5.
                matrix.postScale((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
                canvas.drawBitmap(bitmap, matrix, null);
                bitmap.recycle();

                // 更新缓存
                synchronized (lock) {
                    // Checked again because a newer request for this id may have come in while
                    // this one was decoding; the stale result is thrown away.
                    if (latestReq.get(id) != obj) {
                        newBitmap.recycle();
                        return;
                    }
                    // The bitmap this replaces is recycled, so the cache never holds two for one
                    // id.
                    Bitmap oldBitmap = bitmapCache.get(id);
                    if (oldBitmap != null) {
                        oldBitmap.recycle();
                    }
                    // 保存到缓存
                    bitmapCache.put(id, newBitmap);
                    jsonArr.add(obj);
                    // Example: z_index values 3, 1, 2 sort to 1, 2, 3, so the 3 is drawn last. A
                    // missing z_index compares as equal, and ties keep insertion order because
                    // List.sort is stable.
                    jsonArr.sort((o1, o2) -> {
                        try {
                            return Integer.compare(o1.getInt("z_index"), o2.getInt("z_index"));
                        } catch (JSONException e) {
                            return 0;
                        }
                    });
                }
                // postInvalidate, not invalidate, because this runs on a worker thread.
                postInvalidate();
            } catch (JSONException | IllegalArgumentException e) {
                // A missing field, bad base64 or a zero size drops the request.
                Log.e("ImgRandomView", "image request dropped", e);
            }
        });
        return true;
    }

    /**
     * Callers hold lock, since jsonArr is also walked by onDraw.
     */
    private void removeImg(int id) {
        jsonArr.removeIf(json -> {
            try {
                return id == json.getInt("id");
            } catch (JSONException ignored) {

            }
            return false;
        });
    }

    public void resetImg() {
        threadPool.shutdown();
        try {
            // Queued and running work gets up to two seconds to finish before shutdownNow
            // interrupts it.
            if (!threadPool.awaitTermination(2, TimeUnit.SECONDS)) {
                threadPool.shutdownNow();
            }
        } catch (InterruptedException e) {
           throw new RuntimeException(e);
        } finally {
            // Runs even when the wait is interrupted, so the cache, list and request map are
            // always emptied and every cached bitmap recycled.
            synchronized (lock) {
                bitmapCache.forEach((id, bitmap) -> {
                    bitmap.recycle();
                });
                bitmapCache.clear();
                jsonArr.clear();
                latestReq.clear();
            }
        }
    }

    public void refreshImg() {
        Log.i("refresh","run");
        this.invalidate();
    }

    private Bitmap decodeBase64ToBitmap(String str) {
        // Base64.DEFAULT accepts the standard alphabet with padding and line breaks.
        byte[] decodedBytes = Base64.decode(str, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }
}
