/*
 * Interface for app-wide services: getters for the executors, database, network client and
 * repository; setters for language, host and a boolean callback; and a LiveData readiness signal
 * that observers can watch.
 */
package co.evmetec.sdk.repository;

import android.arch.lifecycle.LiveData;

import co.evmetec.sdk.AppExecutors;
import co.evmetec.sdk.database.HODatabase;
import co.evmetec.sdk.network.v1.EvmeTecClient;

public interface AppComponent {

    AppExecutors getExecutors();
    void setLanguage(String language);
    void setHost(String host);
    void setCallback(BooleanCallback callback);

    HODatabase getDatabase();
    EvmeTecClient getNetwork();

    LiveData<Boolean> observeReady();
    EvmeTecRepository getRepository();
}
