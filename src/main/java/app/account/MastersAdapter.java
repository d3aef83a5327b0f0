/*
 * Swipeable list adapter for masters. loadMasters turns a JSON object of master entries into
 * Master items and can save the raw JSON in the "user_data" preferences; getView binds each Master
 * to a row whose buttons and icons depend on its status. Row buttons forward erase, download, edit
 * and share to the MastersFragment reached through listener, which must be a
 * MastersFragment.MasterActionHandler. Sharing a master that isn't published asks for agreement
 * first, unless the subscription already holds it.
 */
package app.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import app.billing.MessageDialog;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.ArraySwipeAdapter;

import java.util.ArrayList;

import lorsadex.app.R;

import org.json.JSONException;
import org.json.JSONObject;

//-------------------------------------------
//Adapter for the list of masters
//-------------------------------------------
public class MastersAdapter extends ArraySwipeAdapter<Master> {
    /**
     * Marker interface with no methods; the click handlers cast listener to
     * MastersFragment.MasterActionHandler to reach its fragment.
     */
    public interface MasterActionListener{};

    // initialize vars
    public SwipeLayout swipeLayout;
    /**
     * The constructor replaces this initial list with the one handed to the superclass, so both
     * refer to the same list object.
     */
    public ArrayList<Master> items = new ArrayList<Master>();
    /**
     * Must be set to a MastersFragment.MasterActionHandler before any row button is clicked, or
     * the cast and fragment lookup in the click handlers fail.
     */
    public MasterActionListener listener;
    public Context context;
    /**
     * Number of masters with status "mastering" found by the latest loadMasters call that got a
     * non-null object; reset to zero at the start of each such call.
     */
    public int masteringCount = 0;
    /**
     * Set true by loadMasters whenever a loaded master has status "mastering".
     */
    public boolean hasMastering = false;
    /**
     * Counts loadMasters calls that got a non-null object; a null object returns before the
     * increment.
     */
    public int requestCount = 0;

    //-------------------------------------------
    //Constructor
    //-------------------------------------------
    public MastersAdapter(Context context, ArrayList<Master> aItems) {
        // Resource id 0 is passed because getView inflates its own layout instead of relying on
        // the superclass.
        super(context, 0, aItems);
        items = aItems;
        this.context = context;
    }

    //-------------------------------------------
    //Set the Array with every masters
    //-------------------------------------------
    public ArrayList<Master> loadMasters(JSONObject mastersObject, boolean save) throws JSONException {
        // With save true the JSON is saved before parsing, so even a null object is recorded, as
        // an empty string.
        if(save) {
            SharedPreferences userSettings = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
            SharedPreferences.Editor dataEdit = userSettings.edit();
            if(mastersObject == null) {
                dataEdit.putString("master_data", "");
            } else {
                dataEdit.putString("master_data", mastersObject.toString());
            }
            dataEdit.apply();
        }

        // A null object empties the list and skips the counters, so requestCount and
        // masteringCount keep their earlier values.
        if(mastersObject == null) {
            items.clear();
            return items;
        }

        // Set initial vars
        requestCount++;
        masteringCount = 0;

        //Create the individual Master and Add it to an Array
        for(int i=0; i < mastersObject.length(); i++) {
            // Each entry's value must itself be a JSON object; any other value makes getJSONObject
            // throw, leaving in items the masters already added.
            JSONObject masterObject = mastersObject.getJSONObject(mastersObject.names().getString(i));
            Master master = new Master(context, masterObject);
            if(master.status.equals("mastering")) {
                masteringCount++;
                hasMastering = true;
            }
            // Each parsed master is appended to items, the list shared with the superclass.
            items.add(master);
        }

        return items;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same swipe layout id, whatever its position.
        return R.id.swipeLayout;
    }

    //-------------------------------------------
    //Given a position, will set the Views INFO to an individual Master
    //-------------------------------------------
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final Master master = (Master) getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        View masterView = convertView;
        // A null convertView means no row can be reused; attachToRoot is false because the list
        // itself adds the returned view to parent.
        if (convertView == null) {
            masterView = LayoutInflater.from(getContext()).inflate(R.layout.listview_my_masters_swipe, parent, false);
        }

        // Lookup view for data population
        TextView masterName =  masterView.findViewById(R.id.name);
        TextView masterDate = masterView.findViewById(R.id.date);
        TextView masterFormat = masterView.findViewById(R.id.format);
        TextView masterSize = masterView.findViewById(R.id.size);
        TextView masterAction = masterView.findViewById(R.id.action);
        ImageButton eraseButton = masterView.findViewById(R.id.erase);
        ImageButton downloadButton = masterView.findViewById(R.id.download);
        ImageButton editButton = masterView.findViewById(R.id.edit);
        ImageButton shareButton = masterView.findViewById(R.id.share);

