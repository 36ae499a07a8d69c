package app.files;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.io.File;

/**
 * RequestManager that creates AppRequestBuilder instances and keeps its default options as
 * AppRequestOptions.
 */
public class AppRequestManager extends RequestManager {
    public AppRequestManager(Glide glide, m2.l_2 lifecycle, m2.q_2 treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    protected void D(p2.h_2 requestOptions){
        // Options of any other class are copied into a new AppRequestOptions so the stored options
        // keep the subclass type the builder casts rely on.
        if (requestOptions instanceof AppRequestOptions){
            super.D(requestOptions);
        }
        else {
            super.D(new AppRequestOptions().a(requestOptions));
        }
    }

    @Override
    public <ResourceType> AppRequestBuilder<ResourceType> b(Class<ResourceType> resourceClass) {
        // Every builder is created here, which is why the downcasts in e, k, r and load can
        // succeed.
        return new AppRequestBuilder<>(f, this, resourceClass, l);
    }

    @Override
    public AppRequestBuilder<Bitmap> e() {
        return (AppRequestBuilder<Bitmap>) super.e();
    }

    @Override
    public AppRequestBuilder<Drawable> k() {
        return (AppRequestBuilder<Drawable>) super.k();
    }

    /**
     * Cast like the others, assuming super.q builds its request through b.
     */
    public AppRequestBuilder<File> loadAsFile(Object model) {
        return (AppRequestBuilder<File>) super.q(model);
    }

    @Override
    public AppRequestBuilder<File> r() {
        return (AppRequestBuilder<File>) super.r();
    }

    public AppRequestBuilder<Drawable> loadBitmap(Bitmap bitmap) {
        return (AppRequestBuilder<Drawable>) super.load(bitmap);
    }

    public AppRequestBuilder<Drawable> loadFile(File file) {
        return (AppRequestBuilder<Drawable>) super.load(file);
    }

    @Override
    public AppRequestBuilder<Drawable> load(Integer resourceId) {
        return (AppRequestBuilder<Drawable>) super.load(resourceId);
    }

    public AppRequestBuilder<Drawable> loadString(String string) {
        return (AppRequestBuilder<Drawable>) super.load(string);
    }
}
