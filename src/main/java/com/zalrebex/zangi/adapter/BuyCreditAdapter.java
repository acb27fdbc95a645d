/*
 * Lists BillingProduct entries as buttons labelled with each product's title. Tapping a button
 * passes that product to the owning BuyCreditActivity's onButtonClick. Rows are inflated from the
 * parent's context and cached in a BuyCreditViewHolder.
 */
package com.zalrebex.zangi.adapter;

import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalrebex.zangi.BuyCreditActivity;
import com.zalrebex.zangi.billing.utils.BillingProduct;
import com.pcglobalco.bingotelapp.R;

import java.util.List;

public class BuyCreditAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final LayoutInflater inflater;
    private BuyCreditActivity activity;
    private List<BillingProduct> items;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BuyCreditViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * The list is a raw List stored as List<BillingProduct>, so each element must be a
     * BillingProduct or the cast in bindHolder fails at runtime.
     */
    public BuyCreditAdapter(BuyCreditActivity activity, List items) {
        this.activity = activity;
        this.items = items;
        inflater = LayoutInflater.from(this.activity);
    }

    public BuyCreditViewHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.buy_credit_adapter_item, parent, false);
        return new BuyCreditViewHolder(itemView);
    }


    public void bindHolder(BuyCreditViewHolder holder, int position) {
        final BillingProduct product = items.get(position);
        holder.button.setText(product.getTitle());
        // The listener is replaced on every bind, so a recycled button reports the product now at
        // this position and not the one it showed before.
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null activity makes the tap do nothing.
                if(activity != null) {
                    activity.onButtonClick(product);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class BuyCreditViewHolder extends RecyclerView.ViewHolder {
        public Button button;

        public BuyCreditViewHolder(View v) {
            super(v);
            button = v.findViewById(R.id.buy_credit_button);
        }
    }
}
