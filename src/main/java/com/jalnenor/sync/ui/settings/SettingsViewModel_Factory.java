/*
 * Builds SettingsViewModel instances for Dagger by holding one Provider for each constructor
 * argument. create wraps the six providers in a new factory. Each get call pulls a value from
 * every provider in a fixed order and hands them to newInstance, which calls the constructor
 * directly. Code that already holds the concrete values can call newInstance itself and skip the
 * providers.
 */
package com.jalnenor.sync.ui.settings;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.jalnenor.sync.data.repository.MediaRepository;
import com.jalnenor.sync.di.BaseUrlHolder;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  /**
   * The six provider fields are set once in the constructor and never reassigned, and their order
   * matches the SettingsViewModel constructor parameters.
   */
  private final Provider<MediaRepository> repositoryProvider;

  private final Provider<DataStore<Preferences>> dataStoreProvider;

  private final Provider<PersistentCookieJar> cookieJarProvider;

  private final Provider<SharedPreferences> sharedPrefsProvider;

  private final Provider<BaseUrlHolder> baseUrlHolderProvider;

  private final Provider<Context> contextProvider;

  public SettingsViewModel_Factory(Provider<MediaRepository> repositoryProvider,
      Provider<DataStore<Preferences>> dataStoreProvider,
      Provider<PersistentCookieJar> cookieJarProvider,
      Provider<SharedPreferences> sharedPrefsProvider,
      Provider<BaseUrlHolder> baseUrlHolderProvider, Provider<Context> contextProvider) {
    this.repositoryProvider = repositoryProvider;
    this.dataStoreProvider = dataStoreProvider;
    this.cookieJarProvider = cookieJarProvider;
    this.sharedPrefsProvider = sharedPrefsProvider;
    this.baseUrlHolderProvider = baseUrlHolderProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public SettingsViewModel get() {
    // Every call asks each provider again, so whether the dependencies are shared or fresh depends
    // on how those providers are scoped. If a provider throws, construction stops before the
    // constructor runs.
    return newInstance(repositoryProvider.get(), dataStoreProvider.get(), cookieJarProvider.get(), sharedPrefsProvider.get(), baseUrlHolderProvider.get(), contextProvider.get());
  }

  public static SettingsViewModel_Factory create(Provider<MediaRepository> repositoryProvider,
      Provider<DataStore<Preferences>> dataStoreProvider,
      Provider<PersistentCookieJar> cookieJarProvider,
      Provider<SharedPreferences> sharedPrefsProvider,
      Provider<BaseUrlHolder> baseUrlHolderProvider, Provider<Context> contextProvider) {
    return new SettingsViewModel_Factory(repositoryProvider, dataStoreProvider, cookieJarProvider, sharedPrefsProvider, baseUrlHolderProvider, contextProvider);
  }

  /**
   * Static, so the view model can be built from ready values without any factory instance or
   * Provider. Each call constructs a new SettingsViewModel.
   */
  public static SettingsViewModel newInstance(MediaRepository repository,
      DataStore<Preferences> dataStore, PersistentCookieJar cookieJar,
      SharedPreferences sharedPrefs, BaseUrlHolder baseUrlHolder, Context context) {
    return new SettingsViewModel(repository, dataStore, cookieJar, sharedPrefs, baseUrlHolder, context);
  }
}
