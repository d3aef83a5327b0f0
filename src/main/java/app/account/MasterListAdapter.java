/*
 * Binds a list of Master objects to rows of the listview_my_masters layout. Each row shows name,
 * date, format, size and action text, and the row's status decides which of the format label,
 * loading indicator, format background, error icon and play icon are visible. Row views are
 * recycled through convertView.
 */
package app.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import lorsadex.app.R;

public class MasterListAdapter extends ArrayAdapter<Master> {

    /**
     * The same list given to the superclass; getCount reads its size directly, so the row count
     * follows this list.
     */
    public ArrayList<Master> items;

    public MasterListAdapter(Context context, ArrayList<Master> users) {
        super(context, 0, users);
        items = users;

    }

    @Override
    public int getCount() {

        return items.size();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // getItem reads the list shared with the superclass, so position indexes the same entries
        // counted by getCount.
        Master master = getItem(position);

        View rowView = convertView;

        // A recycled row keeps the visibilities it had for its previous item, which is why each
        // status case below sets all five views explicitly.
        if (rowView == null) {

            rowView = LayoutInflater.from(getContext()).inflate(R.layout.listview_my_masters, parent, false);
        }


        TextView tvName = rowView.findViewById(R.id.name);
        TextView tvDate = rowView.findViewById(R.id.date);
        TextView tvFormat = rowView.findViewById(R.id.format);
        TextView tvSize = rowView.findViewById(R.id.size);
        TextView tvAction = rowView.findViewById(R.id.action);

        tvName.setText(master.name);
        tvDate.setText(master.date);
        tvFormat.setText(master.format);
        tvSize.setText(master.sizeText);
        tvAction.setText(master.actionText);

        // Statuses without a case, such as "mastered", fall to default and leave the visibilities
        // from the row's previous item or from the layout.
        switch (master.status) {
            case "private":
            case "publish":
                rowView.findViewById(R.id.format).setVisibility(View.VISIBLE);
                rowView.findViewById(R.id.loading).setVisibility(View.GONE);
                rowView.findViewById(R.id.ivFormatBackground).setVisibility(View.VISIBLE);
                rowView.findViewById(R.id.errorImage).setVisibility(View.GONE);
                rowView.findViewById(R.id.playImage).setVisibility(View.GONE);
                break;
            case "error":
                rowView.findViewById(R.id.format).setVisibility(View.GONE);
                // INVISIBLE, unlike GONE, keeps the background's space in the layout, so the error
                // icon stays in the same spot.
                rowView.findViewById(R.id.ivFormatBackground).setVisibility(View.INVISIBLE);
                rowView.findViewById(R.id.errorImage).setVisibility(View.VISIBLE);
                rowView.findViewById(R.id.loading).setVisibility(View.GONE);
                rowView.findViewById(R.id.playImage).setVisibility(View.GONE);
                break;
            case "pending":
                rowView.findViewById(R.id.ivFormatBackground).setVisibility(View.VISIBLE);
                rowView.findViewById(R.id.format).setVisibility(View.GONE);
                rowView.findViewById(R.id.errorImage).setVisibility(View.GONE);
                rowView.findViewById(R.id.loading).setVisibility(View.GONE);
                // A pending entry shows the play icon instead of the format label, matching its
                // preview action text.
                rowView.findViewById(R.id.playImage).setVisibility(View.VISIBLE);
                break;
            case "mastering":
                rowView.findViewById(R.id.format).setVisibility(View.GONE);
                rowView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
                rowView.findViewById(R.id.ivFormatBackground).setVisibility(View.VISIBLE);
                rowView.findViewById(R.id.errorImage).setVisibility(View.GONE);
                rowView.findViewById(R.id.playImage).setVisibility(View.GONE);
                break;
            default:
                break;
        }

        return rowView;
    }
}
