/*
 * Supplies the PersistentCookieJar binding. get() takes a Context from its provider, delegates to
 * AppModule.INSTANCE.provideCookieJar and rejects a null result.
 */
package com.jalnenor.sync.di;

import android.content.Context;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideCookieJarFactory implements Factory<PersistentCookieJar> {
  private final Provider<Context> contextProvider;

  public AppModule_ProvideCookieJarFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PersistentCookieJar get() {
    // Each get() repeats the Context lookup and the module call, since this class keeps no
    // instance of its own.
    return provideCookieJar(contextProvider.get());
  }

  public static AppModule_ProvideCookieJarFactory create(Provider<Context> contextProvider) {
    return new AppModule_ProvideCookieJarFactory(contextProvider);
  }

  public static PersistentCookieJar provideCookieJar(Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideCookieJar(context));
  }
}
