/*
 * Registers LoginViewModel with Hilt's ViewModel lookup under its fully qualified class name, as a
 * map entry bound to the instance and as a string contributed to the key set.
 */
package com.jalnenor.sync.ui.login;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class LoginViewModel_HiltModules {
  private LoginViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    /**
     * This string key and the one KeyModule.provide returns are the same literal, which links the
     * binding to its key entry.
     */
    @Binds
    @IntoMap
    @StringKey("com.jalnenor.sync.ui.login.LoginViewModel")
    public abstract ViewModel binds(LoginViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.jalnenor.sync.ui.login.LoginViewModel";
    }
  }
}
