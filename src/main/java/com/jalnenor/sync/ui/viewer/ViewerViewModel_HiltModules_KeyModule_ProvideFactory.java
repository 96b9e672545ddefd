/*
 * Exposes the ViewerViewModel key string from KeyModule as a Factory<String>. create always
 * returns the single INSTANCE, which InstanceHolder initializes on first use. get and provide both
 * return KeyModule.provide() after a Dagger null check that throws if it returns null.
 */
package com.jalnenor.sync.ui.viewer;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ViewerViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static ViewerViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    return Preconditions.checkNotNullFromProvides(ViewerViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final ViewerViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ViewerViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
