// Stand-in for the Marmalade engine's LoaderAPI: hands the extensions the current loader activity.
package com.ideaworks3d.marmalade;

public class LoaderAPI {
    static LoaderActivity activity = null;

    public static LoaderActivity getActivity() {
        return activity;
    }
}
