/*
 * Shows saved credit cards in an AdapterView; each row has last digits, expiry, brand logo, a
 * default star and a delete button. setPayments replaces the list. getView rebinds every field of
 * a reused row and records its position in a holder kept as the row's tag. Star and delete taps
 * come back to this adapter. It reads that holder from the tapped view's parent and passes the
 * matching card to the PaymentMethodListener.
 */
package co.evmetec.sdk.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.evmetec.sdk.R;
import co.evmetec.sdk.network.v1.CreditCard;

import java.util.List;

public class PaymentMethodAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Cached child views of one row plus the position it currently shows, stored as the row root's
     * tag.
     */
    class PaymentMethodViewHolder {
        TextView expDate;
        TextView cardNumber;
        ImageView brandLogo;
        ImageView defaultIndicator;
        ImageView deleteButton;
        int position;
    }

    /**
     * Matches exact, case-sensitive company names. Paypal and any other value, including null, get
     * the generic card icon, so "visa" in lower case also falls through to generic.
     */
    private int brandIconFor(String brand) {
        if("Visa".equals(brand)) {
            return R.drawable.ic_addpayment_visa_144px;
        } else if("Mastercard".equals(brand)) {
            return R.drawable.ic_addpayment_mastercard_144px;
        } else if("Amex".equals(brand)) {
            return R.drawable.ic_addpayment_american_144px;
        } else if("Isracard".equals(brand)) {
            return R.drawable.ic_addpayment_isracard_144px;
        } else if("Paypal".equals(brand)) {
            return R.drawable.ui_ic_addpayment_generalcredit_144px;
        }
        return R.drawable.ui_ic_addpayment_generalcredit_144px;
    }

    public interface PaymentMethodListener {
        void onSetDefault(CreditCard creditCard);
        void onDelete(CreditCard creditCard);
    }

    private List<CreditCard> payments;
    /**
     * onClick calls this without a null check, so it must be non-null.
     */
    private final PaymentMethodListener listener;

    public PaymentMethodAdapter(PaymentMethodListener listener) {
        this.listener = listener;
    }

    public void setPayments(List<CreditCard> creditCards) {
        this.payments = creditCards;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return payments == null ? 0 : payments.size();
    }

    @Override
    public Object getItem(int position) {
        return payments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return Long.valueOf(payments.get(position).passengersCreditCardId);
    }

    private void updateDefaultStar(final PaymentMethodViewHolder holder, final boolean isDefault) {
        if(isDefault) {
            holder.defaultIndicator.setImageResource(R.drawable.ic_mypayment_star_chosen_96px);
        } else {
            holder.defaultIndicator.setImageResource(R.drawable.ic_mypayment_star_empty_96px);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CreditCard item = payments.get(position);
        PaymentMethodViewHolder tag;

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.payment_method_list_item, parent, false);
            tag = new PaymentMethodViewHolder();
            tag.expDate = convertView.findViewById(R.id.credit_exp_date);
            tag.cardNumber = convertView.findViewById(R.id.credit_card_number);
            tag.brandLogo = convertView.findViewById(R.id.credit_brand_logo);
            tag.defaultIndicator = convertView.findViewById(R.id.default_card_indicator);
            tag.deleteButton = convertView.findViewById(R.id.delete_card_button);
            convertView.setTag(tag);
        } else {
            tag = (PaymentMethodViewHolder) convertView.getTag();
        }
        tag.position = position;

        // Listeners are set on each bind; the handler finds the row through the holder, not
        // through captured data.
        tag.defaultIndicator.setOnClickListener(this);
        tag.deleteButton.setOnClickListener(this);

        // Fields are cleared and the star emptied before filling, so a recycled row never shows
        // the previous card's values.
        tag.expDate.setText("");
        tag.cardNumber.setText("");
        updateDefaultStar(tag, false);

        tag.cardNumber.setText(item.creditCardLastDigits);
        final int brandLogoId = brandIconFor(item.creditCompany);
        tag.brandLogo.setImageResource(brandLogoId);
        // Paypal entries show no expiry date.
        if("Paypal".equals(item.creditCompany)) {
            tag.expDate.setText("");
        } else {
            tag.expDate.setText(item.creditCardExpDate);
        }

        updateDefaultStar(tag, item.isDefaultCard());

        // With a single card, the star is hidden but keeps its layout space.
        if(1 == getCount()) {
            tag.defaultIndicator.setVisibility(View.INVISIBLE);
        } else {
            tag.defaultIndicator.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.default_card_indicator) {
            // The star and the delete button must be direct children of the row root that carries
            // the holder tag. The holder's position, set by the last getView, picks the card.
            PaymentMethodViewHolder tag = (PaymentMethodViewHolder) ((View) view.getParent()).getTag();
            listener.onSetDefault(payments.get(tag.position));
        } else if(view.getId() == R.id.delete_card_button) {
            PaymentMethodViewHolder tag = (PaymentMethodViewHolder) ((View) view.getParent()).getTag();
            listener.onDelete(payments.get(tag.position));
        }
    }
}
