package com.solledex.reportnow.util;

import android.content.Context;

import c2.f_2;
import c2.i_2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;

import e2.g_2;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Glide module that loads URLs through an OkHttp client with long timeouts
 * and configures custom memory and disk cache sizes.
 */
public class LongTimeoutGlideModule extends n2.a_2 {
    @Override
    public void a(Context context, Glide glide, Registry registry) {
        // All three values are in seconds: 10, 60 and 60.
        OkHttpClient client = WebServiceUtil.createClient(10, 60, 60, TimeUnit.SECONDS);
        // Replaces the default loader for g_2 models, so image requests go through this OkHttp
        // client.
        registry.a(g_2.class, InputStream.class, new OkHttpUrlLoader.Factory(client));
    }

    @Override
    public void b(Context context, GlideBuilder builder) {
        // Memory cache sized for one screen, disk cache of 50 MB.
        i_2 calculator = new i_2.a_2(context).b( 1.0f).a();
        builder.c(new c2.g_2(calculator.d()));
        // 1024 * 1024 * 50 = 52,428,800 bytes.
        builder.b(new f_2(context, 1024 * 1024 * 50));
    }
}
