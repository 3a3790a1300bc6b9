/*
 * Builds a new DataRepository from the services the given sdk exposes and returns it as an
 * EvmeTecRepository. sdk must not be null.
 */
package co.evmetec.sdk;

import co.evmetec.sdk.repository.DataRepository;
import co.evmetec.sdk.repository.EvmeTecRepository;

class SdkFactory {

    public static EvmeTecRepository create(HORavKavSdk sdk) {
        return new DataRepository(sdk.getDatabase(), sdk.getAppExecuters(), sdk.getRestClient(),
                sdk.getCacheManager(), sdk.getAppLaunchBase(), sdk.getBaseContext(), sdk.getRestClientEAV1());
    }

}
