/*
 * Passes Glide's startup hooks through to a single LongTimeoutGlideModule. Options, components and
 * the manifest-parsing choice all come from that module. This class itself only fixes the set of
 * excluded modules and the factory used for request managers.
 */
package com.bumptech.glide;

import android.content.Context;

import com.solledex.reportnow.util.LongTimeoutGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * Hand-written counterpart of the class Glide's annotation processor generates for the app's
 * AppGlideModule. Glide looks this class up by name when it starts, hands its options and
 * components to LongTimeoutGlideModule, and builds every RequestManager through
 * GeneratedRequestManagerFactory, so Glide.with(...) returns an AppRequestManager.
 */
@SuppressWarnings("deprecation")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    /**
     * Built in the constructor and kept for the life of this object, so applyOptions and
     * registerComponents reach the same module instance.
     */
    private final LongTimeoutGlideModule appGlideModule;

    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new LongTimeoutGlideModule();
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    GeneratedRequestManagerFactory getRequestManagerFactory() {
        return new GeneratedRequestManagerFactory();
    }
}
