/*
 * Runnable that removes the activity's currentItem from masterAdapter, using whichever item is
 * current when run executes.
 */
package app.account;

import lorsadex.app.MyMasters;

public class MasterRemoveTask implements Runnable {

    public final MyMasters.DeleteMasterTask deleteTask;

    public MasterRemoveTask(MyMasters.DeleteMasterTask deleteTask) {
        this.deleteTask = deleteTask;
    }

    @Override
    public void run() {
        deleteTask.activity.masterAdapter.remove(deleteTask.activity.currentItem);
    }
}
