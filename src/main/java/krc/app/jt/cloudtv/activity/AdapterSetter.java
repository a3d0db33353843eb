/*
 * Runnable that installs a prepared program guide adapter on the list view of the loader's
 * fragment.
 */
package krc.app.jt.cloudtv.activity;

import unnamed.ProgramGuideAdapter;

class AdapterSetter implements Runnable {
    final ChannelAdapterLoader loader;

    private final ProgramGuideAdapter adapter;

    AdapterSetter(ChannelAdapterLoader loader, ProgramGuideAdapter adapter) {
        this.loader = loader;
        this.adapter = adapter;
    }

    /**
     * Runs from the list view's handler, so setAdapter happens on the thread that owns the view.
     */
    public void run() {
        this.loader.fragment.listView.setAdapter(this.adapter);
    }
}
