/*
 * Registers HomeViewModel with Hilt's ViewModel lookup by its fully qualified class name, as a map
 * entry for the instance and as a string added to the key set.
 */
package com.jalnenor.sync.ui.home;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class HomeViewModel_HiltModules {
  private HomeViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    /**
     * The map key must stay identical to the literal KeyModule.provide returns, since the two
     * entries name the same ViewModel.
     */
    @Binds
    @IntoMap
    @StringKey("com.jalnenor.sync.ui.home.HomeViewModel")
    public abstract ViewModel binds(HomeViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.jalnenor.sync.ui.home.HomeViewModel";
    }
  }
}
