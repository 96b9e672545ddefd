/*
 * Registers UploadViewModel with Dagger multibindings. BindsModule maps its fully qualified class
 * name to it in a String-keyed ViewModel map, and KeyModule adds that same name to a string set,
 * so both literals must match.
 */
package com.jalnenor.sync.ui.upload;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class UploadViewModel_HiltModules {
  private UploadViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.jalnenor.sync.ui.upload.UploadViewModel")
    public abstract ViewModel binds(UploadViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.jalnenor.sync.ui.upload.UploadViewModel";
    }
  }
}
