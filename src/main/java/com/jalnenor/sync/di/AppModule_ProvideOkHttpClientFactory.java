/*
 * Supplies the OkHttpClient binding from a PersistentCookieJar and a BaseUrlHolder. get() resolves
 * both providers, in that order, and passes them to AppModule.INSTANCE.provideOkHttpClient.
 * Building the client therefore depends on the cookie store and on the holder built from
 * SharedPreferences.
 */
package com.jalnenor.sync.di;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class AppModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<PersistentCookieJar> cookieJarProvider;

  private final Provider<BaseUrlHolder> baseUrlHolderProvider;

  public AppModule_ProvideOkHttpClientFactory(Provider<PersistentCookieJar> cookieJarProvider,
      Provider<BaseUrlHolder> baseUrlHolderProvider) {
    this.cookieJarProvider = cookieJarProvider;
    this.baseUrlHolderProvider = baseUrlHolderProvider;
  }

  @Override
  public OkHttpClient get() {
    return provideOkHttpClient(cookieJarProvider.get(), baseUrlHolderProvider.get());
  }

  public static AppModule_ProvideOkHttpClientFactory create(
      Provider<PersistentCookieJar> cookieJarProvider,
      Provider<BaseUrlHolder> baseUrlHolderProvider) {
    return new AppModule_ProvideOkHttpClientFactory(cookieJarProvider, baseUrlHolderProvider);
  }

  public static OkHttpClient provideOkHttpClient(PersistentCookieJar cookieJar,
      BaseUrlHolder baseUrlHolder) {
    // A null from the module method raises NullPointerException here, so get() never returns a
    // null client.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideOkHttpClient(cookieJar, baseUrlHolder));
  }
}
