/*
 * Supplies LoginViewModel to Dagger from four dependencies: the network API, the preferences
 * DataStore, SharedPreferences and the base URL holder. Unlike the home factory, it needs no
 * SavedStateHandle, Context, repository or cookie jar. Nothing is resolved at construction; each
 * get() pulls fresh values from the providers and forwards them to newInstance.
 */
package com.jalnenor.sync.ui.login;

import android.content.SharedPreferences;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;

import com.jalnenor.sync.data.api.JalneNorApi;
import com.jalnenor.sync.di.BaseUrlHolder;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LoginViewModel_Factory implements Factory<LoginViewModel> {
  private final Provider<JalneNorApi> apiProvider;

  private final Provider<DataStore<Preferences>> dataStoreProvider;

  private final Provider<SharedPreferences> sharedPrefsProvider;

  private final Provider<BaseUrlHolder> baseUrlHolderProvider;

  public LoginViewModel_Factory(Provider<JalneNorApi> apiProvider,
      Provider<DataStore<Preferences>> dataStoreProvider,
      Provider<SharedPreferences> sharedPrefsProvider,
      Provider<BaseUrlHolder> baseUrlHolderProvider) {
    this.apiProvider = apiProvider;
    this.dataStoreProvider = dataStoreProvider;
    this.sharedPrefsProvider = sharedPrefsProvider;
    this.baseUrlHolderProvider = baseUrlHolderProvider;
  }

  @Override
  public LoginViewModel get() {
    // The providers are read in declaration order on every call. A provider that throws ends
    // creation before the later ones run.
    return newInstance(apiProvider.get(), dataStoreProvider.get(), sharedPrefsProvider.get(), baseUrlHolderProvider.get());
  }

  public static LoginViewModel_Factory create(Provider<JalneNorApi> apiProvider,
      Provider<DataStore<Preferences>> dataStoreProvider,
      Provider<SharedPreferences> sharedPrefsProvider,
      Provider<BaseUrlHolder> baseUrlHolderProvider) {
    return new LoginViewModel_Factory(apiProvider, dataStoreProvider, sharedPrefsProvider, baseUrlHolderProvider);
  }

  public static LoginViewModel newInstance(JalneNorApi api, DataStore<Preferences> dataStore,
      SharedPreferences sharedPrefs, BaseUrlHolder baseUrlHolder) {
    // The argument order matches the constructor. The four types are distinct, so a swap would
    // fail to compile instead of misrouting a dependency.
    return new LoginViewModel(api, dataStore, sharedPrefs, baseUrlHolder);
  }
}
