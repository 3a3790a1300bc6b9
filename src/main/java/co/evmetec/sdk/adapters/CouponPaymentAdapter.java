/*
 * Lists coupons as checkable rows and tracks which rows are checked. When included is true, one
 * extra row for paying by credit card follows the coupons. getCount adds that row and getItem
 * returns null for it, and getView uses the null to show the credit-card label instead of a coupon
 * name and amount. The checked set changes only through selectItem, which clears earlier picks,
 * checks the chosen row, can also check the credit-card row, and then rebinds every row.
 */
package co.evmetec.sdk.adapters;

import android.support.annotation.NonNull;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import co.evmetec.sdk.R;
import co.evmetec.sdk.network.v1.models.Coupon;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class CouponPaymentAdapter extends BaseAdapter {
    /**
     * Holds the title and check box found once per inflated row, so recycled rows skip
     * findViewById.
     */
    public static class PaymentMethodViewHolder {
        public TextView title;
        public CheckBox checkBox;

        public PaymentMethodViewHolder(View itemView) {
            title = itemView.findViewById(R.id.title);
            checkBox = itemView.findViewById(R.id.ticket_check_box);
        }
    }

    private ArrayList<Coupon> paymentMethods;
    private boolean included;
    /**
     * Maps a row position to its checked state; a position never put reads as false.
     */
    private SparseBooleanArray selection;
    /**
     * Compared directly with Coupon.value in selectItem, so it uses the same units.
     */
    private int minAmount;

    public CouponPaymentAdapter(@NonNull ArrayList<Coupon> paymentMethods, int minAmount, boolean included) {
        this.paymentMethods = paymentMethods;
        this.included = included;
        this.selection = new SparseBooleanArray();
        this.minAmount = minAmount;
    }

    private String formatAmount(Coupon pm) {
        if (pm == null)
            return null;

        // The value is divided by 100 before formatting, so 1250 becomes 12.5, shown in the
        // currency format of the iw/il locale.
        return NumberFormat.getCurrencyInstance(new Locale("iw", "il")).format(pm.value / 100.f);
    }

    public void selectItem(int position) {
        // Existing keys are set to false rather than removed, which leaves at most the new pick
        // checked among earlier positions.
        for (int i = 0; i < selection.size(); i++)
            selection.put(selection.keyAt(i), false);

        selection.put(position, true);

        // Example: with two coupons and included set, getCount is 3. Picking row 0 with value 500
        // and minAmount 1000 checks rows 0 and 2. Picking row 2 fails the size test, so only row 2
        // is checked.
        if(position < paymentMethods.size() && included && paymentMethods.get(position).value < minAmount) {
            selection.put(this.getCount() - 1, true);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return included ? paymentMethods.size() + 1 : paymentMethods.size();
    }

    @Override
    public Object getItem(int position) {
        // Any position at or past the coupon count, meaning the extra credit-card row, yields
        // null.
        if(position + 1 > paymentMethods.size())
            return null;
        return paymentMethods.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PaymentMethodViewHolder holder;
        if(convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View v = layoutInflater.inflate(R.layout.rk_row_chose_payment_method, parent, false);

            holder = new PaymentMethodViewHolder(v);
            v.setTag(holder);

            convertView = v;
        }
        else
            holder = (PaymentMethodViewHolder)convertView.getTag();

        Coupon pm = (Coupon)getItem(position);
        if(pm != null)
            holder.title.setText(pm.instituteName + " " + formatAmount(pm));
        else
            holder.title.setText(R.string.rk_pay_with_credit_card);

        // Checked state is set on every bind because a recycled row still carries the check of the
        // row it showed before.
        if(selection.get(position))
            holder.checkBox.setChecked(true);
        else
            holder.checkBox.setChecked(false);

        return convertView;
    }
}
