/*
 * Backs an order list view. The constructor optionally caches the raw order array in preferences,
 * then parses each element into an OrderItem. getView fills one row layout per item from those
 * fields.
 */
package app.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lorsadex.app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderListAdapter extends ArrayAdapter<OrderItem> {
    public OrderListAdapter(Context context, JSONArray ordersData, boolean isUpdated) throws JSONException {
        // Resource id 0 is never used for inflation because getView inflates its own row layout.
        super(context, 0);

        List<OrderItem> ordersList = new ArrayList<OrderItem>();

        // Runs before parsing, so an array that fails to parse below is still stored under
        // "order_data" in the "user_data" preferences. apply writes asynchronously.
        if (isUpdated){
            SharedPreferences.Editor orderPreferenceEditor = context.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit();
            orderPreferenceEditor.putString("order_data", ordersData.toString());
            orderPreferenceEditor.apply();
        }

        // Items are added in array order, so row positions match array indices. A malformed
        // element throws JSONException out of the constructor, and no adapter is returned.
        for (int i = 0; i < ordersData.length(); i++) {

            JSONObject orderObject = ordersData.getJSONObject(i);
            OrderItem order = new OrderItem(context, orderObject);
            this.add(order);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final OrderItem item = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // Inflating with attachToRoot false lets the list attach the row itself. A recycled
            // convertView skips inflation, and every field in it is overwritten below.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_my_orders, parent, false);
        }
        // Lookup view for data population
        TextView tvTitle = (TextView) convertView.findViewById(R.id.order_id);
        // All six lookups run on each call. Each id must exist in listview_my_orders, or the
        // matching setText throws NullPointerException.
        TextView tvDescription = (TextView) convertView.findViewById(R.id.date);
        TextView tvStatus = (TextView) convertView.findViewById(R.id.status);
        TextView tvProduct = (TextView) convertView.findViewById(R.id.tvProduct);
        TextView tvPaymentMethod = (TextView) convertView.findViewById(R.id.tvPaymentMethod);
        TextView total = (TextView) convertView.findViewById(R.id.total);

        // Populate the data into the template view using the data object
        tvTitle.setText(item.orderId);
        // The order id fills the title view and the date fills the description view.
        tvDescription.setText(item.date);
        tvProduct.setText(item.product);
        tvPaymentMethod.setText(item.paymentMethod);
        tvStatus.setText(item.status);
        total.setText(item.total);

        // Return the completed view to render on screen
        return convertView;
    }
}
