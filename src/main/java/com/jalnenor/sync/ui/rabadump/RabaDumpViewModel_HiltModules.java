/*
 * Registers RabaDumpViewModel with Hilt's ViewModel lookup under its fully qualified class name,
 * once in the ViewModel map and once as a string in the key set.
 */
package com.jalnenor.sync.ui.rabadump;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class RabaDumpViewModel_HiltModules {
  private RabaDumpViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    /**
     * The map key here and the string KeyModule.provide returns are the same literal. Changing one
     * without the other would unpair them.
     */
    @Binds
    @IntoMap
    @StringKey("com.jalnenor.sync.ui.rabadump.RabaDumpViewModel")
    public abstract ViewModel binds(RabaDumpViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.jalnenor.sync.ui.rabadump.RabaDumpViewModel";
    }
  }
}