        // Set the click events
        // Define the "on item click" event listeners
        eraseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MastersFragment.MasterActionHandler)listener).fragment.eraseMaster(null, master);
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MastersFragment.MasterActionHandler)listener).fragment.requestDownload(null, master);
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MastersFragment.MasterActionHandler)listener).fragment.openPreview(null, master);
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Share master
                MastersFragment fragment = ((MastersFragment.MasterActionHandler)listener).fragment;
                AppUtils.logDebug("Sharemaster", "called");
                // A published master is shared by link straight away, built as app_url followed by
                // its masteredFile.
                if (master.status.equals("publish")) {
                    fragment.shareLink(fragment.getResources().getString(R.string.app_url) + master.masteredFile);
                } else if (!fragment.subscription.shareAgreement) {
                    // Ask before sharing
                    Context fragmentContext = fragment.context;
                    String title = fragment.getResources().getString(R.string.share_title);
                    String message = fragment.getResources().getString(R.string.share_message);
                    String accept = fragment.getResources().getString(R.string.accept);
                    String dismiss = fragment.getResources().getString(R.string.dismiss);
                    MessageDialog dialog = new MessageDialog(fragmentContext);
                    // The generic dialog is used only when title and message are non-empty and at
                    // least one button label is; otherwise only the message is shown, as a
                    // processing dialog.
                    if (title.length() > 0 && message.length() > 0 && (accept.length() > 0 || dismiss.length() > 0)) {
                        dialog.showGenericDialog(title, message, accept, dismiss, "", true);
                    } else {
                        dialog.showProcessing(message, true);
                    }
                    dialog.listener = new MasterDialogListener(fragment, master);
                } else {
                    // Reached when the master isn't published and shareAgreement is already true,
                    // so no prompt is shown.
                    fragment.shareMaster(master);
                }
            }
        });

        // Initialize course list swipe layout
        swipeLayout = (SwipeLayout)masterView.findViewById(R.id.swipeLayout);

        // Drag From Left
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, masterView.findViewById(R.id.bottom_wrapper_left));
        // Drag From Right
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, masterView.findViewById(R.id.bottom_wrapper_right));

        // Handling different events when swiping
        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            // Every callback is empty, so swiping only moves the row; the swipeLayout field,
            // reassigned on each getView, ends up holding the row bound last.
            @Override
            public void onStartOpen(SwipeLayout layout) {
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                //you are swiping.
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvelocity, float yvelocity) {
            }

            @Override
            public void onOpen(SwipeLayout layout) {
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
            }

            @Override
            public void onClose(SwipeLayout layout) {
            }
        });
        // Poplate the data into the template view using the data object
        masterName.setText(master.name);
        masterDate.setText(master.date);
        // The format label comes from the nested masterData, not from a field of Master itself.
        masterFormat.setText(master.masterData.format);
        masterSize.setText(master.sizeText);
        masterAction.setText(master.actionText);

        // Adjust the view according to the master status
        switch(master.status) {
            // Each case sets every view that another case changes, so a recycled row shows no
            // state of its previous master. A status matching no case leaves every view as it
            // was.
            case "mastering":
                // Make loading spinner visible
                masterView.findViewById(R.id.format).setVisibility(View.GONE);
                // In this state the loading indicator and background show, while download, share
                // and edit are all hidden.
                masterView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
                masterView.findViewById(R.id.ivFormatBackground).setVisibility(View.VISIBLE);
                masterView.findViewById(R.id.errorImage).setVisibility(View.GONE);
                masterView.findViewById(R.id.playImage).setVisibility(View.GONE);
                masterView.findViewById(R.id.download).setVisibility(View.GONE);
                masterView.findViewById(R.id.share).setVisibility(View.GONE);
                masterView.findViewById(R.id.edit).setVisibility(View.GONE);
                break;
            case "pending":
                // Make play image visible
                masterView.findViewById(R.id.ivFormatBackground).setVisibility(View.VISIBLE);
                masterView.findViewById(R.id.format).setVisibility(View.GONE);
                masterView.findViewById(R.id.errorImage).setVisibility(View.GONE);
                masterView.findViewById(R.id.loading).setVisibility(View.GONE);
                masterView.findViewById(R.id.playImage).setVisibility(View.VISIBLE);
                masterView.findViewById(R.id.download).setVisibility(View.GONE);
                masterView.findViewById(R.id.share).setVisibility(View.GONE);
                masterView.findViewById(R.id.edit).setVisibility(View.VISIBLE);
                break;
            // private and publish share one branch here; they differ only in what the share button
            // does, which its click listener decides.
            case "private":
            case "publish":
                // Make download button visible
                masterView.findViewById(R.id.share).setVisibility(View.VISIBLE);
                masterView.findViewById(R.id.format).setVisibility(View.VISIBLE);
                masterView.findViewById(R.id.loading).setVisibility(View.GONE);
                masterView.findViewById(R.id.ivFormatBackground).setVisibility(View.VISIBLE);
                masterView.findViewById(R.id.errorImage).setVisibility(View.GONE);
                masterView.findViewById(R.id.playImage).setVisibility(View.GONE);
                masterView.findViewById(R.id.download).setVisibility(View.VISIBLE);
                // Show edit button only for editable masters
                if(!master.editable) {
                    // Edit depends on editable only in these two states; every other case sets it
                    // to a fixed visibility.
                    masterView.findViewById(R.id.edit).setVisibility(View.GONE);
                } else {
                    // Make edit button visible
                    masterView.findViewById(R.id.edit).setVisibility(View.VISIBLE);
                }
                break;
            case "error":
                // Show error Image
                masterView.findViewById(R.id.format).setVisibility(View.GONE);
                // INVISIBLE rather than GONE keeps the background's space in the layout while the
                // error image shows.
                masterView.findViewById(R.id.ivFormatBackground).setVisibility(View.INVISIBLE);
                masterView.findViewById(R.id.errorImage).setVisibility(View.VISIBLE);
                masterView.findViewById(R.id.loading).setVisibility(View.GONE);
                masterView.findViewById(R.id.playImage).setVisibility(View.GONE);
                masterView.findViewById(R.id.download).setVisibility(View.GONE);
                masterView.findViewById(R.id.share).setVisibility(View.GONE);
                masterView.findViewById(R.id.edit).setVisibility(View.VISIBLE);
                break;
        }
        // Return the completed view to render on screen
        return masterView;
    }
}
