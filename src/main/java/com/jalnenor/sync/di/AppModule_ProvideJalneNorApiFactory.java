/*
 * Supplies the JalneNorApi interface. get() takes a Retrofit instance from its provider, passes it
 * to AppModule.INSTANCE.provideJalneNorApi and requires a non-null result.
 */
package com.jalnenor.sync.di;

import com.jalnenor.sync.data.api.JalneNorApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class AppModule_ProvideJalneNorApiFactory implements Factory<JalneNorApi> {
  private final Provider<Retrofit> retrofitProvider;

  public AppModule_ProvideJalneNorApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public JalneNorApi get() {
    // The Retrofit dependency is resolved only when get() runs, not when this factory is built or
    // created.
    return provideJalneNorApi(retrofitProvider.get());
  }

  public static AppModule_ProvideJalneNorApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new AppModule_ProvideJalneNorApiFactory(retrofitProvider);
  }

  public static JalneNorApi provideJalneNorApi(Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideJalneNorApi(retrofit));
  }
}
