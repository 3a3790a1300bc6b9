/*
 * Single-choice dialog that lists coupons as payment options and reports the chosen one's
 * instituteCode to its parent fragment. The price, coupon list and credit-card flag travel from
 * newInstance through the arguments into onCreate, then into a CouponPaymentAdapter. Row clicks
 * update selectedCouponId, and only the positive button passes it to
 * PaymentPickListener.onPaymentChosen.
 */
package co.evmetec.sdk.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import co.evmetec.sdk.R;
import co.evmetec.sdk.adapters.CouponPaymentAdapter;
import co.evmetec.sdk.network.v1.models.Coupon;

import java.util.ArrayList;

public class CouponPickerDialog extends DialogFragment
{
	/**
	 * The price is stored in cents under "priceCents"; the keys must match those read in onCreate.
	 */
	public static CouponPickerDialog newInstance(int  paymentPrice, ArrayList<Coupon> coupons, boolean haveCreditCart)
	{
		Bundle args = new Bundle();
		args.putParcelableArrayList("coupons",coupons);
		args.putBoolean("haveCreditCard",haveCreditCart);
		args.putInt("priceCents",paymentPrice);

		CouponPickerDialog fragment = new CouponPickerDialog();
		fragment.setArguments(args);
		return fragment;
	}

	private ArrayList<Coupon> coupons;
	/**
	 * instituteCode of the checked row, or -1 when that row has no Coupon.
	 */
	private int selectedCouponId;
	private boolean haveCreditCard;
	private int priceCents;
	private PaymentPickListener listener;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// The dialog must be shown as a child of a fragment that implements PaymentPickListener,
		// because this cast throws ClassCastException otherwise.
		listener = (PaymentPickListener) getParentFragment();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no arguments the fields keep their defaults: a null list, price 0 and no credit
		// card.
		if (getArguments() == null) {
			Log.e("AskCouponsOrPaymentDF", "onCreate:getArguments() == null");
		}
		else {
			priceCents = getArguments().getInt("priceCents");
			coupons = getArguments().getParcelableArrayList("coupons");
			haveCreditCard = getArguments().getBoolean("haveCreditCard");
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final CouponPaymentAdapter adapter = new CouponPaymentAdapter(coupons,priceCents,haveCreditCard);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Row 0 is shown as checked, so selectedCouponId starts with the first row's value.
		if (adapter.getCount() > 0)
		{
			final Coupon first = (Coupon) adapter.getItem(0);
			selectedCouponId = first != null ? first.instituteCode : -1;
		}
		builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				adapter.selectItem(which);
				// getItem can return null for a row that is not a coupon, and such a row yields -1
				// instead of a code.
				final Coupon coupon = (Coupon) adapter.getItem(which);
				if (coupon != null)
				{
					Log.v("AskCouponsOrPaymentDF", coupon.instituteName);
					selectedCouponId = coupon.instituteCode;
				}
				else
					selectedCouponId = -1;
			}
		});
		builder.setNegativeButton(R.string.rk_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// Passes the last selected code, so pressing this button without touching the list sends
		// the first row's value.
		builder.setPositiveButton("בחר", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// listener is non-null only between onAttach and onDetach.
				listener.onPaymentChosen(selectedCouponId);
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		builder.setTitle(R.string.rk_payment_methods);
		return builder.create();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Dropping the reference keeps the dialog from calling a parent fragment it is no longer
		// attached to.
		listener = null;
	}

	public interface PaymentPickListener
	{
		void onPaymentChosen(int coupon_id);
	}
}
