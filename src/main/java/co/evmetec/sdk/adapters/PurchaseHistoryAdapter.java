/*
 * Shows purchase history rows built from SyncState entries: time and date, source, label, a number
 * line, price and payment method, plus an optional print control. When showActions is true, the
 * print view gets this adapter as its click listener and carries the bound item in its tag, and
 * onClick passes that item to the OnPurchaseClickListener. When showActions is false, the print
 * view is hidden. setPurchases replaces the list and rebinds all rows.
 */
package co.evmetec.sdk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.evmetec.sdk.CurrencyFormatter;
import co.evmetec.sdk.R;
import co.evmetec.sdk.database.entities.SyncState;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

public class PurchaseHistoryAdapter extends BaseAdapter implements View.OnClickListener {
    public interface OnPurchaseClickListener {
        void onPurchaseClick(SyncState item);
    }

    static class PurchaseHistoryViewHolder {
        TextView dateTime;
        TextView contractName;
        TextView contractType;
        TextView ravkavNumber;
        TextView price;
        TextView paymentMethod;
        View printAction;

        PurchaseHistoryViewHolder(View itemView) {
            dateTime = itemView.findViewById(R.id.date_time);
            contractName = itemView.findViewById(R.id.contract_name);
            contractType = itemView.findViewById(R.id.contract_type);
            ravkavNumber = itemView.findViewById(R.id.ravkav_number);
            price = itemView.findViewById(R.id.price);
            paymentMethod = itemView.findViewById(R.id.payment_method);
            printAction = itemView.findViewById(R.id.action_print);
        }
    }

    private List<SyncState> purchases;
    private OnPurchaseClickListener listener;
    /**
     * Fixed per adapter through the constructor, so every row either shows the print control or
     * hides it.
     */
    private boolean showActions = true;

    public PurchaseHistoryAdapter() {
    }

    public PurchaseHistoryAdapter(boolean showActions) {
        this.showActions = showActions;
    }

    public void setListener(OnPurchaseClickListener listener) {
        this.listener = listener;
    }

    public void setPurchases(List<SyncState> purchases) {
        this.purchases = purchases;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if(purchases == null)
            return 0;
        return purchases.size();
    }

    @Override
    public Object getItem(int position) {
        return purchases.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the item's value field as the row id.
        return purchases.get(position).value;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PurchaseHistoryViewHolder holder;
        if(convertView == null) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_purchase_history, parent, false);
            holder = new PurchaseHistoryViewHolder(v);
            // The listener is attached only when actions are shown; hidden print views never get
            // one.
            if(showActions)
                holder.printAction.setOnClickListener(this);
            v.setTag(holder);

            convertView = v;
        }
        else
            holder = (PurchaseHistoryViewHolder)convertView.getTag();

        SyncState item = (SyncState) getItem(position);
        // GONE also removes the view's space. Because showActions never changes, a recycled row
        // never has to be made visible again.
        if(showActions)
            holder.printAction.setTag(item);
        else
            holder.printAction.setVisibility(View.GONE);

        // Time comes first, then date, each in the locale's short style. Locale.ENGLISH only fixes
        // how the "%s | %s" template is applied, not how the parts are formatted.
        if(item.validUntil != null) {
            String dateText = item.validUntil.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT));
            String timeText = item.validUntil.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT));
            holder.dateTime.setText(String.format(Locale.ENGLISH, "%s | %s", timeText, dateText));
        }
        else
            holder.dateTime.setText(null);

        holder.contractName.setText(item.source);
        holder.contractType.setText(item.label);

        Context context = parent.getContext();

        // item.version is passed as the argument of the format resource.
        holder.ravkavNumber.setText(context.getString(R.string.purchase_history_ravkav_number_format, item.version));

        // item.ratio goes through BigDecimal and is formatted with the ILS currency code.
        holder.price.setText(CurrencyFormatter.formatCurrency(new BigDecimal(item.ratio), "ILS"));

        // A switch on a null String throws NullPointerException, so a null tag skips the switch.
        if(item.tag != null) {
            switch (item.tag) {
                // Each known tag sets its label and returns at once; POS_CREDIT and REGULAR_CREDIT
                // share the credit label.
                case "COUPON":
                    holder.paymentMethod.setText(R.string.rk_purchase_history_purchase_type_coupon_only);
                    return convertView;
                case "CASH":
                    holder.paymentMethod.setText(R.string.rk_purchase_history_purchase_type_cash);
                    return convertView;
                case "POS_CREDIT":
                case "REGULAR_CREDIT":
                    holder.paymentMethod.setText(R.string.rk_purchase_history_purchase_type_credit);
                    return convertView;
                case "PAYBOX":
                    holder.paymentMethod.setText(R.string.rk_purchase_history_purchase_type_paybox);
                    return convertView;
            }
        }

        // Reached only for a null or unknown tag. Clearing the text keeps a recycled row from
        // showing the previous purchase's method.
        holder.paymentMethod.setText(null);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped without a listener or when the tag is not a SyncState.
        if (listener != null) {
            Object tag = v.getTag();
            if(tag instanceof SyncState) {
                SyncState item = (SyncState) tag;
                listener.onPurchaseClick(item);
            }
        }
    }
}
