/*
 * Stateless factory with nothing to share between calls. Each build call wraps the lifecycle, tree
 * node and context Glide hands in into a new AppRequestManager. It returns a fresh instance on
 * every call and keeps no reference to it.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import app.files.AppRequestManager;

/**
 * Hand-written counterpart of the factory Glide's annotation processor generates: every
 * RequestManager Glide creates is the app's AppRequestManager.
 */
final class GeneratedRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory {
    @Override
    public RequestManager build(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        return new AppRequestManager(glide, lifecycle, treeNode, context);
    }
}
