/*
 * Builds BaseUrlHolder directly through its constructor, taking SharedPreferences from a provider
 * on each get(). Unlike AppModule_ProvideBaseUrlHolderFactory, it involves no module method and no
 * null check.
 */
package com.jalnenor.sync.di;

import android.content.SharedPreferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BaseUrlHolder_Factory implements Factory<BaseUrlHolder> {
  private final Provider<SharedPreferences> sharedPrefsProvider;

  public BaseUrlHolder_Factory(Provider<SharedPreferences> sharedPrefsProvider) {
    this.sharedPrefsProvider = sharedPrefsProvider;
  }

  @Override
  public BaseUrlHolder get() {
    return newInstance(sharedPrefsProvider.get());
  }

  public static BaseUrlHolder_Factory create(Provider<SharedPreferences> sharedPrefsProvider) {
    return new BaseUrlHolder_Factory(sharedPrefsProvider);
  }

  public static BaseUrlHolder newInstance(SharedPreferences sharedPrefs) {
    return new BaseUrlHolder(sharedPrefs);
  }
}
