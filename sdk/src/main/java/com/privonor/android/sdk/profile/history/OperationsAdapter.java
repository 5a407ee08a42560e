/*
 * Binds a list of operations to rows of six text fields, using the translation map and currency
 * name supplied by the fragment to format the description and balance. The fragment's view methods
 * swap or extend the list and map stored here, and each change triggers a full refresh.
 */
package com.privonor.android.sdk.profile.history;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privonor.android.sdk.R;
import com.privonor.android.sdk.data.model.XOperation;

import java.util.List;
import java.util.Map;

class OperationsAdapter extends RecyclerView.Adapter<OperationsAdapter.VHOperation> {

    private LayoutInflater mInflater;

    private List<XOperation> mOperations;

    /**
     * Empty until showUtils supplies the project currency, so rows bound before then are formatted
     * with an empty name.
     */
    private String mVirtualCurrencyName = "";

    private Map<String, String> mTranslations;


    OperationsAdapter(Context context, List<XOperation> operations, Map<String, String> translations) {
        mOperations = operations;
        mTranslations = translations;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public VHOperation onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.privonor_item_operation, parent, false);
        return new VHOperation(view);
    }

    @Override
    public void onBindViewHolder(VHOperation holder, int position) {
        XOperation operation = getItem(position);

        holder.tvTransactionId.setText(operation.getTransactionId());
        holder.tvDate.setText(operation.getDate());
        holder.tvDescription.setText(operation.getDescription(mTranslations));
        holder.tvPurchase.setText(operation.getItems());
        holder.tvBalance.setText(operation.getBalance(mVirtualCurrencyName));
        holder.tvPrice.setText(operation.getPrice());
    }

    @Override
    public int getItemCount() {
        return mOperations.size();
    }

    private XOperation getItem(int position) {
        return mOperations.get(position);
    }

    /**
     * No refresh happens here, so rows pick up the new name on their next bind; in showUtils,
     * replaceTranslations forces that bind right afterwards.
     */
    void setVirtualCurrencyName(String virtualCurrencyName) {
        mVirtualCurrencyName = virtualCurrencyName;
    }

    void replaceTranslations(Map<String, String> translations) {
        mTranslations = translations;
        notifyDataSetChanged();
    }

    void replaceData(List<XOperation> newOperations) {
        mOperations = newOperations;
        notifyDataSetChanged();
    }

    /**
     * Adds to whichever list replaceData last installed, so that list must accept additions; the
     * initial list from the fragment is an ArrayList.
     */
    void appendData(List<XOperation> newOperations) {
        mOperations.addAll(newOperations);
        notifyDataSetChanged();
    }

    /**
     * Looks up the six text views once per inflated row, so binding does not search the view tree
     * again.
     */
    class VHOperation extends RecyclerView.ViewHolder {

        private TextView tvTransactionId;
        private TextView tvDate;
        private TextView tvDescription;
        private TextView tvPurchase;
        private TextView tvBalance;
        private TextView tvPrice;

        VHOperation(View itemView) {
            super(itemView);
            tvTransactionId = itemView.findViewById(R.id.tvTransactionId);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvPurchase = itemView.findViewById(R.id.tvPurchase);
            tvDescription = itemView.findViewById(R.id.tvDescription);
            tvBalance = itemView.findViewById(R.id.tvBalance);
            tvPrice = itemView.findViewById(R.id.tvPrice);
        }
    }
}
