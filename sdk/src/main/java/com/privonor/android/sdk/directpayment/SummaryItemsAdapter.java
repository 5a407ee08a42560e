/*
 * Binds purchase items to the rows of a checkout summary list, showing image, title, description,
 * bonus badge and price. Missing values are hidden rather than shown empty, with the empty string
 * and "NaN" treated as missing. An item image marked "vcImage" is replaced by the virtual currency
 * image passed to the constructor.
 */
package com.privonor.android.sdk.directpayment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privonor.android.sdk.R;
import com.privonor.android.sdk.data.model.directpayment.IPurchaseItem;
import com.privonor.android.sdk.util.ImageLoader;

import java.util.List;

class SummaryItemsAdapter
        extends BaseAdapter {
    private Context mContext;
    private List<IPurchaseItem> mElements;
    private String virtualCurrencyImage;

    /**
     * Values that count as absent; isValid compares them with equals, so null passes as valid.
     */
    private static final String[] invalidText = { "", "NaN" };

    SummaryItemsAdapter(Context ctx, List<IPurchaseItem> elements, String virtualCurrencyImage) {
        mContext = ctx;
        mElements = elements;
        this.virtualCurrencyImage = virtualCurrencyImage;
    }

    @Override
    public int getCount() {
        return mElements.size();
    }

    @Override
    public IPurchaseItem getItem(int position) {
        return mElements.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are inflated and their child views looked up only once; recycled rows carry their
        // ViewHolder in the tag.
        if (convertView == null) {

            holder = new ViewHolder();

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.privonor_checkout_summary_item, null);

            holder.imageView = convertView.findViewById(R.id.privonor_iv);
            holder.tvTitle = convertView.findViewById(R.id.privonor_tv_title);
            holder.tvDescription = convertView.findViewById(R.id.privonor_tv_description);
            holder.tvPrice = convertView.findViewById(R.id.privonor_tv_price);
            holder.tvBonus = convertView.findViewById(R.id.privonor_tv_bonus);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        IPurchaseItem item = getItem(position);

        // Clears the picture first so that a reused row does not keep the previous item's image,
        // whether a new image is loaded or the image area is hidden.
        holder.imageView.setImageBitmap(null);
        String imgUrl;
        // "vcImage" is a marker rather than a URL, and it is swapped for the virtualCurrencyImage
        // given to the constructor.
        if (!"vcImage".equals(item.getImgUrl())) {
            imgUrl = item.getImgUrl();
        } else {
            imgUrl = virtualCurrencyImage;
        }
        // The image's parent is hidden rather than the image alone, so the whole image area
        // collapses.
        if (isValid(imgUrl)) {
            ((View)holder.imageView.getParent()).setVisibility(View.VISIBLE);
            ImageLoader.getInstance().loadImage(holder.imageView, imgUrl);
        } else {
            ((View)holder.imageView.getParent()).setVisibility(View.GONE);
        }

        if (isValid(item.getTitle())) {
            holder.tvTitle.setText(item.getTitle());
            holder.tvTitle.setVisibility(View.VISIBLE);
        } else {
            holder.tvTitle.setVisibility(View.GONE);
        }

        if (isValid(item.getDescription())) {
            holder.tvDescription.setText(item.getDescription());
            holder.tvDescription.setVisibility(View.VISIBLE);
        } else {
            holder.tvDescription.setVisibility(View.GONE);
        }

        if (item.isBonus()) {
            holder.tvBonus.setVisibility(View.VISIBLE);
        } else {
            holder.tvBonus.setVisibility(View.GONE);
        }
        // The price is set on every row without any validity check, unlike the other fields.
        holder.tvPrice.setText(item.getPrice());

        return convertView;
    }

    /**
     * Returns false only for an exact match with an entry in invalidText; e.g. "NaN" gives false,
     * while "nan" and null give true.
     */
    private boolean isValid(String s) {
        for (String e : invalidText) {
            if (e.equals(s)){
                return false;
            }
        }
        return true;
    }

    static class ViewHolder {
        ImageView imageView;
        TextView tvTitle;
        TextView tvDescription;
        TextView tvPrice;
        TextView tvBonus;
    }
}
