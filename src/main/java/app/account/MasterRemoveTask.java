package app.account;

import lorsadex.app.MyMasters;

public class MasterRemoveTask implements Runnable {

    public final MyMasters.DeleteMasterTask owner;

    public MasterRemoveTask(MyMasters.DeleteMasterTask instance) {
        this.owner = instance;
    }

    @Override
    public void run() {
        // Removes whatever currentItem is when this runs, not when the task was created.
        owner.outer.masterAdapter.remove(owner.outer.currentItem);
    }
}
