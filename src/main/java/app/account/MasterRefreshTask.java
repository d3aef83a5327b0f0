/*
 * Runnable that logs a message and then asks the MyMasters activity held by a FetchMastersTask to
 * reload its masters list from its own masterData.
 */
package app.account;

import lorsadex.app.MyMasters;

public class MasterRefreshTask implements Runnable {

    public final MyMasters.FetchMastersTask fetchTask;

    public MasterRefreshTask(MyMasters.FetchMastersTask fetchTask) {
        this.fetchTask = fetchTask;
    }

    @Override
    public void run() {
        MyMasters.logFromActivity(fetchTask.activity, "Updating List with Server info");
        // Reads masterData at run time and passes startTimer as true.
        fetchTask.activity.loadMasters(fetchTask.activity.masterData, true);
    }
}
