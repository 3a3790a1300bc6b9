/*
 * Lists the user's saved payment cards and lets them delete a card, make one the default or go add
 * a new one. Cards come from the repository's getCreditCards LiveData and fill a
 * PaymentMethodAdapter, which calls back onSetDefault or onDelete. Each of these asks for
 * confirmation through AlertBuilder before sending the repository request. A successful delete or
 * default change reloads the list, while a failure shows a network error alert. The progress view
 * is shown while a request is pending.
 */
package co.evmetec.sdk.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;
import co.evmetec.sdk.adapters.PaymentMethodAdapter;
import co.evmetec.sdk.network.v1.CreditCard;
import co.evmetec.sdk.repository.ContractList;
import co.evmetec.sdk.ui.hoponui.AlertBuilder;

public class CreditCardsFragment extends Fragment
		implements PaymentMethodAdapter.PaymentMethodListener {
	/**
	 * The cards are loaded here rather than in onCreate because loadCards needs the views created
	 * in onCreateView.
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		loadCards();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.payment_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	static class CreditCardViews {
		private ListView cardsList;
		private View progressView;
	}

	/**
	 * Null after onDestroyView; every result callback reads it to toggle the progress view.
	 */
	private CreditCardViews views;
	/**
	 * Created in onCreateView, replaced by a fresh one when a load returns no cards, and dropped
	 * in onDestroy.
	 */
	private PaymentMethodAdapter cardsAdapter;

	public static CreditCardsFragment newInstance() {
		Bundle bundle = new Bundle();

		CreditCardsFragment fragment = new CreditCardsFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
							 @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Assumes the fragment is already attached to an activity.
		getActivity().setTitle(R.string.payment_payment_methods);

		views = new CreditCardViews();
		View view = inflater.inflate(R.layout.payment_methods_screen, container, false);
		views.progressView = view.findViewById(R.id.progress);
		views.cardsList = view.findViewById(R.id.credit_cards_list);
		// The adapter gets this fragment as its listener, which is how onSetDefault and onDelete
		// are reached from a row.
		cardsAdapter = new PaymentMethodAdapter(this);
		views.cardsList.setAdapter(cardsAdapter);
		return view;
	}

	/**
	 * Shows the progress view and observes the result with this fragment's lifecycle, so showCards
	 * runs only while the fragment is active.
	 */
	private void loadCards() {
		views.progressView.setVisibility(View.VISIBLE);
		HORavKavSdk
				.getInstance()
				.getRepository()
				.getCreditCards()
				.observe(this, this::showCards);
	}

	private void showCards(ContractList response) {
		// A null response returns before the progress view is hidden.
		if (response == null) {
			Log.w("CreditCardsFragment", "response == null");
			return;
		}

		views.progressView.setVisibility(View.INVISIBLE);
		// With no cards the adapter is replaced by an empty one, so rows from an earlier load are cleared.
		if (response.items == null || response.items.size() == 0) {
			cardsAdapter = new PaymentMethodAdapter(this);
			views.cardsList.setAdapter(cardsAdapter);
			View view = getView();
			if (view == null) {
				return;
			}
			int containerId = ((ViewGroup)view.getParent()).getId();
		} else {
			// A non-empty list goes to the current adapter.
			cardsAdapter.setPayments(response.items);
		}

	}

	/**
	 * The card is identified to the repository only by passengersCreditCardId.
	 */
	private void deleteCard(CreditCard card) {
		views.progressView.setVisibility(View.VISIBLE);
		HORavKavSdk
				.getInstance()
				.getRepository()
				.deleteCard(card.passengersCreditCardId)
				.observe(this, this::onCardDeleted);
	}

	/**
	 * Null means no result and is only logged; true shows a toast and reloads the list; false
	 * shows the network error alert.
	 */
	private void onCardDeleted(Boolean aBoolean) {
		views.progressView.setVisibility(View.GONE);
		if (aBoolean == null) {
			Log.w("CreditCardsFragment", "deleteCard aBoolean == null");
			return;
		}

		if (aBoolean) {
			Toast.makeText(getContext(), R.string.payment_card_deleted, Toast.LENGTH_SHORT).show();
			loadCards();
		} else {
			new AlertBuilder(getContext())
					.setMessage(R.string.payment_network_error)
					.create()
					.show();
		}
	}

	private void makeCardDefault(CreditCard card) {
		views.progressView.setVisibility(View.VISIBLE);
		HORavKavSdk
				.getInstance()
				.getRepository()
				.setDefaultCard(card.passengersCreditCardId)
				.observe(this, this::onCardDefaulted);
	}

	/**
	 * Same handling as onCardDeleted: null is logged, true reloads with a toast, and false shows
	 * the network error alert.
	 */
	private void onCardDefaulted(Boolean aBoolean) {
		views.progressView.setVisibility(View.GONE);
		if (aBoolean == null) {
			Log.w("CreditCardsFragment", "makeCardDefault aBoolean == null");
			return;
		}

		if (aBoolean) {
			Toast.makeText(getContext(), R.string.payment_card_defaulted, Toast.LENGTH_SHORT).show();
			loadCards();
		} else {
			new AlertBuilder(getContext())
					.setMessage(R.string.payment_network_error)
					.create()
					.show();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cardsAdapter = null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		views = null;
	}

	/**
	 * Replaces this screen inside its own container and adds it to the back stack, so Back returns
	 * to the card list; nothing happens once the view is gone.
	 */
	private void navigateToAddCard() {
		if (getView() == null) {
			return;
		}

		int containerId = ((ViewGroup)getView().getParent()).getId();
		getFragmentManager()
				.beginTransaction()
				.addToBackStack(null)
				.replace(containerId, new AddCreditCardFragment(), "co.evmetec.paymentMethods")
				.commit();
	}

	@Override
	public void onSetDefault(CreditCard card) {
		// makeCardDefault runs only through the confirm action; cancelling the alert changes
		// nothing.
		new AlertBuilder(getActivity())
				.setConfirmText(R.string.payment_confirm)
				.setCancelText(R.string.payment_cancel)
				.setAction(view -> CreditCardsFragment.this.onDefaultConfirmed(card, view))
				.setTitle(R.string.payment_card_change)
				.setMessage(R.string.payment_confirm_change_default_card)
				.show();
	}

	private void onDefaultConfirmed(CreditCard card, View view) {
		makeCardDefault(card);
	}

	@Override
	public void onDelete(final CreditCard card) {
		// The card is deleted only when the user confirms.
		new AlertBuilder(getActivity())
				.setConfirmText(R.string.payment_confirm)
				.setCancelText(R.string.payment_cancel)
				.setAction(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						CreditCardsFragment.this.deleteCard(card);
					}
				})
				.setTitle(R.string.payment_card_delete)
				.setMessage(R.string.payment_confirm_card_deletion)
				.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the add-payment item is handled here; any other item falls through to the default
		// handling.
		if (item.getItemId() == R.id.add_payment_item) {
			navigateToAddCard();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
