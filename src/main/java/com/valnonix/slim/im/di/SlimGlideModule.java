package com.valnonix.slim.im.di;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp.OkHttpGlideModule;
import com.bumptech.glide.integration.okhttp.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.valnonix.slim.SlimApp;
import com.squareup.okhttp.OkHttpClient;

import java.io.InputStream;

/// Glide module that loads URLs through an OkHttpClient built by the SlimIM component
public class SlimGlideModule extends OkHttpGlideModule{

    @Override
    public void registerComponents(Context context, Glide glide) {

        // httpClient() is unscoped, so Glide gets its own OkHttpClient carrying the account SSL
        // socket factory and hostname verifier.
        OkHttpClient client = SlimApp.get(context).slimIM().httpClient();
        glide.register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(client));

    }

}
