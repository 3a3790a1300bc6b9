package co.evmetec.sdk.repository;

import android.arch.lifecycle.LiveData;
import android.content.Context;

import co.evmetec.sdk.database.entities.KeyValue;
import co.evmetec.sdk.database.entities.PrePaidStations;

import java.util.List;

/**
 * Card data lookups. Every query returns LiveData, and getPrePaidStations needs a Context from the
 * caller.
 */
public interface CardRepository {

        LiveData<List<KeyValue>> getKeyValues();

        LiveData<KeyValue> getKeyValue();

        LiveData<RouteState> getRouteState();

        LiveData<PrePaidStations> getPrePaidStations(Context context);

        LiveData<ResultData> submitTransfer(TransferRecord info);

        void saveKeyValue(KeyValue value);

        LiveData<Boolean> checkAgency(String agencyId);

        LiveData<CountedState> getCountedState(String uniqueId);

    }
