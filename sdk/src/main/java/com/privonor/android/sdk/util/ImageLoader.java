/*
 * Downloads a URL's bitmap on an I/O thread and sets it on the main thread. The view's tag records
 * the latest URL asked for it, and a result whose URL no longer matches the tag is dropped.
 */
package com.privonor.android.sdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

/**
 * Loads images off the main thread. A view that was given another URL meanwhile keeps its own.
 */
public class ImageLoader {

    private static final ImageLoader INSTANCE = new ImageLoader();

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    public void loadImage(final ImageView imageView, final String url) {
        imageView.setTag(url);
        // defer runs the download only at subscription, on the io scheduler, and
        // try-with-resources closes the stream after decoding.
        Observable.defer(new Func0<Observable<Bitmap>>() {
            @Override
            public Observable<Bitmap> call() {
                try (InputStream in = new URL(url).openStream()) {
                    return Observable.just(BitmapFactory.decodeStream(in));
                } catch (Exception e) {
                    return Observable.error(e);
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Bitmap>() {
                    @Override
                    public void call(Bitmap bitmap) {
                        // For example, a row bound to a.png and then b.png drops a.png's bitmap
                        // when it arrives second.
                        if (url.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // An image that can't be loaded leaves the view empty.
                    }
                });
    }
}
