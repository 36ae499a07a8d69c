package app.files;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import java.io.File;

/**
 * Builder subclass that keeps the AppRequestBuilder type through chained calls. The constructor is
 * package-private, so instances are meant to come from AppRequestManager.b.
 */
public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {
    AppRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public AppRequestBuilder<TranscodeType> k0(p2.g_2<TranscodeType> requestListener) {
        return (AppRequestBuilder<TranscodeType>) super.k0(requestListener);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(p2.a_2<?> other) {
        return (AppRequestBuilder<TranscodeType>) super.a(other);
    }

    /**
     * Renamed wrapper for super.d(). Its return value is cast like the other methods.
     */
    public AppRequestBuilder<TranscodeType> applyPreset() {
        return (AppRequestBuilder<TranscodeType>) super.d();
    }

    @Override
    public AppRequestBuilder<TranscodeType> clone() {
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public AppRequestBuilder<TranscodeType> f(Class<?> resourceClass) {
        return (AppRequestBuilder<TranscodeType>) super.f(resourceClass);
    }

    @Override
    public AppRequestBuilder<TranscodeType> g(a2.a_2 diskCacheStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.g(diskCacheStrategy);
    }

    @Override
    public AppRequestBuilder<TranscodeType> h(com.bumptech.glide.load.resource.bitmap.k_2 strategy) {
        return (AppRequestBuilder<TranscodeType>) super.h(strategy);
    }

    public AppRequestBuilder<TranscodeType> applyAlternatePreset() {
        return (AppRequestBuilder<TranscodeType>) super.i();
    }

    @Override
    public AppRequestBuilder<TranscodeType> load(Bitmap bitmap) {
        return (AppRequestBuilder<TranscodeType>) super.load(bitmap);
    }

    @Override
    public AppRequestBuilder<TranscodeType> load(File model) {
        return (AppRequestBuilder<TranscodeType>) super.load(model);
    }

    @Override
    public AppRequestBuilder<TranscodeType> load(Integer resourceId) {
        return (AppRequestBuilder<TranscodeType>) super.load(resourceId);
    }

    /**
     * The general model-loading overload. The typed load methods cover Bitmap, File, Integer and
     * String.
     */
    @Override
    public AppRequestBuilder<TranscodeType> A0(Object model) {
        return (AppRequestBuilder<TranscodeType>) super.A0(model);
    }

    @Override
    public AppRequestBuilder<TranscodeType> load(String string) {
        return (AppRequestBuilder<TranscodeType>) super.load(string);
    }

    @Override
    public AppRequestBuilder<TranscodeType> P() {
        return (AppRequestBuilder<TranscodeType>) super.P();
    }

    @Override
    public AppRequestBuilder<TranscodeType> Q() {
        return (AppRequestBuilder<TranscodeType>) super.Q();
    }

    @Override
    public AppRequestBuilder<TranscodeType> R() {
        return (AppRequestBuilder<TranscodeType>) super.R();
    }

    @Override
    public AppRequestBuilder<TranscodeType> S() {
        return (AppRequestBuilder<TranscodeType>) super.S();
    }

    @Override
    public AppRequestBuilder<TranscodeType> V(int width, int height) {
        return (AppRequestBuilder<TranscodeType>) super.V(width, height);
    }

    @Override
    public AppRequestBuilder<TranscodeType> W(com.bumptech.glide.h_2 priority) {
        return (AppRequestBuilder<TranscodeType>) super.W(priority);
    }

    @Override
    public <Y> AppRequestBuilder<TranscodeType> b0(y1.c_2<Y> option, Y value) {
        return (AppRequestBuilder<TranscodeType>) super.b0(option, value);
    }

    @Override
    public AppRequestBuilder<TranscodeType> c0(y1.b_2 transformation) {
        return (AppRequestBuilder<TranscodeType>) super.c0(transformation);
    }

    @Override
    public AppRequestBuilder<TranscodeType> d0(float sizeMultiplier) {
        return (AppRequestBuilder<TranscodeType>) super.d0(sizeMultiplier);
    }

    @Override
    public AppRequestBuilder<TranscodeType> e0(boolean isCacheable) {
        return (AppRequestBuilder<TranscodeType>) super.e0(isCacheable);
    }

    @Override
    public AppRequestBuilder<TranscodeType> h0(y1.g_2<Bitmap> transformation) {
        return (AppRequestBuilder<TranscodeType>) super.h0(transformation);
    }

    @Override
    public AppRequestBuilder<TranscodeType> j0(boolean skipMemoryCache) {
        return (AppRequestBuilder<TranscodeType>) super.j0(skipMemoryCache);
    }
}
