/*
 * Declares prepaid card access through LiveData: contracts, balance, status and stations to
 * observe, plus contract purchase, card removal by agency id, a Ravkav number check and a plain
 * setter for the selected card.
 */
package co.evmetec.sdk.repository;

import android.arch.lifecycle.LiveData;
import android.content.Context;

import co.evmetec.sdk.database.entities.KeyValue;
import co.evmetec.sdk.database.entities.PrePaidStations;

import java.util.List;

public interface CardRepository {

        LiveData<List<KeyValue>> getPrepaidContracts();

        LiveData<KeyValue> getPrepaidBalance();

        LiveData<RouteState> getPrePaidStatus();

        LiveData<PrePaidStations> getPrepaidStations(Context context);

        LiveData<ResultData> purchaseContract(TransferRecord info);

        void setSelectedCard(KeyValue value);

        LiveData<Boolean> removeCard(String agencyId);

        LiveData<CountedState> checkRavkavNumber(String uniqueId);

    }
