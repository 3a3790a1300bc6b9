/*
 * Picks which contract-details fragment to build, based on the prepaid-mode flag given at
 * creation.
 */
package co.evmetec.sdk.fragment;

import android.support.v4.app.Fragment;

import co.evmetec.sdk.hravkav.CardData;

public class ContractFragmentFactory {

    private boolean prePaidMode;
    private static ContractFragmentFactory instance;

    private ContractFragmentFactory(boolean prePaidMode) {
        this.prePaidMode = prePaidMode;
    }

    /**
     * Each call builds a new factory and overwrites the static instance, so callers must use the
     * returned object.
     */
    public static ContractFragmentFactory create(boolean prePaidMode) {
        instance = new ContractFragmentFactory(prePaidMode);

        return instance;
    }

    public Fragment createFragment(int contractId, CardData cardData, boolean showWallet, boolean copyValue) {

        Fragment fragment;

        // The prepaid details fragment takes no copyValue, so that argument only reaches
        // ContractDetailsFragment.
        if (prePaidMode) {
            fragment = PrePaidContractDetailsFragment.newInstance(contractId, cardData, showWallet);
        } else {
            fragment = ContractDetailsFragment.newInstance(contractId, cardData, showWallet, copyValue);
        }

        return fragment;
    }


}
