/*
 * Extends Glide's RequestManager so that the builders and default options it hands out are the
 * app's own subclasses. Callers get it through GlideProvider, pick a result type with asBitmap,
 * asDrawable or downloadOnly or load a model directly, and receive an AppRequestBuilder to
 * configure.
 */
package app.files;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public class AppRequestManager extends RequestManager {
    public AppRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * Options that are not already AppRequestOptions are copied into a fresh instance with apply,
     * so the stored defaults always have the app type. For example, a plain RequestOptions
     * carrying override(100, 100) becomes an AppRequestOptions with the same override.
     */
    @Override
    protected void setRequestOptions(RequestOptions requestOptions){
        if (requestOptions instanceof AppRequestOptions){
            super.setRequestOptions(requestOptions);
        }
        else {
            super.setRequestOptions(new AppRequestOptions().apply(requestOptions));
        }
    }

    @Override
    public <ResourceType> AppRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // Every builder is created here, which is why the downcasts in asBitmap, asDrawable, downloadOnly and load can
        // succeed.
        return new AppRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override
    public AppRequestBuilder<Bitmap> asBitmap() {
        return (AppRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    public AppRequestBuilder<Drawable> asDrawable() {
        return (AppRequestBuilder<Drawable>) super.asDrawable();
    }

    /**
     * Cast like the others, assuming super.download builds its request through b.
     */
    public AppRequestBuilder<File> loadAsFile(Object model) {
        return (AppRequestBuilder<File>) super.download(model);
    }

    @Override
    public AppRequestBuilder<File> downloadOnly() {
        return (AppRequestBuilder<File>) super.downloadOnly();
    }

    /**
     * This method, loadFile and loadString call the base load overloads, which build a Drawable
     * request, hence the Drawable type argument.
     */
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
