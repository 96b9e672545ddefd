/*
 * Supplies HomeViewModel to Dagger, wiring seven dependencies that cover storage, cookies, the
 * server address, saved state and a Context. Each dependency is held as a Provider and resolved
 * only when get() runs, then passed to newInstance in constructor order. The static create and
 * newInstance methods let callers build the factory or the ViewModel directly, without going
 * through instance state.
 */
package com.jalnenor.sync.ui.home;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;
import androidx.lifecycle.SavedStateHandle;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.jalnenor.sync.data.repository.MediaRepository;
import com.jalnenor.sync.di.BaseUrlHolder;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  private final Provider<MediaRepository> repositoryProvider;

  private final Provider<DataStore<Preferences>> dataStoreProvider;

  private final Provider<PersistentCookieJar> cookieJarProvider;

  private final Provider<SharedPreferences> sharedPrefsProvider;

  private final Provider<BaseUrlHolder> baseUrlHolderProvider;

  /**
   * The handle comes through a Provider rather than a stored value. Each get() call therefore
   * passes on whichever handle the provider yields at that time.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<Context> contextProvider;

  public HomeViewModel_Factory(Provider<MediaRepository> repositoryProvider,
      Provider<DataStore<Preferences>> dataStoreProvider,
      Provider<PersistentCookieJar> cookieJarProvider,
      Provider<SharedPreferences> sharedPrefsProvider,
      Provider<BaseUrlHolder> baseUrlHolderProvider,
      Provider<SavedStateHandle> savedStateHandleProvider, Provider<Context> contextProvider) {
    this.repositoryProvider = repositoryProvider;
    this.dataStoreProvider = dataStoreProvider;
    this.cookieJarProvider = cookieJarProvider;
    this.sharedPrefsProvider = sharedPrefsProvider;
    this.baseUrlHolderProvider = baseUrlHolderProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public HomeViewModel get() {
    // All seven providers are read left to right on each call. If one throws, creation stops
    // before any later provider is touched and no ViewModel is built.
    return newInstance(repositoryProvider.get(), dataStoreProvider.get(), cookieJarProvider.get(), sharedPrefsProvider.get(), baseUrlHolderProvider.get(), savedStateHandleProvider.get(), contextProvider.get());
  }

  public static HomeViewModel_Factory create(Provider<MediaRepository> repositoryProvider,
      Provider<DataStore<Preferences>> dataStoreProvider,
      Provider<PersistentCookieJar> cookieJarProvider,
      Provider<SharedPreferences> sharedPrefsProvider,
      Provider<BaseUrlHolder> baseUrlHolderProvider,
      Provider<SavedStateHandle> savedStateHandleProvider, Provider<Context> contextProvider) {
    return new HomeViewModel_Factory(repositoryProvider, dataStoreProvider, cookieJarProvider, sharedPrefsProvider, baseUrlHolderProvider, savedStateHandleProvider, contextProvider);
  }

  public static HomeViewModel newInstance(MediaRepository repository,
      DataStore<Preferences> dataStore, PersistentCookieJar cookieJar,
      SharedPreferences sharedPrefs, BaseUrlHolder baseUrlHolder,
      SavedStateHandle savedStateHandle, Context context) {
    // The seven argument types all differ, so a reordering here or in the constructor shows up as
    // a compile error rather than as a silent mix-up.
    return new HomeViewModel(repository, dataStore, cookieJar, sharedPrefs, baseUrlHolder, savedStateHandle, context);
  }
}
