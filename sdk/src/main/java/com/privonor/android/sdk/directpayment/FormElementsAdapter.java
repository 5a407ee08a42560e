/*
 * Shows a generic payment form as a RecyclerView list and collects what the user types.
 * replaceData seeds mInputs with each element's starting value and redraws the list. Each bound
 * row shows its title and the stored value. The row's TextWatcher writes edits back into mInputs
 * under the name the row is bound to, so typed text outlives recycling. getInputs hands out those
 * values for submission.
 */
package com.privonor.android.sdk.directpayment;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.privonor.android.sdk.R;
import com.privonor.android.sdk.data.model.directpayment.XFormElement;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One row per element of a generic payment form: its title and an input that starts with its
 * value.
 */
class FormElementsAdapter extends RecyclerView.Adapter<FormElementsAdapter.VHElement>
        implements IFormController {

    private LayoutInflater mInflater;

    private List<XFormElement> mElements;

    /**
     * The entered values by element name, kept while rows are recycled.
     */
    private Map<String, Object> mInputs = new LinkedHashMap<>();

    FormElementsAdapter(Context context, List<XFormElement> elements) {
        mInflater = LayoutInflater.from(context);
        replaceData(elements);
    }

    /**
     * Discards all typed text: each name restarts at its element's value, or "" when that is null.
     * Two elements with one name share one entry, where the later value wins and both rows edit
     * it.
     */
    void replaceData(List<XFormElement> elements) {
        mElements = elements;
        mInputs.clear();
        for (XFormElement element : elements) {
            mInputs.put(element.getName(), element.getValue() != null ? element.getValue() : "");
        }
        notifyDataSetChanged();
    }

    @Override
    public Map<String, Object> getInputs() {
        // The copy keeps callers from changing the adapter's values, but the HashMap loses the
        // form order.
        return new HashMap<>(mInputs);
    }

    @Override
    public VHElement onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VHElement(mInflater.inflate(R.layout.privonor_item_form_element, parent, false));
    }

    @Override
    public void onBindViewHolder(VHElement holder, int position) {
        XFormElement element = mElements.get(position);
        // The name is set after the text, so binding doesn't write into the previous element.
        holder.name = null;
        holder.tvTitle.setText(element.getTitle());
        // Reads the stored value rather than the element's, so a row scrolled back into view shows
        // what was typed.
        holder.etValue.setText((String) mInputs.get(element.getName()));
        holder.name = element.getName();
    }

    @Override
    public int getItemCount() {
        return mElements.size();
    }

    /**
     * Holds one row's views and the element name it currently edits; name is null between the two
     * bind steps.
     */
    class VHElement extends RecyclerView.ViewHolder {

        private TextView tvTitle;
        private EditText etValue;
        private String name;

        VHElement(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            etValue = itemView.findViewById(R.id.etValue);
            // The watcher is added once per holder, survives rebinding and writes to whatever name
            // the last bind set.
            etValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (name != null) {
                        mInputs.put(name, s.toString());
                    }
                }
            });
        }
    }
}
