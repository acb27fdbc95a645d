/*
 * Shows one button per string in the list passed to the constructor, and a tap sends that button's
 * text back to the owning BuyCreditActivity through onButtonClick. RecyclerView's
 * onCreateViewHolder and onBindViewHolder only delegate to createButtonViewHolder and bindButton.
 * The list is stored without copying, so its size at each getItemCount call sets the number of
 * buttons.
 */
package com.zalrebex.zangi.adapter;

import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalrebex.zangi.BuyCreditActivity;
import com.pcglobalco.bingotelapp.R;

import java.util.List;

public class BuyCreditAdapter2 extends RecyclerView.Adapter {
    private List<String> buttonTexts;
    private final LayoutInflater inflater;
    private BuyCreditActivity activity;

    /**
     * The raw List is assigned to a List<String> without a check. bindButton reads every element
     * as a String, so the list must hold only strings.
     */
    public BuyCreditAdapter2(BuyCreditActivity activity, List buttonTexts) {
        this.activity = activity;
        this.buttonTexts = buttonTexts;
        this.inflater = LayoutInflater.from(activity);
    }

    public BuyCreditViewHolder createButtonViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.buy_credit_adapter_item, parent, false);
        BuyCreditViewHolder vh = new BuyCreditViewHolder(v);
        return vh;
    }

    public void bindButton(BuyCreditViewHolder holder, int position) {
        final String text = buttonTexts.get(position);
        holder.button.setText(text);
        // A new listener is attached on every bind, so a recycled holder's button reports the text
        // of the position it was last bound to.
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity is null only if null was passed to the constructor, and in that
                // case taps do nothing.
                if (activity != null) {
                    activity.onButtonClick(text);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return buttonTexts.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BuyCreditViewHolder button_holder = (BuyCreditViewHolder) holder;
        bindButton(button_holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return (RecyclerView.ViewHolder) createButtonViewHolder(parent, viewType);
    }

    public class BuyCreditViewHolder extends RecyclerView.ViewHolder {
        public Button button;

        public BuyCreditViewHolder(View itemView) {
            super(itemView);

            button = (Button) itemView.findViewById(R.id.buy_credit_button);
        }
    }
}
