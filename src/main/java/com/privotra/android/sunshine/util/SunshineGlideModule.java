/*
 * Registers a Glide loader that turns a Firebase StorageReference into an InputStream. This lets
 * image requests, including those made through the generated GlideApp, take storage references as
 * models.
 */
package com.privotra.android.sunshine.util;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.storage.StorageReference;

import java.io.InputStream;

/** Glide's setup for the app (it generates GlideApp): loads StorageReference models too. */
@GlideModule
public final class SunshineGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // append adds this loader after those Glide already has, without replacing any for other
        // model types.
        registry.append(StorageReference.class, InputStream.class, new FirebaseImageLoader.Factory());
    }
}
