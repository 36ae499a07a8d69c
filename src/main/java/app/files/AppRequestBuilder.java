/*
 * Wraps Glide's RequestBuilder so that every chained option and load call returns an
 * AppRequestBuilder instead of the base type, and callers can still reach applyPreset or
 * applyAlternatePreset after any standard option. Each method calls the superclass and downcasts
 * the result. The downcast relies on the superclass returning this builder or a clone of it, and a
 * clone keeps the runtime class. Builders come from AppRequestManager.as, are set up through these
 * calls, and are then started by Glide's inherited into or submit.
 */
package app.files;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;

/**
 * Builder subclass that keeps the AppRequestBuilder type through chained calls. The constructor is
 * package-private, so instances are meant to come from AppRequestManager.as.
 */
public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {
    /**
     * The transcode class sets what the finished request delivers, such as Bitmap or Drawable, and
     * becomes the TranscodeType of every builder returned along the chain.
     */
    AppRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Glide's listener() replaces any listener set earlier instead of adding one, so only the last
     * listener passed here gets load callbacks.
     */
    @Override
    public AppRequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> requestListener) {
        return (AppRequestBuilder<TranscodeType>) super.listener(requestListener);
    }

    /**
     * Merges the options from other over the current ones, and settings present in both take the
     * value from other.
     */
    @Override
    public AppRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> other) {
        return (AppRequestBuilder<TranscodeType>) super.apply(other);
    }

    /**
     * Renamed wrapper for super.centerInside(). Its return value is cast like the other methods.
     */
    public AppRequestBuilder<TranscodeType> applyPreset() {
        return (AppRequestBuilder<TranscodeType>) super.centerInside();
    }

    /**
     * A clone lets a configured builder serve as a template, since each copy can get its own model
     * and target without changing the original.
     */
    @Override
    public AppRequestBuilder<TranscodeType> clone() {
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public AppRequestBuilder<TranscodeType> decode(Class<?> resourceClass) {
        return (AppRequestBuilder<TranscodeType>) super.decode(resourceClass);
    }

    @Override
    public AppRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public AppRequestBuilder<TranscodeType> downsample(DownsampleStrategy strategy) {
        return (AppRequestBuilder<TranscodeType>) super.downsample(strategy);
    }

    /**
     * Wraps super.fitCenter(), the non-optional transformation like the one applyPreset uses,
     * whereas the optional variants below leave resource types with no matching transformation
     * untouched.
     */
    public AppRequestBuilder<TranscodeType> applyAlternatePreset() {
        return (AppRequestBuilder<TranscodeType>) super.fitCenter();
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
     * Java picks the typed load overloads when the argument's static type matches them, so this
     * one receives only other models, and Glide's registered model loaders then decide how to
     * fetch them.
     */
    @Override
    public AppRequestBuilder<TranscodeType> load(Object model) {
        return (AppRequestBuilder<TranscodeType>) super.load(model);
    }

    @Override
    public AppRequestBuilder<TranscodeType> load(String string) {
        return (AppRequestBuilder<TranscodeType>) super.load(string);
    }

    @Override
    public AppRequestBuilder<TranscodeType> optionalCenterCrop() {
        return (AppRequestBuilder<TranscodeType>) super.optionalCenterCrop();
    }

    @Override
    public AppRequestBuilder<TranscodeType> optionalCenterInside() {
        return (AppRequestBuilder<TranscodeType>) super.optionalCenterInside();
    }

    @Override
    public AppRequestBuilder<TranscodeType> optionalCircleCrop() {
        return (AppRequestBuilder<TranscodeType>) super.optionalCircleCrop();
    }

    @Override
    public AppRequestBuilder<TranscodeType> optionalFitCenter() {
        return (AppRequestBuilder<TranscodeType>) super.optionalFitCenter();
    }

    /**
     * Width and height are in pixels and replace the size Glide would otherwise take from the
     * target, so override(200, 100) decodes for 200 by 100 whatever view the image ends up in.
     */
    @Override
    public AppRequestBuilder<TranscodeType> override(int width, int height) {
        return (AppRequestBuilder<TranscodeType>) super.override(width, height);
    }

    @Override
    public AppRequestBuilder<TranscodeType> priority(Priority priority) {
        return (AppRequestBuilder<TranscodeType>) super.priority(priority);
    }

    /**
     * The type parameter Y ties the value to its option, so a value of the wrong type fails at
     * compile time.
     */
    @Override
    public <Y> AppRequestBuilder<TranscodeType> set(Option<Y> option, Y value) {
        return (AppRequestBuilder<TranscodeType>) super.set(option, value);
    }

    /**
     * The key is folded into the cache key, so changing it makes Glide treat the same model as a
     * new resource instead of reusing cached data.
     */
    @Override
    public AppRequestBuilder<TranscodeType> signature(Key transformation) {
        return (AppRequestBuilder<TranscodeType>) super.signature(transformation);
    }

    /**
     * Scales the target size, so 0.5 on a 200 by 100 target loads at 100 by 50.
     */
    @Override
    public AppRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        return (AppRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

    /**
     * Passing true bypasses the memory cache for this request, and false keeps normal caching.
     */
    @Override
    public AppRequestBuilder<TranscodeType> skipMemoryCache(boolean isCacheable) {
        return (AppRequestBuilder<TranscodeType>) super.skipMemoryCache(isCacheable);
    }

    /**
     * Sets the Bitmap transformation for this builder in place of one set earlier.
     */
    @Override
    public AppRequestBuilder<TranscodeType> transform(Transformation<Bitmap> transformation) {
        return (AppRequestBuilder<TranscodeType>) super.transform(transformation);
    }

    @Override
    public AppRequestBuilder<TranscodeType> useAnimationPool(boolean useAnimationPool) {
        return (AppRequestBuilder<TranscodeType>) super.useAnimationPool(useAnimationPool);
    }
}
