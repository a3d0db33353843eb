package krc.app.jt.cloudtv.activity;

import unnamed.ProgramGuideAdapter;

/**
 * Builds the program guide adapter off the UI thread, then posts it back to set it on the list.
 */
class ChannelAdapterLoader implements Runnable {
    final ChannelDetailFragment fragment;

    private final String channelNo;

    ChannelAdapterLoader(ChannelDetailFragment fragment, String channelNo) {
        this.fragment = fragment;
        this.channelNo = channelNo;
    }

    public void run() {
        // The lowest priority lets the build yield to UI work.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        final ProgramGuideAdapter programGuideAdapter = 
        		new ProgramGuideAdapter(fragment.getActivity(), channelNo);
        // getHandler() is null until listView is attached to a window.
        fragment.listView.getHandler().postDelayed(new AdapterSetter(this, 
        		programGuideAdapter), 1L);
    }
}
