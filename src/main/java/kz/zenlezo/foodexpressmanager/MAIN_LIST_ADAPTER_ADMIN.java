/*
 * Renders order rows for an admin list from a raw list of HashMaps keyed by field name. getView
 * inflates a row once and caches its views in a ViewHolder stored as the row's tag, so recycled
 * rows skip the lookups. Each row shows the order number, customer, cancel reason and a
 * parent/firm/version line. The status field is matched against the DB constants to choose the
 * status label and background.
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

public class MAIN_LIST_ADAPTER_ADMIN extends BaseAdapter {
    private static final String TAG = "MAIN_LIST_ADAPTERlog";
    Context ctx;
    LayoutInflater lInflater;
    /**
     * Raw list shared with the caller: addAll and clear change it in place.
     */
    ArrayList datalinks;
    /**
     * Overwritten on every getView call, so it only ever points at the row being bound.
     */
    ViewHolder holder;


    /**
     * Keeps the caller's list itself, so later changes by either side show up in the other.
     */
    MAIN_LIST_ADAPTER_ADMIN(Context context, ArrayList data) {
        ctx = context;
        datalinks = data;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * A null list from the constructor is replaced here on the first addAll.
     */
    public void addAll(ArrayList<HashMap<String, String>> result) {
        if (datalinks == null) {
            datalinks = new ArrayList();
        }
        datalinks.addAll(result);
        notifyDataSetChanged();
    }

    public void clear() {
        datalinks.clear();
        notifyDataSetChanged();
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return datalinks.size();
    }

    // элемент по позиции
    @Override
    public HashMap getItem(int position) {
        // Casts the raw element, so an element that is not a HashMap throws ClassCastException
        // here.
        return (HashMap) datalinks.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift whenever items are added or cleared.
        return position;
    }

    // пункт списка
    @SuppressWarnings("ConstantConditions")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = lInflater.inflate(R.layout.main_list_item_admin, parent, false);

            holder.lv_tv_name = convertView.findViewById(R.id.lv_tv_name);
            holder.lv_title = convertView.findViewById(R.id.lv_title);
            holder.user = convertView.findViewById(R.id.user);
            holder.lv_status = convertView.findViewById(R.id.lv_status);
            holder.lv_view = convertView.findViewById(R.id.lv_view);
            holder.lv_ring = convertView.findViewById(R.id.lv_ring);
            holder.cancellreason = convertView.findViewById(R.id.cancellreason);
            holder.llParent = convertView.findViewById(R.id.llParent);
            holder.parentidorder = convertView.findViewById(R.id.parentidorder);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 0xFFFFFF has a zero alpha byte, so this is fully transparent. It clears a recycled row's
        // old background before the status switch sets a new one.
        holder.llParent.setBackgroundColor(0xFFFFFF);

        holder.lv_tv_name.setText("Заказ №" + getItem(position).get("_id"));
        holder.lv_title.setText((String) getItem(position).get("data"));

        holder.lv_view.setText((String) getItem(position).get("view"));
        holder.lv_ring.setText((String) getItem(position).get("ring"));
        // user_phone must be present, since toString on a missing value throws. An empty phone
        // shows the name alone, otherwise "name | phone".
        if (getItem(position).get("user_phone").toString().compareTo("") == 0) {
            holder.user.setText((String) getItem(position).get("user_name"));
        } else holder.user.setText(getItem(position).get("user_name") + " | " + getItem(position).get("user_phone"));
        holder.cancellreason.setText((String) getItem(position).get("cancellReason"));
        // String concatenation prints a missing value as "null", for example "12 / null / 3".
        holder.parentidorder.setText(getItem(position).get("parent_id")
                + " / " + getItem(position).get("firm_name")
                + " / " + getItem(position).get("versionCode"));


        // A null status throws NullPointerException. A status matching no case leaves the label
        // from the row's earlier use. DELIVERED sets no background, so those rows stay
        // transparent.
        switch ((String) getItem(position).get("status")) {
            case DB.ORDER_STATUS_NEW:
                holder.llParent.setBackground(ctx.getResources().getDrawable(R.drawable.acommon_selektor_red));
                holder.lv_status.setText("НОВЫЙ ЗАКАЗ");
                break;
            case DB.ORDER_STATUS_PROCESSING:
                holder.llParent.setBackground(ctx.getResources().getDrawable(R.drawable.acommon_selektor_green));
                holder.lv_status.setText("ГОТОВИТСЯ К ОТПРАВКЕ");
                break;
            case DB.ORDER_STATUS_DELIVERED:
                holder.lv_status.setText("ДОСТАВЛЕН");
                break;
            case DB.ORDER_STATUS_CANCEL:
                holder.llParent.setBackground(ctx.getResources().getDrawable(R.drawable.acommon_selektor_grey));
                holder.lv_status.setText("ОТМЕНЕН");
                break;
            case DB.ORDER_STATUS_TEST:
                holder.llParent.setBackground(ctx.getResources().getDrawable(R.drawable.acommon_selektor_test));
                holder.lv_status.setText("ТЕСТ");
                break;
        }

        return convertView;
    }

    private class ViewHolder {
        TextView
                lv_tv_name,
                lv_title,
                user,
                tv_time,
                cancellreason,
                lv_status,
                lv_view,
                lv_ring,
                parentidorder;
        LinearLayout comon_ll, llParent;
        ImageView img;

    }
}
