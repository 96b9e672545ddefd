/*
 * Registers FolderViewModel with Hilt's ViewModel lookup under its fully qualified class name,
 * once as a map entry bound to the instance and once as a string in a key set.
 */
package com.jalnenor.sync.ui.folders;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class FolderViewModel_HiltModules {
  private FolderViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    /**
     * This map key and the string KeyModule.provide returns are the same literal, which pairs this
     * binding with its key entry.
     */
    @Binds
    @IntoMap
    @StringKey("com.jalnenor.sync.ui.folders.FolderViewModel")
    public abstract ViewModel binds(FolderViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.jalnenor.sync.ui.folders.FolderViewModel";
    }
  }
}
