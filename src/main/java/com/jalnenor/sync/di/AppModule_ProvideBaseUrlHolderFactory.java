/*
 * Supplies the BaseUrlHolder binding declared in AppModule. get() reads SharedPreferences from its
 * provider and delegates to provideBaseUrlHolder on the module's INSTANCE singleton.
 */
package com.jalnenor.sync.di;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideBaseUrlHolderFactory implements Factory<BaseUrlHolder> {
  private final Provider<SharedPreferences> sharedPrefsProvider;

  public AppModule_ProvideBaseUrlHolderFactory(
      Provider<SharedPreferences> sharedPrefsProvider) {
    this.sharedPrefsProvider = sharedPrefsProvider;
  }

  @Override
  public BaseUrlHolder get() {
    return provideBaseUrlHolder(sharedPrefsProvider.get());
  }

  public static AppModule_ProvideBaseUrlHolderFactory create(
      Provider<SharedPreferences> sharedPrefsProvider) {
    return new AppModule_ProvideBaseUrlHolderFactory(sharedPrefsProvider);
  }

  public static BaseUrlHolder provideBaseUrlHolder(SharedPreferences sharedPrefs) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null. A
    // missing holder therefore fails here, not later where it is used.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideBaseUrlHolder(sharedPrefs));
  }
}
