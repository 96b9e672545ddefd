/*
 * Provides the app-wide singletons to Hilt: preferences, the server URL holder, one HTTP client,
 * Retrofit and the API, the Room database, a DataStore and Coil's image loader. The same
 * OkHttpClient, which carries the cookie jar and BaseUrlHolder as an interceptor, backs both the
 * API and image loading. Both therefore share cookies and the base-URL rewriting.
 */
package com.jalnenor.sync.di

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.room.Room
import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.jalnenor.sync.data.api.JalneNorApi
import com.jalnenor.sync.data.db.AppDatabase
import com.jalnenor.sync.data.db.FolderDao
import com.jalnenor.sync.data.db.SyncedMediaDao
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    @Provides
    @Singleton
    fun provideSharedPreferences(@ApplicationContext context: Context): SharedPreferences =
        context.getSharedPreferences("jalnenor_prefs", Context.MODE_PRIVATE)

    @Provides
    @Singleton
    fun provideBaseUrlHolder(sharedPrefs: SharedPreferences): BaseUrlHolder = BaseUrlHolder(sharedPrefs)

    @Provides
    @Singleton
    fun provideCookieJar(@ApplicationContext context: Context): PersistentCookieJar = PersistentCookieJar(context)

    @Provides
    @Singleton
    fun provideOkHttpClient(cookieJar: PersistentCookieJar, baseUrlHolder: BaseUrlHolder): OkHttpClient =
        OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .addInterceptor(baseUrlHolder)
            .build()

    @Provides
    @Singleton
    fun provideRetrofit(client: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl("${BaseUrlHolder.DEFAULT_URL}/")
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    @Provides
    @Singleton
    fun provideJalneNorApi(retrofit: Retrofit): JalneNorApi = retrofit.create(JalneNorApi::class.java)

    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, "jalnenor.db")
            .addMigrations(AppDatabase.MIGRATION_1_2)
            .build()

    /**
     * This provider is not scoped, so each injection asks the singleton database for its DAO.
     */
    @Provides
    fun provideSyncedMediaDao(db: AppDatabase): SyncedMediaDao = db.syncedMediaDao()

    @Provides
    fun provideFolderDao(db: AppDatabase): FolderDao = db.folderDao()

    @Provides
    @Singleton
    fun provideDataStore(@ApplicationContext context: Context): DataStore<Preferences> =
        PreferenceDataStoreFactory.create { context.preferencesDataStoreFile("jalnenor_settings") }

    // Images load through the app's client, so they carry the session cookie; GIFs animate.
    @Provides
    @Singleton
    fun provideImageLoader(@ApplicationContext context: Context, client: OkHttpClient): ImageLoader =
        ImageLoader.Builder(context)
            .okHttpClient(client)
            .components {
                // ImageDecoder exists from API 28 and decodes animated GIFs itself; older versions
                // fall back to Coil's GifDecoder.
                if (Build.VERSION.SDK_INT >= 28) add(ImageDecoderDecoder.Factory()) else add(GifDecoder.Factory())
            }
            .build()
}
