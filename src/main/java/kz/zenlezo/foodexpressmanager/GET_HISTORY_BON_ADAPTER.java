/*
 * Supplies rows of bonus history to a list view, where each row is a HashMap whose keys are DB
 * constants. The adapter uses the list passed to the constructor directly, and addAll appends more
 * rows and triggers a redraw. getView fills one recycled row layout per position, finding its
 * child views once and keeping them in a ViewHolder stored as the view's tag.
 */
package kz.zenlezo.foodexpressmanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class GET_HISTORY_BON_ADAPTER extends BaseAdapter {

    private static final String TAG = "MAIN_LIST_ADAPTERlog";
    Context ctx;
    LayoutInflater lInflater;
    /**
     * Holds the same list object the caller passed in, so changes the caller makes to it show up
     * here after notifyDataSetChanged.
     */
    ArrayList datalinks;
    /**
     * Overwritten by every getView call, so it is only meaningful during the current call.
     */
    ViewHolder holder;
    String str;

    GET_HISTORY_BON_ADAPTER(Context context, ArrayList data) {
        ctx = context;
        datalinks = data;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Creates the list if needed, appends the new rows and notifies the view, which then calls
     * getCount and getView again.
     */
    public void addAll(ArrayList<HashMap<String, String>> result) {
        if (datalinks == null) datalinks = new ArrayList<>();
        datalinks.addAll(result);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return datalinks.size();
    }

    @Override
    public HashMap getItem(int position) {
        return (HashMap) datalinks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A new row view is inflated and looked up once; a recycled view reuses the holder saved
        // in its tag.
        if (view == null) {
            holder = new ViewHolder();
            // Passing parent with false gives the row the parent's layout params without attaching
            // it, which the list view does itself.
            view = lInflater.inflate(R.layout.get_hist_bon_list_item, parent, false);

            holder.lv_tv_name = view.findViewById(R.id.lv_tv_name);
            holder.lv_title = view.findViewById(R.id.lv_title);
            holder.tvBonusSpend = view.findViewById(R.id.tvBonusSpend);
            holder.tvBonusPlus = view.findViewById(R.id.tvBonusPlus);
            holder.llParent = view.findViewById(R.id.llParent);
            holder.parentidorder = view.findViewById(R.id.parentidorder);
            view.setTag(holder);
        } else
            holder = (ViewHolder) view.getTag();



        // Each text is built by string concatenation, so a missing key shows "null".
        holder.lv_tv_name.setText("Заказ №" + getItem(position).get(DB.ORDER_ID));
        holder.lv_title.setText((String) getItem(position).get(DB.AKMART_CART_ORDER_DATA));
        // Example: DEBITCREDIT "5", BBBEFORE "10" and BBAFTER "15" display as "5 BB", then "10 /
        // 15" on the next line.
        holder.tvBonusPlus.setText(getItem(position).get(DB.DEBITCREDIT) + " BB\n" + getItem(position).get(DB.BBBEFORE) + " / " + getItem(position).get(DB.BBAFTER));
        holder.parentidorder.setText(getItem(position).get(DB.AKMART_CART_ORDER_PARENT_ID) + " / " + getItem(position).get(DB.AKMART_CART_ORDER_FIRM_NAME));
        return view;
    }

    private class ViewHolder {
        LinearLayout llParent;
        TextView lv_tv_name;
        TextView lv_title;
        TextView tvBonusSpend;
        TextView tvBonusPlus;
        ImageView img;
        LinearLayout comon_ll;
        TextView parentidorder;
    }

}
