package app.account;

import lorsadex.app.MyMasters;

public class MasterRefreshTask implements Runnable {

    public final MyMasters.FetchMastersTask owner;

    public MasterRefreshTask(MyMasters.FetchMastersTask instance) {
        this.owner = instance;
    }

    @Override
    public void run() {
        MyMasters.logFromActivity(owner.outer, "Updating List with Server info");
        // Reads masterData at run time and passes save as true.
        owner.outer.loadMasters(owner.outer.masterData, true);
    }
}
