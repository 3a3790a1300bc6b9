/*
 * Shows coupons in a RecyclerView, one row per coupon with its balance and institute. A colored
 * agency badge is added when the coupon's operator can be resolved. The coupon list is fixed at
 * construction, while agencies arrive later through setAgencies, which rebinds every row so badges
 * appear once agencies are known. Row taps go through the adapter's onClick to an optional
 * CouponListener.
 */
package co.evmetec.sdk.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.evmetec.sdk.R;
import co.evmetec.sdk.network.v1.Agency;
import co.evmetec.sdk.network.v1.Contract;
import co.evmetec.sdk.network.v1.models.Coupon;
import co.evmetec.sdk.ui.hoponui.RoundedTextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class CouponAdapter extends RecyclerView.Adapter<CouponAdapter.CouponViewHolder> implements View.OnClickListener {

    CouponListener listener;
    ArrayList<Agency> agencies;
    private ArrayList<Coupon> coupons;

    public CouponAdapter(@NonNull ArrayList<Coupon> coupons) {
        this.coupons = coupons;
    }

    public void setListener(CouponListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull CouponViewHolder holder, int position) {
        holder.itemView.setTag(null);

        final Coupon coupon = coupons.get(position);

        holder.valueOrContract.setText(R.string.rk_coupon_label_balance);
        // The value is stored in hundredths and formatted as currency for the Hebrew/Israel
        // locale; a value of 1250 is formatted as 12.50.
        final NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(new Locale("iw", "il"));
        holder.value.setText(currencyFormat.format(coupon.value / 100f));

        holder.institute.setText(coupon.instituteName);

        Agency agencyById = null;
        // operatorId is a string. If it is not a number, the failure is logged and the badge stays
        // hidden, as it does when no agency matches.
        try{
            agencyById = Agency.findById(agencies, Integer.valueOf(coupon.operatorId));
        } catch (NumberFormatException e) {
            Log.d("CouponsAdapter", "Integer.valueOf(coupon.operatorId)", e);
        }
        if (agencyById == null) {
            holder.agency.setVisibility(View.GONE);
        } else {
            holder.agency.setVisibility(View.VISIBLE);
            holder.agency.setText(agencyById.agencyName);
            holder.agency.setRoundedBackgroundColor(agencyById.getColor());
        }
    }

    public void setAgencies(ArrayList<Agency> agencies) {
        this.agencies = agencies;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null coupon list yields zero rows.
        int count = 0;
        if (coupons != null) {
            count += coupons.size();
        }
        return count;
    }

    @Override
    public void onClick(View view) {
        // A view tagged with a CouponTag reports that coupon and its offer; any other tag, null
        // included, is reported as a close click. Nothing is reported while no listener is set.
        Object tag = view.getTag();
        if (tag instanceof CouponTag ) {
            CouponTag couponTag = (CouponTag) tag;
            if (listener != null) {
                listener.onCouponClicked(couponTag.coupon, couponTag.offer);
            }
        } else {
            if (listener != null) {
                listener.onCloseClicked();
            }
        }
    }

    @Override
    @NonNull
    public CouponViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_coupon, parent, false);
        // Every row view routes its taps through this adapter's onClick.
        view.setOnClickListener(this);
        return new CouponViewHolder(view);
    }

    public interface CouponListener {
        void onCouponClicked(Coupon coupon, Contract offer);

        void onCloseClicked();
    }

    /**
     * Pairs a coupon with an offer contract for onCouponClicked.
     */
    static class CouponTag {
        Coupon coupon;
        Contract offer;
    }

    public static class CouponViewHolder extends RecyclerView.ViewHolder {
        View itemView;

        TextView valueOrContract;
        TextView institute;
        TextView value;
        RoundedTextView agency;

        public CouponViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            valueOrContract = (TextView) itemView.findViewById(R.id.couponValueOrContract);
            institute = (TextView) itemView.findViewById(R.id.couponInstitute);
            value = (TextView) itemView.findViewById(R.id.couponValue);
            agency = (RoundedTextView) itemView.findViewById(R.id.agency);
        }
    }
}
