package app.files;

import android.graphics.Bitmap;

/**
 * Overrides that only narrow the return type, so chained option calls keep the AppRequestOptions
 * type. Each cast assumes the superclass returns this object or a copy of the same class.
 */
public final class AppRequestOptions extends p2.h_2 {
    @Override
    public AppRequestOptions c0(y1.b_2 transformation) {
        return (AppRequestOptions) super.c0(transformation);
    }

    @Override
    public AppRequestOptions d0(float sizeMultiplier) {
        return (AppRequestOptions) super.d0(sizeMultiplier);
    }

    @Override
    public AppRequestOptions e0(boolean isCacheable) {
        return (AppRequestOptions) super.e0(isCacheable);
    }

    @Override
    public AppRequestOptions h0(y1.g_2<Bitmap> transformation) {
        return (AppRequestOptions) super.h0(transformation);
    }

    @Override
    public AppRequestOptions j0(boolean skipMemoryCache) {
        return (AppRequestOptions) super.j0(skipMemoryCache);
    }

    @Override
    public AppRequestOptions a(p2.a_2<?> other) {
        return (AppRequestOptions) super.a(other);
    }

    @Override
    public AppRequestOptions c() {
        return (AppRequestOptions) super.c();
    }

    /**
     * The clone copies the runtime class, so the cast holds.
     */
    @Override
    public AppRequestOptions clone() {
        return (AppRequestOptions) super.clone();
    }

    @Override
    public AppRequestOptions f(Class<?> resourceClass) {
        return (AppRequestOptions) super.f(resourceClass);
    }

    @Override
    public AppRequestOptions g(a2.a_2 diskCacheStrategy) {
        return (AppRequestOptions) super.g(diskCacheStrategy);
    }

    @Override
    public AppRequestOptions h(com.bumptech.glide.load.resource.bitmap.k_2 strategy) {
        return (AppRequestOptions) super.h(strategy);
    }

    @Override
    public AppRequestOptions P() {
        return (AppRequestOptions) super.P();
    }

    @Override
    public AppRequestOptions Q() {
        return (AppRequestOptions) super.Q();
    }

    @Override
    public AppRequestOptions R() {
        return (AppRequestOptions) super.R();
    }

    @Override
    public AppRequestOptions S() {
        return (AppRequestOptions) super.S();
    }

    @Override
    public AppRequestOptions V(int width, int height) {
        return (AppRequestOptions) super.V(width, height);
    }

    @Override
    public AppRequestOptions W(com.bumptech.glide.h_2 priority) {
        return (AppRequestOptions) super.W(priority);
    }

    @Override
    public <Y> AppRequestOptions b0(y1.c_2<Y> option, Y value) {
        return (AppRequestOptions) super.b0(option, value);
    }
}
